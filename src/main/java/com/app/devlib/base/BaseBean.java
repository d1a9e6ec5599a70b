package com.app.devlib.base;

/**
 * 列表数据基类
 */
public class BaseBean {
}
