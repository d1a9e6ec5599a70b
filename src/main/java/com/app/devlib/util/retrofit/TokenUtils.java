/*
 * Seconds left before an epoch-seconds expiry.
 */
package com.app.devlib.util.retrofit;

public class TokenUtils {

    /**
     * expireAt为过期时间（秒）。已过期或未保存时返回0，否则返回剩余秒数
     */
    public static long checkIsExpire(long expireAt) {
        // E.g. expireAt 1000 at 900 s gives 100.
        long left = expireAt - System.currentTimeMillis() / 1000;
        return left > 0 ? left : 0;
    }
}
