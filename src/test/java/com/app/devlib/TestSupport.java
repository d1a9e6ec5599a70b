package com.app.devlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.standin.CloudStandIn;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test plumbing: the stand-in's fresh state, the main looper run until an answer has arrived (the
 * network calls back through it, as on a phone), and the demo user logged in.
 */
public final class TestSupport {

    public static CloudStandIn freshCloud() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        cloud.reset();
        return cloud;
    }

    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void login() {
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        AccountBiz.login(App.instance, "demo", "123456", (c, msg, data) -> code.set(c));
        until(() -> code.get() != Integer.MIN_VALUE);
        assertEquals(0, code.get());
    }
}
