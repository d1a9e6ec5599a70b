/*
 * Lazily created singleton holding one OkHttpClient, built with the accept-all TLS settings from
 * SSLSocketClient, and one Gson. get builds the url with query parameters, adds a Bearer token,
 * enqueues the request, and on a 2xx reply parses the body into the type the callback subclass
 * declares. HTTP errors, I/O failures and parse errors all go to onError instead, on OkHttp's
 * thread.
 */
package com.app.ral.room.tesla;

import com.app.devlib.app.App;
import com.app.devlib.util.retrofit.config.SSLSocketClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET requests to the car bridge with a Bearer token; the JSON body is parsed into the
 * callback's type. Results arrive on OkHttp's thread.
 */
public class OkHttpUtils {
    private static OkHttpUtils instance;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(App.instance))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
    }

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized OkHttpUtils getInstace() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * params may be null; each entry is added to the url as a query parameter.
     */
    public <T> void get(String url, Map<String, String> params, String token, final AbstractNetWorkCallback<T> callback) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url, on the caller's thread
        // before anything is enqueued.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // addQueryParameter encodes keys and values, e.g. {q: "a b"} appends ?q=a%20b.
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Authorization", "Bearer " + token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                T data;
                try {
                    // Non-2xx replies report "code message", e.g. "401 Unauthorized", and skip
                    // parsing.
                    if (!response.isSuccessful()) {
                        callback.onError(response.code() + " " + response.message());
                        return;
                    }
                    // getType needs the callback to be a subclass with a concrete type argument;
                    // otherwise its cast throws and is reported as an error here. An empty body
                    // parses to null and still reaches onSuccess.
                    data = gson.fromJson(response.body().string(), callback.getType());
                } catch (Exception e) {
                    callback.onError(e.getMessage());
                    return;
                } finally {
                    // Closes the response on every path, including the early returns.
                    response.close();
                }
                // onSuccess runs outside the try, so an exception thrown by the callback itself is
                // not turned into onError.
                callback.onSuccess(data);
            }
        });
    }
}
