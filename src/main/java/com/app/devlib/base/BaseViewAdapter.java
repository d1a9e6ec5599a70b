/*
 * Abstract RecyclerView adapter base bound to BaseViewHolder, keeping the constructor's Context in
 * a public field for subclasses.
 */
package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView适配器基类
 */
public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public Context context;

    public BaseViewAdapter(Context context) {
        this.context = context;
    }
}
