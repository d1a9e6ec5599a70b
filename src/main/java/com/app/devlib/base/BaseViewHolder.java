/*
 * ViewHolder base that keeps the given Context and offers refreshUi as an empty hook a subclass
 * overrides to show one BaseBean.
 */
package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder基类
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public Context context;

    public BaseViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
        super(itemView);
        this.context = context;
    }

    /**
     * 刷新界面，由子类实现
     */
    public void refreshUi(int position, BaseBean data) {
    }

    /**
     * Searches only under the parent passed in and returns null when no descendant has that id.
     */
    protected <T extends View> T getView(View parent, int id) {
        return parent.findViewById(id);
    }
}
