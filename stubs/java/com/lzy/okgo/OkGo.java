// Stand-in for OkGo (com.lzy.net:okgo, not served): keeps the global settings App.onCreate gives it.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.PersistentCookieStore;

/**
 * The setters here only store values in fields, whereas OkGo's own setters apply them to the
 * OkHttp client it builds.
 */
public class OkGo {
    private static OkGo instance = new OkGo();

    public Application context;
    public String debugTag;
    public long connectTimeout;
    public long readTimeOut;
    public long writeTimeOut;
    public CacheMode cacheMode;
    public long cacheTime;
    public PersistentCookieStore cookieStore;

    public static void init(Application app) {
        instance.context = app;
    }

    public static OkGo getInstance() {
        return instance;
    }

    public OkGo debug(String tag) {
        debugTag = tag;
        return this;
    }

    public OkGo setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public OkGo setReadTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public OkGo setWriteTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public OkGo setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public OkGo setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public OkGo setCookieStore(PersistentCookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }
}
