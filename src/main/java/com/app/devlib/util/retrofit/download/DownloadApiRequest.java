/*
 * Downloads one url into the app's external cache directory with its own OkHttp client, reporting
 * progress through OnDownloadListener after each chunk and once more at the end. The request runs
 * asynchronously; the latest Call is kept so cancel can stop it. When isSecret is true the stored
 * token is sent as an Authorization header.
 */
package com.app.devlib.util.retrofit.download;

import android.content.Context;
import android.net.Uri;

import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载，保存到外部缓存目录，文件名取url最后一段
 */
public class DownloadApiRequest {
    private Call call;

    public void download(Context context, String url, boolean isSecret, final OnDownloadListener listener) {
        // A new client is built per download, using the accept-all TLS settings from
        // SSLSocketClient.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
        Request.Builder builder = new Request.Builder().url(url);
        if (isSecret) {
            // The header is the ApiRequest prefix followed by the saved token; with no saved token
            // the literal text null is appended.
            builder.addHeader("Authorization", ApiRequest.HTTPREQUEST_HEADER_TOKEN + SharedPrefUtils.obtainData(context, "token", null));
        }
        // getLastPathSegment drops the query, so a url ending in /files/app.apk?v=2 is saved as
        // app.apk, overwriting any file of that name.
        final File file = new File(context.getExternalCacheDir(), Uri.parse(url).getLastPathSegment());
        // Replaces the previous call, so cancel only reaches the most recent download.
        call = client.newCall(builder.build());
        // 在OkHttp的后台线程中写文件
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure and cancellation only print a trace; the listener is not told.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes both the response and the output file, even after an
                // exception mid-copy.
                try (Response r = response; FileOutputStream fos = new FileOutputStream(file)) {
                    InputStream is = r.body().byteStream();
                    // contentLength is -1 when the server sends no length, so progress totals and
                    // the final report are then -1.
                    long total = r.body().contentLength();
                    long cur = 0;
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        cur += len;
                        // Runs on OkHttp's worker thread for each chunk of up to 4096 bytes; a
                        // listener that touches views must switch threads itself.
                        listener.onDownload(false, total, cur);
                    }
                    fos.flush();
                    // Reached only after the stream ends without error; cur is reported as total
                    // here.
                    listener.onDownload(true, total, total);
                } catch (IOException e) {
                    // An I/O error mid-copy leaves a partial file and no completion callback.
                    e.printStackTrace();
                }
            }
        });
    }

    public void cancel() {
        // Does nothing before the first download.
        if (call != null) {
            call.cancel();
        }
    }

    public interface OnDownloadListener {
        void onDownload(boolean complate, long total, long cur);
    }
}
