/*
 * Base activity that sets up a title-less window with a transparent status bar and draws content
 * under it. After inflating the subclass layout it calls initViews, initListeners and initDatas in
 * that order, so listeners can use the views and data loading can use both. The screen is kept on
 * only while the activity is resumed. contentId and fragment are shared by changeContent and
 * switchContent to track the current container and fragment.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.app.devlib.R;
import com.gyf.immersionbar.ImmersionBar;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set by changeContent and used as the container by the two-argument switchContent; it stays 0
     * until changeContent has run.
     */
    public int contentId;
    /**
     * The last fragment handed to changeContent or switched to by switchContent.
     */
    public Fragment fragment;

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which is called below.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        initWindow();

        // Lays content out under the status bar with dark icons, matching the transparent bar set
        // in initWindow.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(getContentView());
        initViews();
        initListeners();
        initDatas();
    }

    private void initWindow() {
        ImmersionBar.with(this).statusBarColor(R.color.transparent).fitsSystemWindows(false).init();
    }

    @Override
    public void onClick(View v) {
    }


    protected <T extends View> T getView(View parentView, int id) {
        return parentView.findViewById(id);
    }

    protected <T extends View> T getView(int id) {
        return findViewById(id);
    }

    /**
     * 替换Fragment
     */
    public void changeContent(Fragment f, int contentId) {
        this.contentId = contentId;
        this.fragment = f;

        // The fields are updated even when finishing, so a later switchContent still uses this
        // container.
        if (isFinishing()) {
            return;
        }
        // Allowing state loss avoids an exception when replacing after onSaveInstanceState, but
        // the change may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(contentId, f).commitAllowingStateLoss();
    }

    public void switchContent(Fragment from, Fragment to) {
        switchContent(from, to, contentId);
    }

    /**
     * 替换Fragment
     */
    public boolean switchContent(Fragment from, Fragment to, int contentId) {
        if (isFinishing()) {
            return false;
        }
        // Returns true only when from and to are the same object and nothing is done; it returns
        // false both after a switch and when finishing.
        if (from != to) {
            fragment = to;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The outgoing fragment is only hidden, so it keeps its state; commitNow applies the
            // change before this method returns.
            if (!to.isAdded()) {
                transaction.hide(from).add(contentId, to).show(to).commitNow();
            } else {
                transaction.hide(from).show(to).commitNow();
            }

            return false;
        } else {
            return true;
        }
    }

    //关闭对话框
    public void closeDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void initWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void ReleaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the window keeps the screen on only while this activity is in
        // the foreground; it is a window flag, not a system WakeLock.
        initWakeLock();
    }


    @Override
    protected void onPause() {
        super.onPause();
        ReleaseWakeLock();
    }

    private void showDisconnectMqttDialog() {
    }

    private void closeDisconnectMqttDialog() {
    }

    public void openActivity(Intent intent) {
        openActivity(intent, false);

    }

    public void openActivity(Intent intent, boolean removeUntil) {
        startActivity(intent);
        // With removeUntil true, this activity finishes right after starting the next one, so Back
        // will not return to it.
        if (removeUntil) {
            BaseActivity.this.finish();
        }
    }

    public void openForActivityResult(final Intent intent, final int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackView(View view) {
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReleaseWakeLock();
    }
}
