/*
 * Tests VersionUpgradeService through Robolectric's service controller. With a url extra, the
 * service shows a foreground notification while it downloads the apk into the external cache, then
 * stops itself and removes the notification. With no url it posts no notification and does not
 * stop.
 */
package com.app.devlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VersionUpgradeServiceTest {

    private static ShadowService start(Intent intent) {
        // Builds the service with the given intent, runs onCreate and one onStartCommand with
        // flags 0 and start id 1, and returns the shadow used to inspect foreground and stop
        // state.
        return shadowOf(Robolectric.buildService(VersionUpgradeService.class, intent).create().startCommand(0, 1).get());
    }

    /** Job 9: a "url" is downloaded under a foreground progress notification, then the service stops. */
    @Test
    public void downloadsWithNotificationAndStops() throws Exception {
        // A fresh CloudStandIn serves the download for the url below.
        TestSupport.freshCloud();
        File apk = new File(App.instance.getExternalCacheDir(), "app.apk");
        ShadowService service = start(new Intent(App.instance, VersionUpgradeService.class)
                .putExtra("url", "https://app.smarthub.example/download/app.apk"));
        Notification n = service.getLastForegroundNotification();
        assertEquals(10111, service.getLastForegroundNotificationId());
        assertEquals("版本升级", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在下载...", n.extras.getString(Notification.EXTRA_TEXT));
        // The download finishes asynchronously, so the test polls until the service calls
        // stopSelf.
        TestSupport.until(service::isStoppedBySelf);
        assertTrue(service.isStoppedBySelf());
        // After the stop, the saved file must be complete at 65536 bytes.
        assertEquals(65536, apk.length());
        NotificationManager nm = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification id is gone after the stop.
        assertNull(shadowOf(nm).getNotification(10111));
    }

    /** Job 9: without a url nothing happens. */
    @Test
    public void noUrlDoesNothing() {
        ShadowService service = start(new Intent(App.instance, VersionUpgradeService.class));
        NotificationManager nm = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(service.getLastForegroundNotification());
        // No notification of any id is posted.
        assertEquals(0, shadowOf(nm).size());
        assertFalse(service.isStoppedBySelf());
    }
}
