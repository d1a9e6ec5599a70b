// Stand-in for OkGo's PersistentCookieStore (com.lzy.net:okgo, not served): App only creates one.
package com.lzy.okgo.cookie.store;

public class PersistentCookieStore {
}
