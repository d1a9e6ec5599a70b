/*
 * Process-wide uncaught exception handler: init installs the singleton as the default handler and
 * remembers the one it replaced. On a crash the stack trace is written through CrashUtil, then the
 * remembered handler receives the same thread and throwable.
 */
package com.app.devlib.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局异常捕获：写入崩溃日志后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own predecessor.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Errors while writing the log are caught so the previous handler still runs.
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            CrashUtil.writeLogToFile(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With no earlier handler, nothing further happens after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
