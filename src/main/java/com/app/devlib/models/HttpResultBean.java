/*
 * Minimal reply envelope with the same code and msg keys the biz classes read.
 */
package com.app.devlib.models;

/**
 * 接口通用返回
 */
public class HttpResultBean {
    public int code;
    public String msg;
}
