/*
 * Version record with numeric code, display name and text content.
 */
package com.app.devlib.models;

/**
 * 版本信息，url为安装包下载地址
 */
public class AppVersionBean {
    public int versionCode;
    public String versionName;
    public String content;
    public String url;
}
