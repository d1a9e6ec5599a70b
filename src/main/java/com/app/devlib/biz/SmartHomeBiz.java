/*
 * Device calls to the backend through ApiRequest: two GETs that read a device's property
 * definitions and its current values, and one JSON POST that sets a single property. Replies are
 * parsed with SystemBiz's JSON helper and gson and handed to OnHttpRequestListener. Transport and
 * parse failures both arrive as -1 with null message and data, so callers cannot tell them apart.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.StatusBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONObject;

/**
 * 智能设备相关接口
 */
public class SmartHomeBiz {

    /**
     * 获取设备详细信息（属性定义，不含当前值）
     */
    public static void getDeviceProperties(Context context, String deviceNo, OnHttpRequestListener<DeviceBean> listener) {
        // deviceNo is concatenated as is, so it must contain no characters that need escaping in a
        // query; a null becomes the literal text null.
        String url = Urls.device_iot_info + "?deviceNo=" + deviceNo;
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    // The reply must carry an object under data; anything else throws and is
                    // reported through onFailure as -1.
                    String data = SystemBiz.getJSONObject(result).getJSONObject("data").toString();
                    DeviceBean device = SystemBiz.gson.fromJson(data, DeviceBean.class);
                    // Success is always reported as 0 here, regardless of any code field in the
                    // reply.
                    listener.onResult(0, null, device);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取设备状态（各属性当前值）
     */
    public static void getDeviceStatus(Context context, String deviceNo, OnHttpRequestListener<StatusBean> listener) {
        // Same query form as getDeviceProperties, against the status endpoint; the data object
        // becomes a StatusBean.
        String url = Urls.device_status + "?deviceNo=" + deviceNo;
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    String data = SystemBiz.getJSONObject(result).getJSONObject("data").toString();
                    StatusBean status = SystemBiz.gson.fromJson(data, StatusBean.class);
                    listener.onResult(0, null, status);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Routes parse errors through the same failure path, so the caller sees -1
                    // with null data.
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 设置设备的一个属性，回调服务器返回的code和msg
     */
    public static void setDeviceProperty(Context context, String edgeNo, String deviceNo, String propertyId, Object value, OnHttpRequestListener<String> listener) {
        try {
            // Body shape is {edgeNo, deviceNo, properties:{propertyId: value}}; e.g. propertyId
            // "power" with value 1 gives properties {"power":1}. A null value removes the key in
            // org.json, leaving properties empty.
            JSONObject properties = new JSONObject();
            properties.put(propertyId, value);
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            params.put("deviceNo", deviceNo);
            params.put("properties", properties);
            ApiRequest.getInstace().postJsonCall(context, Urls.device_commands, params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int code, String result) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int code, String result) {
                    try {
                        JSONObject jObj = SystemBiz.getJSONObject(result);
                        // A missing code reads as 0 and a missing msg as "", so a reply with
                        // neither looks like success with an empty message.
                        listener.onResult(JsonUtils.validIntIsNull(jObj, "code"), JsonUtils.validStringIsNull(jObj, "msg"), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures while building the body land here; they are printed and the listener
            // is not called.
            e.printStackTrace();
        }
    }
}
