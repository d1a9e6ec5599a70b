/*
 * Device definition: display name, icon and a PropertyBean per property.
 */
package com.app.devlib.models;

import java.util.List;

/**
 * 设备详细信息
 */
public class DeviceBean {
    public String name;
    public String icon;
    public List<PropertyBean> properties;
}
