/*
 * One point of a history series, with time and value both as strings.
 */
package com.app.devlib.models;

/**
 * 历史趋势数据
 */
public class TempTendBean {
    public String time;
    public String value;
}
