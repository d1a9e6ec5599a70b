/*
 * Flat vehicle device record: numeric ids for device, area, category and brand next to their
 * display names, plus box edgeNo and protocol.
 */
package com.app.devlib.models;

/**
 * 车辆设备
 */
public class CarBean {
    public int deviceId;
    public int status;
    public int areaId;
    public int categoryId;
    public int brandId;
    public String deviceNo;
    public String name;
    public String icon;
    public String edgeNo;
    public String areaName;
    public String categoryName;
    public String brandName;
    public String modelName;
    public String protocol;
}
