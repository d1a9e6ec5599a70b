package com.app.devlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.standin.CloudStandIn;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test plumbing: the stand-in's fresh state, the main looper run until an answer has arrived (the
 * network calls back through it, as on a phone), the demo user logged in, the home screen's set-up.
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

    /** Whether a cloud request is under way; once it ends, its answer waits on the main looper. */
    public static boolean callsUnderWay() {
        try {
            // the dispatcher of the app's Retrofit client knows the calls under way
            Field f = ApiRequest.class.getDeclaredField("retrofit");
            f.setAccessible(true);
            OkHttpClient client = (OkHttpClient) ((Retrofit) f.get(ApiRequest.getInstace())).callFactory();
            return client.dispatcher().runningCallsCount() > 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void login() {
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        AccountBiz.login(App.instance, "demo", "123456", (c, msg, data) -> code.set(c));
        until(() -> code.get() != Integer.MIN_VALUE);
        assertEquals(0, code.get());
    }

    /** As the home screen leaves the app: logged in, config and boxes loaded, EDGE001 selected, MQTT open. */
    public static void homeScreen() throws Exception {
        freshCloud();
        login();
        AtomicInteger n = new AtomicInteger();
        SystemBiz.getAppConfig(App.instance, (c, m, d) -> n.incrementAndGet());
        BoxBiz.getBoxs(App.instance, (c, m, d) -> n.incrementAndGet());
        until(() -> n.get() == 2);
        App.selectBoxDeviceNo = "EDGE001";
        MqttBiz.getInstance().close();
        MqttBiz.getInstance().open(App.instance);
    }
}
