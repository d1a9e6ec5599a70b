/*
 * Handles app-level server calls through the ApiRequest singleton: launch configuration, theme
 * assets, version info, image and crash-log uploads, and feedback. Responses are parsed with
 * org.json via getJSONObject and mapped to beans with the shared gson instance, which carries the
 * custom GsonTypeAdapterFactory. Most methods report success as code 0 to an OnHttpRequestListener
 * and send parse errors back through onFailure. getAppTheme has no listener and leaves its results
 * in Glide's cache and SharedPrefUtils, and getAppConfig also publishes the subscriptions list to
 * MqttBiz.
 */
package com.app.devlib.biz;

import android.content.Context;
import android.util.Log;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.GsonTypeAdapterFactory;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import okhttp3.HttpUrl;
import org.json.JSONObject;

public class SystemBiz {

    /**
     * Shared by every bean parse here and by getHttpResult, so all of these parses go through the
     * registered adapter factory.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GsonTypeAdapterFactory()).create();

    /**
     * Throws a JSONException for a body that is not a JSON object, and each caller's catch turns
     * that into a failure.
     */
    public static JSONObject getJSONObject(String result) throws Exception {
        return new JSONObject(result);
    }

    public static void getAppConfig(Context context, OnHttpRequestListener<AppConfigBean> listener) {
        String url = "https://app.smarthub.example/system/launch/appConfig";
        ApiRequest.getInstace().requestGetCall(context, url, false, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    JSONObject jObj = getJSONObject(result);
                    // data is read as a string and then parsed by gson, so the bean's fields come
                    // from the data object rather than from the envelope.
                    AppConfigBean conf = gson.fromJson(JsonUtils.validStringIsNull(jObj, "data"), AppConfigBean.class);
                    // Side effect before the callback: MqttBiz.subscriptions is replaced whatever
                    // the listener then does with conf.
                    MqttBiz.subscriptions = conf.subscriptions;
                    listener.onResult(0, null, conf);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    public static void getAppTheme(Context context, String edgeNo){
        String url = "https://app.smarthub.example/system/home/getLastTheme?edgeNo=" + edgeNo;
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                // There is no listener, so failures, including parse errors from the catch below,
                // are only printed.
                System.out.println("onFailure");
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    JSONObject jObj = getJSONObject(result).getJSONObject("data");
                    String appLogo = JsonUtils.validStringIsNull(jObj, "appLogo");
                    String androidLaunch1080X1920 = JsonUtils.validStringIsNull(jObj, "androidLaunch1080X1920");
                    String androidLaunch1080X2160 = JsonUtils.validStringIsNull(jObj, "androidLaunch1080X2160");
                    // Each URL is fetched into Glide's cache only; preload runs asynchronously and
                    // its outcome is not checked here.
                    Glide.with(context).downloadOnly().load(appLogo).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch1080X1920).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch1080X2160).preload();
                    // The URLs are saved after the preloads are queued, so if any Glide call
                    // throws, none of the three keys is updated.
                    SharedPrefUtils.saveData(context, "appLogo", appLogo);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X1920", androidLaunch1080X1920);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X2160", androidLaunch1080X2160);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    public static void appVersion(Context context, final OnHttpRequestListener<AppVersionBean> listener){
        String url = "https://app.smarthub.example/system/launch/appVersion";
        ApiRequest.getInstace().getCall(context, url,new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    JSONObject jObj = getJSONObject(result);
                    // getString throws when data is absent, which sends the call to onFailure
                    // instead of returning a null version.
                    String data = jObj.getString("data");
                    AppVersionBean version = gson.fromJson(data, AppVersionBean.class);
                    listener.onResult(0, null, version);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    public static void uploadImg(Context context, File file, OnHttpRequestListener<String> listener){
        String url = "https://app.smarthub.example/system/app/upImg";
        // Multipart upload with the file under the form field image; no context is passed to this
        // call.
        ApiRequest.getInstace().upload(url, "image", file, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    JSONObject jObj = getJSONObject(result).getJSONObject("data");
                    // The payload is the attachId inside data, not the whole response.
                    listener.onResult(0, null, JsonUtils.validStringIsNull(jObj, "attachId"));
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    public static void commitFeedBack(Context context, JSONObject content, OnHttpRequestListener<HttpResultBean> listener) {
        String url = "https://app.smarthub.example/system/app/feedback";
        ApiRequest.getInstace().postJsonCall(context, url, content, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                // The whole response body, envelope included, is parsed as an HttpResultBean.
                listener.onResult(0, null, getHttpResult(result));
            }
        });
    }

    public static HttpResultBean getHttpResult(String result) {
        return gson.fromJson(result, HttpResultBean.class);
    }


    public static void upCrashLog(String clientType, String userName, String macAddress, String appVersion, String bundleName, File file, OnHttpRequestListener<String> listener) {
        // HttpUrl's builder percent-encodes each query parameter, so values containing spaces or &
        // are sent intact.
        String url = HttpUrl.get("https://app.smarthub.example/system/launch/upCrashLog").newBuilder()
                .addQueryParameter("clientType", clientType).addQueryParameter("userName", userName)
                .addQueryParameter("macAddress", macAddress).addQueryParameter("appVersion", appVersion)
                .addQueryParameter("bundleName", bundleName).build().toString();
        ApiRequest.getInstace().upload(url,"file", file, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String result) {
                // Transport failures pass through their code and body; a body that fails to parse
                // is reported as -1 with a null message.
                listener.onResult(code, result, null);
            }

            @Override
            public void onSuccess(int code, String result) {
                try {
                    Log.i("upCrashLog result->", result);
                    JSONObject jObj = getJSONObject(result);
                    // Unlike the other methods, success reports the server's own code and msg
                    // fields, so a non-zero code can arrive through the success path.
                    listener.onResult(JsonUtils.validIntIsNull(jObj, "code"), JsonUtils.validStringIsNull(jObj, "msg"), null);
                } catch (Exception e) {
                    onFailure(-1, null);
                }
            }
        });
    }
}
