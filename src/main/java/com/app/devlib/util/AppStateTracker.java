/*
 * Counts started activities across the whole application through one lifecycle callback per track
 * call and turns the count's crossings of zero into foreground and background notifications. Only
 * onActivityStarted and onActivityStopped do work; the other callbacks are empty.
 */
package com.app.devlib.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 前后台切换监听：started的Activity数从0到1为回到前台，从1到0为进入后台
 */
public class AppStateTracker {

    /**
     * Each call registers a new callback with its own counter, so calling twice gives two
     * notifications per transition.
     */
    public static void track(Application application, final AppStateChangeListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Lifecycle callbacks run on the main thread, so this counter needs no
            // synchronization.
            private int startedCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                // Example: launch takes the count 0 to 1 and fires foreground; a second activity
                // starting, 1 to 2, fires nothing.
                if (startedCount == 1) {
                    listener.appTurnIntoForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // Switching activities starts the new one before the old one stops (1 to 2 to 1),
                // so the count stays above zero and no background event fires.
                if (startedCount == 0) {
                    listener.appTurnIntoBackGround();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public interface AppStateChangeListener {
        void appTurnIntoForeground();

        void appTurnIntoBackGround();
    }
}
