/*
 * Static wrappers over ApiRequest for the account endpoints. Each builds its request and maps
 * ApiRequest's onFailure/onSuccess to OnHttpRequestListener.onResult(code, msg, data). A transport
 * failure, or an exception caught in a success handler, becomes code -1 with null message and
 * data. login also stores session state that later code reads: the token and expiry in shared
 * preferences, the credentials on ApiRequest, and derived MQTT credentials on MqttBiz.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户相关接口
 */
public class AccountBiz {

    /**
     * 登录
     */
    public static void login(Context context, String userName, String password, final OnHttpRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("username", userName);
            params.put("password", password);
            final String url = "https://app.iotservice.example/system/passport/login";
            ApiRequest.getInstace().requestPostJsonCall(context, url, params,
                    false, null, new ApiRequest.OnResponeListener() {
                        @Override
                        public void onFailure(int status, String msg) {
                            // Any status and message from ApiRequest are dropped; the listener
                            // sees only -1.
                            listener.onResult(-1, null, null);
                        }

                        @Override
                        public void onSuccess(int status, String msg) {
                            try {
                                JSONObject result = SystemBiz.getJSONObject(msg);
                                // Only code 0 stores session state; any other code is passed
                                // through with the server's msg and nothing is stored.
                                int code = JsonUtils.validIntIsNull(result, "code");
                                if (code == 0) {
                                    JSONObject data = result.getJSONObject("data");
                                    String salt = JsonUtils.validStringIsNull(data, "salt");
                                    String secret = JsonUtils.validStringIsNull(data, "secret");
                                    String ts = JsonUtils.validStringIsNull(data, "ts");
                                    String token = JsonUtils.validStringIsNull(data, "token");
                                    // The token is saved under the preference key "token".
                                    SharedPrefUtils.saveData(context, "token", token);
                                    // The plain credentials stay in static fields on ApiRequest
                                    // for the rest of the process.
                                    ApiRequest.username = userName;
                                    ApiRequest.password = password;
                                    MqttBiz.username = JsonUtils.validStringIsNull(data, "username");
                                    // The MQTT password is the MD5 of the SHA-256 string of
                                    // secret, followed by ts, then salt.
                                    MqttBiz.password = MD5.Md5(MD5.getSHA256StrJava(secret) + ts + salt);
                                    // Stores the expiry as absolute epoch seconds: if now is 1000
                                    // s and expire is 7200, the stored value is 8200.
                                    SharedPrefUtils.saveLongData(context, "expire", System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(data, "expire"));
                                }
                                // Called after the state is stored, so the listener can read the
                                // new token; data is always null here.
                                listener.onResult(code, JsonUtils.validStringIsNull(result, "msg"), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse error, such as a missing data object, reaches the
                                // listener as -1 instead of a server code.
                                onFailure(-1, null);
                            }
                        }
                    });
        } catch (JSONException e) {
            // If building the parameters fails, no request is sent and the listener is never
            // called.
            e.printStackTrace();
        }
    }

    /**
     * 注销登录
     */
    public static void logout(Context context, final OnHttpRequestListener listener) {
        final String url = "https://app.iotservice.example/system/passport/loginOut";
        // Sends an empty JSON body.
        ApiRequest.getInstace().postJsonCall(context, url, new JSONObject(), new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int status, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int status, String msg) {
                // Reports 0 on any HTTP success and leaves the server's own code inside the
                // HttpResultBean; the stored token and credentials are not cleared here.
                listener.onResult(0, null, SystemBiz.getHttpResult(msg));
            }
        });
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo(Context context, final OnHttpRequestListener<AccountBean> listener) {
        final String url = "https://app.iotservice.example/system/user/profile";
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int status, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int status, String msg) {
                try {
                    JSONObject jsonObject = SystemBiz.getJSONObject(msg);
                    // The data field is read as a string and then parsed by Gson into AccountBean.
                    String data = JsonUtils.validStringIsNull(jsonObject, "data");
                    AccountBean accountBean = SystemBiz.gson.fromJson(data, AccountBean.class);
                    listener.onResult(0, null, accountBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 修改头像
     */
    public static void modifyAvatar(Context context, String avatarfile, final OnHttpRequestListener<HttpResultBean> listener) {
        final String url = "https://app.iotservice.example/system/user/avatar";
        // context is not used; avatarfile is passed to ApiRequest.upload as the value of the field
        // named "avatarfile".
        ApiRequest.getInstace().upload(url, "avatarfile", avatarfile, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int status, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int status, String msg) {
                listener.onResult(0, null, SystemBiz.getHttpResult(msg));
            }
        });
    }

    /**
     * 修改个人信息
     */
    public static void modifyUserInfo(Context context, JSONObject params, final OnHttpRequestListener<HttpResultBean> listener) {
        final String url = "https://app.iotservice.example/system/user/edit";
        // params is sent unchanged, so the caller chooses which profile fields to send.
        ApiRequest.getInstace().postJsonCall(context, url, params, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int status, String msg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int status, String msg) {
                try {
                    listener.onResult(0, null, SystemBiz.getHttpResult(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 修改密码
     */
    public static void modifyPassword(Context context, String oldPassword, String newPassword, final OnHttpRequestListener<HttpResultBean> listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("oldPassword", oldPassword);
            params.put("newPassword", newPassword);
            final String url = "https://app.iotservice.example/system/user/updatePwd";
            ApiRequest.getInstace().postJsonCall(context, url, params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int status, String msg) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int status, String msg) {
                    try {
                        // Unlike the other methods, this passes ApiRequest's status through
                        // instead of 0.
                        listener.onResult(status, null, SystemBiz.getHttpResult(msg));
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
