/*
 * Message holding its topic, a device id and property values by id.
 */
package com.app.devlib.models;

import java.util.Map;

/**
 * mqtt消息
 */
public class MQTTMsgBean {
    public String topic;
    public String deviceId;
    public Map<String, Object> properties;
}
