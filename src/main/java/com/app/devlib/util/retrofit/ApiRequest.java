/*
 * Sends HTTP requests through a Retrofit service whose OkHttp client adds client, app-version and
 * device headers to each request, and hands raw string bodies to an OnResponeListener. init must
 * run first to build the service. Secret calls check the stored token expiry. When needed, they
 * log in again with the static username and password, store the new token and expiry, pass derived
 * MQTT credentials to MqttBiz, and only then send the original request. Transport errors and
 * failed logins reach the listener as code -1 with a null message, while any HTTP response reaches
 * onSuccess with its status code.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiRequest {
    /**
     * Prefix for the authorization value; getToken appends the stored token to it.
     */
    public static String HTTPREQUEST_HEADER_TOKEN = "Bearer ";

    private ApiService service;
    private Retrofit retrofit;
    private Context context;
    public static String username;
    public static String password;
    public static int timeStampExtra;

    /**
     * Holder class: the instance is created on the first getInstace call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class ApiRequestInstance {
        private static final ApiRequest instance = new ApiRequest();
    }

    public static ApiRequest getInstace() {
        return ApiRequestInstance.instance;
    }

    public void init(final Context context, String baseUrl) {
        // The stored Context is used later by refreshToken and upload, which receive none of their
        // own.
        this.context = context;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context)).hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        //头部添加参数
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Added to every request, including the login; app-version is the numeric version
                // code, or 0 when it cannot be read.
                Request request = chain.request()
                        .newBuilder()
                        .addHeader("x-client", "1")
                        .addHeader("app-version", String.valueOf(obtainCurrentVersionCode(context)))
                        .addHeader("device-uuid", App.androidId)
                        .build();
                return chain.proceed(request);
            }
        });
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);
        // The scalars converter delivers each response body as a plain String, which callers parse
        // themselves.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl) //根路径
                .addConverterFactory(ScalarsConverterFactory.create())//支持字符串
                .client(builder.build()).build();

        service = retrofit.create(ApiService.class);
    }

    /**
     * 获取当前应用的最新版本号信息
     */
    public static String obtainCurrentVersion(Context context) {
        // Returns null when there is no Context or the package lookup fails.
        if (context == null)
            return null;

        PackageManager pkManager = context.getPackageManager();

        try {
            // 获取应用 AndroidManifest.xml
            PackageInfo pkgInfo = pkManager.getPackageInfo(context.getPackageName(), 0);
            return pkgInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取当前应用的最新版本号信息
     */
    public static int obtainCurrentVersionCode(Context context) {
        // Returns 0 wherever obtainCurrentVersion returns null, and the interceptor then sends
        // that 0 as the app-version header.
        if (context == null)
            return 0;

        PackageManager pkManager = context.getPackageManager();

        try {
            // 获取应用 AndroidManifest.xml
            PackageInfo pkgInfo = pkManager.getPackageInfo(context.getPackageName(), 0);
            return pkgInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private String getToken(Context context) {
        // Reads the token saved by refreshToken; the prefix is added on every call.
        String token = SharedPrefUtils.obtainData(context, "token", null);
        return HTTPREQUEST_HEADER_TOKEN + token;
    }

    public void getCall(Context context, String url, final OnResponeListener listener) {
        // Plain GET calls are always secret and carry the stored token.
        requestGetCall(context, url, true, getToken(context), listener);
    }

    public void requestGetCall(Context context, String url, final boolean isSecret, String token, final OnResponeListener listener) {
        if (isSecret) {
            // refreshToken stores expire in epoch seconds, and it reads 0 when never saved; a
            // non-zero result from TokenUtils.checkIsExpire sends at once, while zero logs in
            // first.
            long rst = SharedPrefUtils.obtainLongData(context, "expire", 0);
            if (TokenUtils.checkIsExpire(rst) != 0) {
                requestGet(context, url, isSecret, token, listener);
            } else {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int failureCode, String errorMsg) {
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String result) {
                        // A null token makes requestGet read the token refreshToken just saved,
                        // not the one captured before the refresh.
                        requestGet(context, url, isSecret, null, listener);
                    }
                });
            }
        } else {
            requestGet(context, url, isSecret, token, listener);
        }
    }

    //post
    public void postJsonCall(final Context context, final String url, final JSONObject body, final OnResponeListener listener) {
        requestPostJsonCall(context, url, body, true, getToken(context), listener);
    }

    //post
    public void postJsonCall(final Context context, final String url, boolean isSecret, String token, final JSONObject body, final OnResponeListener listener) {
        requestPostJsonCall(context, url, body, isSecret, token, listener);
    }

    public void requestGet(Context context, String url, final boolean isSecret, String token, final OnResponeListener listener) {
        // Without init, or with a URL lacking an http or https scheme, the method returns and the
        // listener is never called.
        if (service == null || TextUtils.isEmpty(url)
                || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }

        String geturl = getUrl(url, null, isSecret);

        // An empty token argument falls back to the stored Bearer token, so even non-secret calls
        // send one when it exists.
        Call<String> call = service.getCall(geturl, TextUtils.isEmpty(token) ? getToken(context) : token);
        call.enqueue(new MyCallBack(url, listener));
    }

    /**
     * The login is sent as non-secret, so it never checks expiry itself and cannot loop back into
     * refreshToken.
     */
    private void refreshToken(final OnResponeListener listener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            postJsonCall(context, "https://service.example/system/passport/login", false, null, jsonObject, new OnResponeListener() {
                @Override
                public void onFailure(int failureCode, String errorMsg) {
                    listener.onFailure(-1, null);
                }

                @Override
                public void onSuccess(int code, String result) {
                    try {
                        JSONObject jsonObject = SystemBiz.getJSONObject(result);
                        String token = null;
                        // Only a response code of 0 counts as success; any other code, or a parse
                        // error, ends in listener.onFailure(-1, null).
                        if (JsonUtils.validIntIsNull(jsonObject, "code") == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String salt = JsonUtils.validStringIsNull(data, "salt");
                            String secret = JsonUtils.validStringIsNull(data, "secret");
                            String ts = JsonUtils.validStringIsNull(data, "ts");
                            token = JsonUtils.validStringIsNull(data, "token");
                            SharedPrefUtils.saveData(context, "token", token);
                            String username = JsonUtils.validStringIsNull(data, "username");
                            // The MQTT password is the MD5 of the SHA-256 of secret followed by ts
                            // and salt, and it becomes the credential MqttBiz uses on its next
                            // connection.
                            String pwd = MD5.Md5(MD5.getSHA256StrJava(secret) + ts + salt);
                            MqttBiz.getInstance().updateMqttParams(username, pwd);
                            // Expiry is saved as absolute seconds: logging in at 1000000 seconds
                            // with an expire of 7200 stores 1007200.
                            SharedPrefUtils.saveLongData(context, "expire", System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(data, "expire"));
                        } else {
                            onFailure(-1, null);
                            return;
                        }
                        // The listener receives code 0 and the new token as its result.
                        listener.onSuccess(0, token);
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

    public void requestPostJsonCall(Context context, final String url, final JSONObject body, final boolean isSecret, String token, final OnResponeListener listener) {
        if (isSecret) {
            long rst = SharedPrefUtils.obtainLongData(context, "expire", 0);
            // Same expiry check as the GET path; after a refresh, a null token again makes
            // requestPost read the freshly stored one.
            if (TokenUtils.checkIsExpire(rst) != 0) {
                requestPost(context, url, body, isSecret, token, listener);
            } else {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int failureCode, String errorMsg) {
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String result) {
                        requestPost(context, url, body, isSecret, null, listener);
                    }
                });
            }
        } else {
            requestPost(context, url, body, isSecret, token, listener);
        }
    }

    public void requestPost(Context context, final String url, final JSONObject body, final boolean isSecret, String token, final OnResponeListener listener) {
        if (service == null || TextUtils.isEmpty(url)
                || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }

        String baseurl = getUrl(url, body, isSecret);
        // body must not be null, since its text is both the request body and part of the callback
        // tag.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body.toString());

        Call<String> call = service.postJsonCall(baseurl, requestBody, TextUtils.isEmpty(token) ? getToken(context) : token);
        call.enqueue(new MyCallBack(url + "****" + body.toString(), listener));
    }


    public void upload(String url, String dataKey, String imgPath, final OnResponeListener listener) {
        upload(url, dataKey, new File(imgPath), listener);
    }

    public void upload(String url, String dataKey, File file, final OnResponeListener listener) {
        // Sends the file as one multipart part named by dataKey under its own file name; uses the
        // Context from init and does not check token expiry first.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(dataKey, file.getName(), requestBody);

        Call<String> call = service.upload(url, body, getToken(context));
        call.enqueue(new MyCallBack(url, listener));
    }

    public void upload(String url, File file, final OnResponeListener listener) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Same as the dataKey overload, with the part name fixed as file.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        Call<String> call = service.upload(url, body, getToken(context));
        call.enqueue(new MyCallBack(url, listener));
    }

    private String getUrl(String url, JSONObject body, boolean isSecret) {
        // Returns the URL unchanged; body and isSecret do not affect the result.
        return url;
    }


    private class MyCallBack implements Callback<String> {
        OnResponeListener listener;
        String url;
        private int requestTime;

        public MyCallBack(String url, OnResponeListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
            // Retrofit calls this for every HTTP response, so error statuses also reach onSuccess,
            // with a null body.
            if (listener != null) {
                listener.onSuccess(response.code(), response.body());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // Network and I/O errors lose their detail here: the listener sees only -1 and null.
            if (listener != null) {
                listener.onFailure(-1, null);
            }
        }
    }

    public interface OnResponeListener {
        void onFailure(int failureCode, String errorMsg);

        void onSuccess(int code, String result);
    }
}
