/*
 * Key-value storage over one private SharedPreferences file with string and long getters and
 * setters. Writes use apply, so they return at once and reach disk in the background.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储，所有数据存在同一个文件中
 */
public class SharedPrefUtils {
    private static final String FILE_NAME = "app_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        // A later read in the same process sees the new value right away, since apply updates the
        // in-memory copy first.
        getSp(context).edit().putString(key, value).apply();
    }

    public static String obtainData(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void saveLongData(Context context, String key, long value) {
        getSp(context).edit().putLong(key, value).apply();
    }

    public static long obtainLongData(Context context, String key, long defValue) {
        return getSp(context).getLong(key, defValue);
    }
}
