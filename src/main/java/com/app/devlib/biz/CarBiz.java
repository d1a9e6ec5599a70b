/*
 * Fetches and posts vehicle data for a hub identified by edgeNo through the shared ApiRequest
 * singleton, and reports each outcome to an OnHttpRequestListener as a code, a message and a
 * payload. getDeviceGroup parses the device-group response into CarBean objects and splits them
 * between the shared static cars list and the list it returns, so callers reading cars must wait
 * for its callback. postTeslaInfo and postTeslaScene build JSON bodies from their arguments, while
 * getDeviceScene turns each scene object into a generic key-value map. The GET methods report
 * success as code 0 and send parse errors down the same onFailure path as network errors.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBiz {

    /**
     * Static binding fields shared across the app; no method in this class reads or writes them.
     */
    public static String bindModelName;
    public static String bindDeviceNo;
    public static String bindCarId;
    public static String bindToken;
    public static String vim;

    /**
     * Rebuilt by each getDeviceGroup success; it holds the Tesla-brand devices that have no carId
     * in their protocol, not the list handed to the listener.
     */
    public static ArrayList<CarBean> cars = new ArrayList<>();

    /**
     * Maps lower-case model keys without spaces to display names, e.g. "model3" to "Model 3"; it
     * is filled once in the static block and not consulted by this class's methods.
     */
    public static HashMap<String, String> teslaModelMap = new HashMap<>();
    static {
        teslaModelMap.put("modely", "Model Y");
        teslaModelMap.put("model3", "Model 3");
        teslaModelMap.put("models", "Model S");
        teslaModelMap.put("modelx", "Model X");
    }

    public static void getDeviceGroup(Context context, String edgeNo, OnHttpRequestListener<ArrayList<CarBean>> listener){
        String url = "https://app.smarthub.example/system/smartHome/deviceGroups?edgeNo=" + edgeNo + "&categoryId=8";
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                // Network failures and the parse failures rerouted from the catch below both reach
                // the listener as code -1 with a null payload.
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    // Cleared before parsing, so if parsing throws midway, cars keeps only the
                    // devices added before the error rather than the previous contents.
                    cars.clear();
                    JSONArray jArray = new JSONObject(result).getJSONArray("data");
                    ArrayList<CarBean> canBindCar = new ArrayList<>();
                    for(int i = 0; i < jArray.length(); ++i){
                        JSONObject jObj = jArray.getJSONObject(i);
                        // Only the group whose id is 8 is read, matching categoryId=8 in the
                        // query; a response without such a group yields an empty returned list and
                        // an empty cars.
                        if(JsonUtils.validIntIsNull(jObj, "id") == 8){
                            JSONArray jList = jObj.getJSONArray("list");
                            for(int j = 0; j < jList.length(); ++j){
                                JSONObject model = jList.getJSONObject(j);
                                CarBean car = new CarBean();
                                car.deviceId = JsonUtils.validIntIsNull(model, "deviceId");
                                car.status = JsonUtils.validIntIsNull(model, "status");
                                car.areaId = JsonUtils.validIntIsNull(model, "areaId");
                                car.categoryId = JsonUtils.validIntIsNull(model, "categoryId");
                                car.brandId = JsonUtils.validIntIsNull(model, "brandId");
                                car.deviceNo = JsonUtils.validStringIsNull(model, "deviceNo");
                                car.name = JsonUtils.validStringIsNull(model, "name");
                                car.icon = JsonUtils.validStringIsNull(model, "icon");
                                car.edgeNo = JsonUtils.validStringIsNull(model, "edgeNo");
                                car.areaName = JsonUtils.validStringIsNull(model, "areaName");
                                car.categoryName = JsonUtils.validStringIsNull(model, "categoryName");
                                car.brandName = JsonUtils.validStringIsNull(model, "brandName");
                                car.modelName = JsonUtils.validStringIsNull(model, "modelName");
                                car.protocol = JsonUtils.validStringIsNull(model, "protocol");
                                // Only devices whose brandName equals this literal are kept, and
                                // all others are dropped from both lists; if validStringIsNull
                                // returns null here, the NullPointerException goes to the catch
                                // and the whole call fails.
                                if(car.brandName.equals("特斯拉")){
                                    // A null protocol or one whose carId is empty sends the car to
                                    // cars, and a non-empty carId sends it to the returned list;
                                    // e.g. {"carId":""} goes to cars, {"carId":"42"} to the
                                    // returned list. A protocol that is not JSON or has no carId
                                    // key throws, and the catch turns the whole call into a
                                    // failure.
                                    if(car.protocol == null || new JSONObject(car.protocol).getString("carId").isEmpty()){
                                        cars.add(car);
                                    } else {
                                        canBindCar.add(car);
                                    }
                                }
                            }
                        }
                    }
                    // Reached only after the whole array parsed, so the listener never receives a
                    // partial list; the message argument is null on success.
                    listener.onResult(0, null, canBindCar);
                }catch (Exception e){
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }


    public static void postTeslaInfo(Context context, String edgeNo, String deviceNo, String modelName, String carId, String token, OnHttpRequestListener<String> listener){
        try {
            JSONObject content = new JSONObject();
            content.put("edgeNo", edgeNo);
            // deviceNo is optional: when it is null, the key is left out of the body.
            if(deviceNo != null) {
                content.put("deviceNo", deviceNo);
            }
            content.put("modelName", modelName);
            content.put("carId", carId);
            content.put("token", token);
            String url = "https://app.smarthub.example/system/writeProperties/teslaProtocol";
            ApiRequest.getInstace().postJsonCall(context, url, content, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int code, String result) {
                    // Unlike the GET methods, failures pass through the transport's own code and
                    // body, while success always reports 0 with the raw response as the message.
                    listener.onResult(code, result, null);
                }

                @Override
                public void onSuccess(int code, String result) {
                    listener.onResult(0, result, null);
                }
            });
        }catch (Exception e){
            // If building the body throws, the error is only printed and the listener is never
            // called.
            e.printStackTrace();
        }
    }

    // 特斯拉自定义节点
    public static void getDeviceScene(Context context, String deviceNo, OnHttpRequestListener<ArrayList<HashMap<String, Object>>> listener) {
        String url = "https://app.smarthub.example/system/smartCar/teslaScene?deviceNo=" + deviceNo;
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    // Each element of data becomes one map; e.g. {"name":"a","actions":[...]}
                    // yields a map with the keys name and actions.
                    JSONArray jArray = new JSONObject(result).getJSONArray("data");
                    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                    for (int i = 0; i < jArray.length(); ++i) {
                        HashMap<String, Object> scene = new HashMap<>();
                        JSONObject jObj = jArray.getJSONObject(i);
                        Iterator<String> iterator = jObj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Values are copied shallowly: nested objects and arrays stay as
                            // org.json JSONObject and JSONArray instances, and a JSON null stays
                            // as JSONObject.NULL.
                            scene.put(key, jObj.get(key));
                        }
                        list.add(scene);
                    }
                    listener.onResult(0, null, list);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    public static void postTeslaScene(Context context, String edgeNo, String deviceNo, String subType, String type, HashMap<String, Object> map, OnHttpRequestListener<String> listener){
        try {
            // The four envelope fields go at top level, and the caller's map is nested under
            // content; e.g. map {speed:3} produces
            // {"edgeNo":..,"deviceNo":..,"subType":..,"type":..,"content":{"speed":3}}.
            JSONObject jObj = new JSONObject();
            jObj.put("edgeNo", edgeNo);
            jObj.put("deviceNo", deviceNo);
            jObj.put("subType", subType);
            jObj.put("type", type);
            JSONObject content = new JSONObject();
            // A null map throws here and ends in the catch below, so the listener is not called.
            for(String key : map.keySet()){
                content.put(key, map.get(key));
            }
            jObj.put("content", content);
            String url = "https://app.smarthub.example/system/smartCar/teslaScene";
            ApiRequest.getInstace().postJsonCall(context, url, jObj, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int code, String result) {
                    listener.onResult(code, result, null);
                }

                @Override
                public void onSuccess(int code, String result) {
                    listener.onResult(0, result, null);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
