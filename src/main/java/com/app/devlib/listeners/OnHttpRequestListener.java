/*
 * Single result callback for requests: status code, message and parsed data.
 */
package com.app.devlib.listeners;

/**
 * 网络请求结果回调
 */
public interface OnHttpRequestListener<T> {
    void onResult(int code, String message, T data);
}
