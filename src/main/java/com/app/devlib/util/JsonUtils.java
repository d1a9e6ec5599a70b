/*
 * Null-tolerant readers for org.json objects used on reply envelopes.
 */
package com.app.devlib.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * 缺少或为null时返回0
     */
    public static int validIntIsNull(JSONObject jObj, String key) {
        // isNull is true for both a missing key and an explicit JSON null.
        if (jObj.isNull(key)) {
            return 0;
        }
        // optInt also gives 0 for text that is not a number and truncates decimals, e.g. 1.9 gives
        // 1.
        return jObj.optInt(key);
    }

    /**
     * 缺少或为null时返回""，对象和数组返回其JSON文本
     */
    public static String validStringIsNull(JSONObject jObj, String key) {
        if (jObj.isNull(key)) {
            return "";
        }
        return jObj.optString(key);
    }
}
