package com.app.ral.room.tesla;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of OkHttpUtils. Callers subclass it with a concrete type argument, which OkHttpUtils
 * reads through getType to parse the body. Both methods run on OkHttp's thread.
 */
public abstract class AbstractNetWorkCallback<T> {

    public abstract void onSuccess(T data);

    public abstract void onError(String errorMsg);

    // 子类声明的泛型参数，例如 new AbstractNetWorkCallback<CarDataBean>() {...} 得到 CarDataBean
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
