/*
 * Builds the TLS pieces for the OkHttp clients: a socket factory whose trust manager accepts any
 * certificate chain, and a hostname verifier that accepts any host. DownloadApiRequest and
 * OkHttpUtils install both together on their clients.
 */
package com.app.devlib.util.retrofit.config;

import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书和域名的https配置
 */
public class SSLSocketClient {

    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented; the empty checks below
            // mean no server chain is rejected.
            sslContext.init(null, getTrustManager(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Setup errors become unchecked, so they surface while a client is being built.
            throw new RuntimeException(e);
        }
    }

    private static TrustManager[] getTrustManager() {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }

    public static HostnameVerifier getHostnameVerifier() {
        // Returns true for every hostname and session.
        return (hostname, session) -> true;
    }
}
