/*
 * Handles crash logging. writeLogToFile appends timestamped text to files in a crashlog folder
 * under the app's external cache directory. uploadCrashToCloud zips that folder's contents, sends
 * the archive with user, device and app details through SystemBiz, and clears the folder once the
 * server reports success. isNetworkOnline is a separate check that pings a host from a shell
 * process. Both file methods depend on App.instance and an available external cache directory.
 */
package com.app.devlib.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CrashUtil {
    private static final String MYLOG_PATH_SDCARD_DIR = "/crashlog";
    /**
     * Used both for the message header and for file names, so names carry second precision and
     * contain spaces and colons.
     */
    private static final SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String LOG_FILE_NAME = "Log_";
    public static final String LOG_FILE_SUFFIX = ".txt";

    public static void writeLogToFile(String text) {
        Date nowtime = new Date();
        String needWriteMessage = myLogSdf.format(nowtime) + "\n" + text;
        // Because the file is named by the current second, calls within the same second append to
        // one file, while a later second starts a new file.
        String needWriteFiel = myLogSdf.format(new Date(System.currentTimeMillis()));
        // requireNonNull throws NullPointerException when the external cache directory is
        // unavailable; if the folder cannot be created, the method returns without writing.
        File dirFile = new File(Objects.requireNonNull(App.instance.getExternalCacheDir()).getAbsolutePath() + MYLOG_PATH_SDCARD_DIR);
        if ((!dirFile.exists()) && (!dirFile.mkdirs()))
            return;
        File file = new File(dirFile.toString(), LOG_FILE_NAME + needWriteFiel + LOG_FILE_SUFFIX);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                Log.e("writeLogToFile failured, exception->", e.getMessage());
            }
        }
        try {
            // Opens in append mode, so earlier entries in the same file are kept.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
                bw.write(needWriteMessage);
                bw.newLine();
                bw.close();
            }
        } catch (IOException e) {
            Log.e("writeLogToFile write buffer failured, exception->", e.getMessage());
        }
    }

    public static void uploadCrashToCloud() throws PackageManager.NameNotFoundException {
        String path = Objects.requireNonNull(App.instance.getExternalCacheDir()).getAbsolutePath() + MYLOG_PATH_SDCARD_DIR;
        File crashDir = new File(path);
        if (crashDir.exists()) {
            String needWriteFiel = myLogSdf.format(new Date(System.currentTimeMillis()));
            // Writes the archive beside the crashlog folder, not inside it, so the zip never
            // includes itself.
            String outpath = App.instance.getExternalCacheDir().getAbsolutePath() + "/android_phone_1.2.1_" + needWriteFiel + ".zip";
            // listFiles returns null if the path is not a readable directory, which requireNonNull
            // turns into a NullPointerException.
            ZipUtil.zipFile(Objects.requireNonNull(crashDir.listFiles()), outpath);
            String loginName = SharedPrefUtils.obtainData(App.instance, "username", null);
            // Throws NameNotFoundException to the caller; it is the one checked failure this
            // method declares.
            PackageInfo packageInfo = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), PackageManager.GET_ACTIVITIES);
            String versionName = null;
            if (packageInfo != null) {
                if (packageInfo.versionName == null) {
                    versionName = "";
                } else {
                    versionName = packageInfo.versionName;
                }
            }
            String packageName = App.instance.getPackageName();
            if (packageName == null) {
                packageName = "";
            }
            if (loginName == null) {
                loginName = "";
            }
            // Missing values are sent as empty strings rather than null.
            SystemBiz.upCrashLog("pad",
                    loginName, App.selectBoxDeviceNo == null ? "" : App.selectBoxDeviceNo,
                    versionName,
                    packageName,
                    new File(outpath),
                    (status, msg, obj) -> {
                        Log.i("upCrashLog", "upCrashLog status->" + status + " text->" + msg);
                        // The zip is deleted whatever the result, but the logs are removed only on
                        // status 0, so a failed upload keeps them for the next attempt.
                        FileUtil.deleteFile(outpath);
                        if (status == 0) {
                            FileUtil.deleteFileDir(path, true);
                        }
                    });
        }
    }

    public static boolean isNetworkOnline() {
        Runtime runtime = Runtime.getRuntime();

        Process p = null;
        try {
            // Sends five echo requests with a four-second deadline; the host comes from the
            // ping_host system property, with a fixed default. Reading the output blocks the
            // caller until ping exits.
            p = runtime.exec("ping -c 5 -w 4 " + System.getProperty("ping_host", "223.5.5.5"));
            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder strBuffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                strBuffer.append(line);
            }
            int status = p.waitFor();
            if (status == 0) {
                return true;
            } else {
                // A non-zero exit still counts as online when the summary shows some packets came
                // back; partial loss passes. No summary at all (no route, unknown host) is offline.
                int loss = strBuffer.indexOf("100% packet loss");
                return loss == -1 && strBuffer.indexOf("packet loss") != -1;
            }
        } catch (IOException | InterruptedException e) {
            Log.e("isNetworkOnline, exception->", e.getMessage());
            return false;
        } finally {
            if (p != null) {
                p.destroy();
            }
            // Destroys the process on every path and then requests a garbage collection.
            runtime.gc();
        }
    }
}
