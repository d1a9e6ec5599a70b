/*
 * Box record that BoxBiz gathers from each room's devices for MqttBiz.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * 边缘网关盒子，master为主盒子的edgeNo（自身为主盒子时为空），status 1在线 0离线
 */
public class BoxBean extends BaseBean {
    public String edgeNo;
    public String name;
    public String master;
    public int status;
}
