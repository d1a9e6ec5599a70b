/*
 * Air quality reading kept entirely as strings, extending BaseBean like other list items.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * 空气质量
 */
public class AirQualityBean extends BaseBean {
    public String value;
    public String unit;
    public String name;
}
