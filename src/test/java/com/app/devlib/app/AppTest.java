/*
 * Checks the application's start-up under Robolectric. It covers the crash handler and OkGo
 * defaults set by App, a config call answered with code 0, and the foreground and background
 * events posted as activities start and stop. It also covers the crash log upload, which waits for
 * a login, and the offline check through ping. Asynchronous work is driven by TestSupport.until,
 * which idles the main looper until its condition holds.
 */
package com.app.devlib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.app.devlib.TestSupport;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.util.CrashHandler;
import com.app.devlib.util.CrashUtil;
import com.app.ral.room.tesla.TeslaSceneActivity;
import com.app.standin.CloudStandIn;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Collects the titles of StringEvents posted while it is registered, skipping RECONNECT so
     * that only the foreground and background changes are compared.
     */
    public static class Events {
        public final List<String> titles = new ArrayList<>();

        @Subscribe
        public void on(StringEvent e) {
            if (!e.getTitle().equals(StringEvent.RECONNECT)) {
                titles.add(e.getTitle());
            }
        }
    }

    /** Job 1: crash handler, OkGo settings, ApiRequest, FOREGROUND/BACKGROUND on the first start and last stop. */
    @Test
    public void appStart() {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        OkGo okGo = OkGo.getInstance();
        assertSame(App.instance, okGo.context);
        assertEquals(30000, okGo.connectTimeout);
        assertEquals(30000, okGo.readTimeOut);
        assertEquals(30000, okGo.writeTimeOut);
        assertEquals(CacheMode.REQUEST_FAILED_READ_CACHE, okGo.cacheMode);
        assertNotNull(okGo.cookieStore);
        // MIN_VALUE marks that no answer has come yet; the wait ends once the callback overwrites
        // it with the returned code.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        SystemBiz.getAppConfig(App.instance, (c, m, d) -> code.set(c));
        TestSupport.until(() -> code.get() != Integer.MIN_VALUE);
        assertEquals(0, code.get());

        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // Two activities are started so that stopping the first still leaves one running. The
            // asserts after each stop show that only the first start posts FOREGROUND and only the
            // last stop posts BACKGROUND.
            ActivityController<TeslaSceneActivity> a = Robolectric.buildActivity(TeslaSceneActivity.class).setup();
            ActivityController<TeslaSceneActivity> b = Robolectric.buildActivity(TeslaSceneActivity.class).setup();
            assertEquals(Arrays.asList(StringEvent.FOREGROUND), events.titles);
            a.pause().stop();
            assertEquals(1, events.titles.size());
            b.pause().stop();
            assertEquals(Arrays.asList(StringEvent.FOREGROUND, StringEvent.BACKGROUND), events.titles);
        } finally {
            // This runs in finally so that a failed assert does not leave the collector registered
            // on the default EventBus for later tests.
            EventBus.getDefault().unregister(events);
        }
    }

    /** Job 1: crash logs of the last run are zipped and uploaded; kept on a refusal, deleted on code 0. */
    @Test
    public void crashLogsUploadedAndDeletedOnlyOnSuccess() throws Exception {
        CloudStandIn cloud = TestSupport.freshCloud();
        File cache = App.instance.getExternalCacheDir();
        File dir = new File(cache, "crashlog");
        // A crash log from a previous run is planted in the external cache's crashlog folder
        // before start-up runs again.
        dir.mkdirs();
        Files.write(new File(dir, "Log_1.txt").toPath(), "trace-1".getBytes());
        App.selectBoxDeviceNo = "EDGE001";

        // Start-up is repeated by hand. Without a login the server answers 401, which is logged
        // under the upCrashLog tag, and the log file is kept.
        App.instance.onCreate();
        TestSupport.until(() -> !ShadowLog.getLogsForTag("upCrashLog").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("upCrashLog").get(0).msg.contains("status->401"));
        assertTrue(new File(dir, "Log_1.txt").exists());
        assertNull(cloud.uploads.get("/system/launch/upCrashLog"));

        TestSupport.login();
        App.instance.onCreate();
        // After the login, the same start-up uploads the zip. The wait ends when the crashlog
        // folder is gone, which happens only after an answer of 0.
        TestSupport.until(() -> !dir.exists());
        assertFalse(dir.exists());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(cloud.uploads.get("/system/launch/upCrashLog")))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("Log_1.txt", entry.getName());
            assertArrayEquals("trace-1".getBytes(), zip.readAllBytes());
        }
        // The zip built for the upload is removed from the cache afterwards, so no .zip file is
        // left there.
        assertEquals(0, cache.list((d, name) -> name.endsWith(".zip")).length);
        // macAddress carries the deviceNo of the box selected above.
        assertEquals("clientType=pad&userName=&macAddress=EDGE001&appVersion=1.2.1&bundleName=com.app.ral", cloud.crashLogQuery);
    }

    /** Job 1: with no route out, ping prints only an error, so the app counts as offline and uploads nothing. */
    @Test
    public void offlineWhenPingFindsNoRoute() {
        String host = System.getProperty("ping_host");
        // The .invalid top-level domain never resolves, so ping prints only an error. The old
        // property is restored in finally so that later tests ping their usual host.
        System.setProperty("ping_host", "no-route.invalid");
        try {
            assertFalse(CrashUtil.isNetworkOnline());
        } finally {
            System.setProperty("ping_host", host);
        }
    }
}
