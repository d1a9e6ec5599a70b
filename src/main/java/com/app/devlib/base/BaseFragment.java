/*
 * Abstract Fragment base: the subclass supplies a layout id, onCreateView inflates it and stores
 * the root in view, and getView looks up children under that root.
 */
package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment基类，getContentView()的布局在onCreateView中加载到view
 */
public abstract class BaseFragment extends Fragment {
    public View view;

    public abstract int getContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        view = inflater.inflate(getContentView(), container, false);
        return view;
    }

    protected <T extends View> T getView(int id) {
        // Only usable after onCreateView; before that view is null and this throws
        // NullPointerException.
        return view.findViewById(id);
    }
}
