/*
 * Parsed from the data object of the device status reply in SmartHomeBiz.
 */
package com.app.devlib.models;

import java.util.Map;

/**
 * 设备状态，属性id对应当前值
 */
public class StatusBean {
    public Map<String, Object> properties;
}
