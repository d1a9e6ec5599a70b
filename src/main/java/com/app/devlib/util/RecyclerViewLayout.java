/*
 * Gives a RecyclerView a vertical grid; each call replaces any layout manager already set.
 */
package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewLayout {

    /**
     * 网格布局，spanCount列
     */
    public static void setRecyclerViewGrid(Context context, RecyclerView recyclerView, int spanCount) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }
}
