package com.app.ral;

import android.os.Bundle;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens that receive EventBus events: registers the screen after the layout
 * is set up and unregisters it on destroy. Subclasses need at least one @Subscribe method.
 */
public abstract class CBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记录屏幕尺寸，MoreBoxDialogFragment 按 App.width 设置窗口大小
        App.getScreenSize(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
