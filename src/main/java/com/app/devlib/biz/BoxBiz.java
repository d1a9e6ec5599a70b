/*
 * Box calls to the backend through the ApiRequest singleton, parsed with SystemBiz helpers and
 * reported through OnHttpRequestListener. getBoxs flattens every room's device list into one box
 * list and hands it to MqttBiz before notifying the caller with code 0 and the rooms. changeMode
 * posts a JSON body and passes the server's code and msg on. In both, transport and parse failures
 * reach the listener as -1 with null message and data.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.RoomBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 盒子相关接口
 */
public class BoxBiz {

    /**
     * 获取分组后的盒子列表，并把所有盒子交给MqttBiz用于订阅
     */
    public static void getBoxs(Context context, OnHttpRequestListener<List<RoomBean>> listener) {
        ApiRequest.getInstace().getCall(context, Urls.box_list, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                // The failure code from ApiRequest is dropped; the caller always sees -1 here.
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    // The reply must hold a JSON array under data; any other shape throws and is
                    // reported through the catch below.
                    String data = SystemBiz.getJSONObject(result).getJSONArray("data").toString();
                    List<RoomBean> rooms = SystemBiz.gson.fromJson(data, new TypeToken<List<RoomBean>>() {
                    }.getType());
                    List<BoxBean> boxs = new ArrayList<>();
                    // Boxes keep room order, then device order within each room; a room whose
                    // devices list is null makes addAll throw, so the whole call fails.
                    for (RoomBean room : rooms) {
                        boxs.addAll(room.devices);
                    }
                    // Runs before the listener, so MqttBiz already holds the new boxes when the
                    // caller handles the result.
                    MqttBiz.getInstance().setBoxs(boxs);
                    listener.onResult(0, null, rooms);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Calls this listener's own onFailure, so a parse error reaches the caller
                    // exactly like a network failure.
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 切换模式，open为false时关闭该模式
     */
    public static void changeMode(Context context, String edgeNo, String modeKey, boolean open, OnHttpRequestListener<Boolean> listener) {
        // If building the body throws, the exception is only printed and the listener is never
        // called.
        try {
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            params.put("mode", modeKey);
            params.put("open", open);
            ApiRequest.getInstace().postJsonCall(context, Urls.change_mode, params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int code, String result) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int code, String result) {
                    try {
                        JSONObject jObj = SystemBiz.getJSONObject(result);
                        // A missing or null code reads as 0, so a reply without code counts as
                        // success.
                        int status = JsonUtils.validIntIsNull(jObj, "code");
                        // Example: {"code":500,"msg":"busy"} gives onResult(500, "busy", false);
                        // {"code":0} gives onResult(0, "", true).
                        listener.onResult(status, JsonUtils.validStringIsNull(jObj, "msg"), status == 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
