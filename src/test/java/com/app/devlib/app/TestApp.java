package com.app.devlib.app;

import android.provider.Settings;

import com.app.standin.CloudStandIn;

/**
 * Robolectric's application in tests and runs: the stand-ins of the servers are up, and the
 * phone has an ANDROID_ID as a real one does, before App starts.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        CloudStandIn.start();
        Settings.System.putString(getContentResolver(), Settings.System.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }
}
