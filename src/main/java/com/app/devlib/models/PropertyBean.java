/*
 * Property definition: id, an untyped value and a free-form dataType map.
 */
package com.app.devlib.models;

import java.util.Map;

/**
 * 设备属性，dataType中的elements为枚举值列表（value、text）
 */
public class PropertyBean {
    public String id;
    public Object value;
    public Map<String, Object> dataType;
}
