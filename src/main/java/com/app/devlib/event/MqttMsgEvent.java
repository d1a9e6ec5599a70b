/*
 * Event carrying one untyped payload; setData returns the event so creation and filling chain in
 * one expression.
 */
package com.app.devlib.event;

/**
 * mqtt消息事件
 */
public class MqttMsgEvent {
    private Object data;

    public MqttMsgEvent setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return data;
    }
}
