/*
 * Application subclass that runs once at process start. It records device details into static
 * fields, installs the crash handler and broadcasts foreground and background changes on EventBus.
 * It then sets global OkGo HTTP defaults and the ApiRequest client, and finally uploads stored
 * crash reports on a worker thread when online. The static fields are process-wide state read by
 * other classes. The screen fields stay 0 until some Activity calls getScreenSize.
 */
package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.app.devlib.event.StringEvent;
import com.app.devlib.util.AppStateTracker;
import com.app.devlib.util.CrashHandler;
import com.app.devlib.util.CrashUtil;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.PersistentCookieStore;

import org.greenrobot.eventbus.EventBus;

public class App extends Application {

    /**
     * Set in onCreate, so it is null only before Application.onCreate has run.
     */
    public static Application instance;
    /**
     * Stays 0 until getScreenSize runs, and getScreenSize also uses this 0 as its "not yet
     * measured" flag.
     */
    public static int width;
    public static int height;
    public static int screenDensity;
    public static int physicalWidth;
    public static int physicalHeight;
    public static String manufacturer;
    public static String androidId;
    public static String selectBoxDeviceNo;//当前选择的盒子
    public static int selectRoomNo;//当前选择的房间

    public void onCreate() {
        super.onCreate();
        instance = this;
        manufacturer = Build.MANUFACTURER.toLowerCase();
        androidId = Settings.System.getString(instance.getContentResolver(), Settings.System.ANDROID_ID);
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);

        // Subscribers learn about foreground and background changes from StringEvent titles alone,
        // so they need no reference to App.
        AppStateTracker.track(this, new AppStateTracker.AppStateChangeListener() {
            @Override
            public void appTurnIntoForeground() {
                //这里做App回到前台后的事情处理
                System.out.println("app turn into foreground!");

                EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.FOREGROUND));

            }

            @Override
            public void appTurnIntoBackGround() {
                EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.BACKGROUND));
                //这里做App处于后台时候的事情处理
                System.out.println("app turn into background!");
            }
        });

        // OkGo must be initialised before getInstance is configured below.
        OkGo.init(this);
        // A failure here is only printed, and startup continues with whatever settings were
        // already applied.
        try {
            //以下设置的所有参数是全局参数
            OkGo.getInstance().debug("OkGo")                            //是否开启调试
                    .setConnectTimeout(30000)     //全局的连接超时时间
                    .setReadTimeOut(30000)        //全局的读取超时时间
                    .setWriteTimeOut(30000)       //全局的写入超时时间
                    .setCacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                    .setCacheTime(-1L)
                    .setCookieStore(new PersistentCookieStore());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after OkGo setup and gives ApiRequest the server base URL used by later calls.
        ApiRequest.getInstace().init(this, Urls.url_server);

        // Network I/O is not allowed on the main thread, so the upload runs here, and every
        // exception is swallowed so a failed upload cannot break startup.
        new Thread(() -> {
            try {
                if (CrashUtil.isNetworkOnline()) {
                    CrashUtil.uploadCrashToCloud();
                }
            } catch (Exception ex) {

            }
        }).start();
    }

    /**
     * 获取手机屏幕尺寸
     */
    public static void getScreenSize(Activity activity) {
        // Measures only once per process, so the values from the first Activity that calls it are
        // kept even if the orientation changes later.
        if (width == 0) {
            WindowManager wm = activity.getWindowManager();
            DisplayMetrics metric = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metric);
            App.screenDensity = metric.densityDpi;

            // The physical size comes from the current display mode and can differ from the width
            // and height read below.
            Display.Mode mode = wm.getDefaultDisplay().getMode();
            physicalWidth = mode.getPhysicalWidth();
            physicalHeight = mode.getPhysicalHeight();

            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
        }
    }
}
