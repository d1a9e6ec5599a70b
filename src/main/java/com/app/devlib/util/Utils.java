package com.app.devlib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Static Android helpers: hide the soft keyboard, check whether this app's process is in the
 * foreground, convert dp to pixels, and place one compound drawable on a TextView.
 */
public class Utils {

    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view the decor view's token is used, which still targets the activity's
        // window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 应用进程是否在前台
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The list can be null, which is treated as not foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process named exactly like the package counts; a separate process with a
            // suffixed name does not match.
            if (info.processName.equals(context.getPackageName())) {
                // Only IMPORTANCE_FOREGROUND passes; a merely visible process gives false.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5 =
        // 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 设置TextView的图标，direction：0左 1上 2右 3下
     */
    public static void setDrawable(Context context, int direction, TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // setCompoundDrawables draws nothing without bounds, so the drawable's minimum size is set
        // first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        Drawable[] drawables = new Drawable[4];
        // direction must be 0 to 3; the other three slots stay null, so any drawables already on
        // the TextView are removed.
        drawables[direction] = drawable;
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
