package com.app.ral.room;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.models.PropertyBean;
import com.app.ral.R;
import com.app.standin.CloudStandIn;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Car screens as the home screen opens them: logged in, config, boxes, MQTT open, EDGE001 selected. */
public final class CarScreen {
    private static final List<ActivityController<?>> open = new ArrayList<>();

    /** Opens the car screen with the home screen's extras and waits until it has loaded the car. */
    public static TeslaDetailActivity car(String deviceNo, String carId) {
        TeslaDetailActivity a = start(TeslaDetailActivity.class, new Intent(App.instance, TeslaDetailActivity.class)
                .putExtra("deviceNo", deviceNo).putExtra("carId", carId).putExtra("token", "bridge-token-1"));
        Spinner spinner = a.findViewById(R.id.spinner);
        TestSupport.until(() -> spinner.getAdapter() != null);
        // a frame lays the spinner out: its first selection loads the car again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        return a;
    }

    /** Runs the main looper until no cloud request is under way and nothing is left to run. */
    public static void settle() {
        TestSupport.until(() -> !TestSupport.callsUnderWay() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Starts the screen that a tap on view id of from started. */
    public static <T extends Activity> T next(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c.get();
    }

    public static void closeAll() {
        open.forEach(ActivityController::destroy);
        open.clear();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static int icon(View v) {
        return shadowOf(v instanceof TextView ? ((TextView) v).getCompoundDrawables()[1] : v.getBackground()).getCreatedFromResId();
    }

    /** The value the car screen holds for property id. */
    public static Object value(String id) {
        for (PropertyBean p : TeslaDetailActivity.deviceBean.properties) {
            if (p.id.equals(id)) {
                return p.value;
            }
        }
        return null;
    }

    /** Waits until the stand-in holds json as property id of the car, and checks it. */
    public static void sent(String deviceNo, String id, String json) {
        TestSupport.until(() -> json.equals(String.valueOf(status(deviceNo, id))));
        assertEquals(json, String.valueOf(status(deviceNo, id)));
    }

    /** Changes the stand-in's state of the car, as the car itself would. */
    public static void put(String deviceNo, String id, JsonElement value) {
        CloudStandIn cloud = CloudStandIn.start();
        synchronized (cloud) {
            cloud.state.getAsJsonObject("status").getAsJsonObject(deviceNo).add(id, value);
        }
    }

    public static JsonElement status(String deviceNo, String id) {
        CloudStandIn cloud = CloudStandIn.start();
        synchronized (cloud) {
            return cloud.state.getAsJsonObject("status").getAsJsonObject(deviceNo).get(id);
        }
    }
}
