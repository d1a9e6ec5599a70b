// Stand-in for OkGo's CacheMode (com.lzy.net:okgo, not served): only the constant App uses.
package com.lzy.okgo.cache;

public enum CacheMode {
    REQUEST_FAILED_READ_CACHE
}
