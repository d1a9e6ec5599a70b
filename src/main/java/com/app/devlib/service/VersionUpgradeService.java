/*
 * Downloads an update file in a foreground service and mirrors its progress in a notification.
 * onStartCommand takes a "url" extra, puts the service in the foreground once, and replaces any
 * running DownloadApiRequest with a new one. The download's progress callback rebuilds and reposts
 * the notification at most every 500 ms. On completion, task removal or destruction,
 * cancelNotification removes the notification and cancels the download; completion also stops the
 * service.
 */
package com.app.devlib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.app.devlib.util.retrofit.download.DownloadApiRequest;

public class VersionUpgradeService extends Service {

    public static final String TAG = "VersionUpgradeService";

    /**
     * Serves both as the notification id and, as a string, as the channel id.
     */
    private int notificationId = 10111;

    private NotificationManager updateNotificationMgr;

    private Notification updateNotification;

    private DownloadApiRequest downloadApiRequest;

    NotificationChannel channel;

    /**
     * Starts at 0, so the first progress callback always updates the notification.
     */
    private long lastTime;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotification() {
        // A null manager marks that the service is not yet in the foreground; cancelNotification
        // resets it to null, so a later start goes through startForeground again.
        if (updateNotificationMgr == null) {
            updateNotificationMgr = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            updateNotificationMgr.cancel(notificationId);
            initNotification("");
            startForeground(notificationId, updateNotification);
        }
    }

    /**
     * Rebuilds updateNotification from scratch on every call. On Android O and later, the channel
     * is registered only on the first call, and the title and text are set only on those versions.
     */
    private void initNotification(String progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,String.valueOf(notificationId));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            if(channel == null){
                channel = new NotificationChannel(String.valueOf(notificationId), "VersionUpgradeService", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.enableLights(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(null,null);
                updateNotificationMgr.createNotificationChannel(channel);
                builder.setChannelId(String.valueOf(notificationId));
            }
            builder.setContentTitle("版本升级");
            builder.setContentText("正在下载..." + progress);
            builder.setColorized(true);
        }
        updateNotification = builder
                .setSmallIcon(android.R.mipmap.sym_def_app_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                createNotification();
                // A new url while a download runs cancels the old one, so only one download feeds
                // the notification.
                if (downloadApiRequest != null) {
                    downloadApiRequest.cancel();
                }
                downloadApiRequest = new DownloadApiRequest();
                downloadApiRequest.download(getApplicationContext(), url, false, new DownloadApiRequest.OnDownloadListener() {
                    @Override
                    public void onDownload(boolean complate, long total, long cur) {
                        // Limits notification updates to one per 500 ms; completion is checked
                        // outside this window, so the final callback is never skipped.
                        if (System.currentTimeMillis() - lastTime >= 500) {
                            // Example: cur 2,500,000 of total 10,000,000 gives 25, shown as "25%";
                            // a result of 0 shows no percentage.
                            int progress = (int) (100.0f * cur / total);
                            initNotification(progress > 0 ? progress + "%" : "");
                            showNotification();
                            lastTime = System.currentTimeMillis();
                        }
                        if (complate) {
                            cancelNotification();
                            stopSelf();
                        }
                    }
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        cancelNotification();
    }

    private void showNotification() {
        if (updateNotificationMgr != null) {
            updateNotificationMgr.notify(notificationId, updateNotification);
        }
    }

    private void cancelNotification() {
        if (updateNotificationMgr != null) {
            updateNotificationMgr.cancel(notificationId);
            updateNotificationMgr = null;
        }
        if (downloadApiRequest != null) {
            downloadApiRequest.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }
}
