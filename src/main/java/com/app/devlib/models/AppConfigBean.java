/*
 * Startup configuration holding only a list of subscription strings.
 */
package com.app.devlib.models;

import java.util.List;

/**
 * 应用启动配置
 */
public class AppConfigBean {
    public List<String> subscriptions;
}
