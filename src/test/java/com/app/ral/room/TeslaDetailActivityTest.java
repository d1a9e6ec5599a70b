/*
 * Drives TeslaDetailActivity in Robolectric through the CarScreen helpers, after
 * TestSupport.homeScreen, opening it for CAR002. The tests check the title, readings and icons
 * taken from the CloudStandIn state, and that the screen follows another car picked in the
 * spinner. They also cover each control sending its property until the CloudStandIn holds it, and
 * repainting from MQTT replies and reports. Further cases are confirm dialogs for trunks, lock and
 * charge port, and an unlinked car, a null window value or a car with no display name. tearDown
 * destroys every activity opened.
 */
package com.app.ral.room;

import static com.app.ral.room.CarScreen.icon;
import static com.app.ral.room.CarScreen.sent;
import static com.app.ral.room.CarScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.devlib.TestSupport;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;
import com.app.ral.room.tesla.TeslaSceneActivity;
import com.app.standin.CloudStandIn;
import com.google.gson.JsonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TeslaDetailActivityTest {
    /**
     * The screen under test, reassigned when a test opens another car.
     */
    private TeslaDetailActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.homeScreen();
        // car returns only once the spinner has its adapter and the looper has settled, so the
        // screen is loaded here.
        a = CarScreen.car("CAR002", "VIN0002");
    }

    @After
    public void tearDown() {
        // Destroys every activity that CarScreen started during the test.
        CarScreen.closeAll();
    }

    private void icons(int... ids) {
        // ids[i] is checked against the icon of views[i] in this fixed order, so passing fewer ids
        // checks only the first views.
        int[] views = {R.id.ac_tv, R.id.carwindow_tv, R.id.front_sparebox_tv, R.id.back_sparebox_tv, R.id.bioch_tv, R.id.defrost_tv};
        for (int i = 0; i < ids.length; i++) {
            // icon reads the top compound drawable of a text view, or else the view's background,
            // by its resource id.
            assertEquals(ids[i], icon(a.findViewById(views[i])));
        }
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Clicks the given button of the latest dialog and returns that dialog, so a caller can still
     * read its title afterwards.
     */
    private Dialog dialog(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
        return d;
    }

    /** Job 14: the car's values and icons, the cars in the spinner; the chosen car is shown, driven and opened. */
    @Test
    public void showsTheCarAndFollowsTheChosenOne() {
        assertEquals("通勤特斯拉", text(a, R.id.title_tv));
        assertEquals("312.5 KM", text(a, R.id.distanceContent));
        assertEquals("26.0 ℃", text(a, R.id.tempContent));
        assertEquals("锁住", text(a, R.id.unlock_tv));
        icons(R.mipmap.tesla_ac_status_open, R.mipmap.tesla_carwindow_status_open, R.mipmap.tesla_frontbox_status_close,
                R.mipmap.tesla_backbox_status_open, R.mipmap.tesla_bioch_open, R.mipmap.tesla_defrost_open);
        Spinner spinner = a.findViewById(R.id.spinner);
        assertEquals("我的Model 3", spinner.getItemAtPosition(0));
        // The spinner opens on the car given in the extras, not on its first entry.
        assertEquals("通勤Model Y", spinner.getSelectedItem());

        // Selects without animation, and settle then runs the selection handler and the reload it
        // starts.
        spinner.setSelection(0, false);
        CarScreen.settle();
        // The static deviceNo follows the spinner choice, and the taps and intents below use it.
        assertEquals("CAR001", TeslaDetailActivity.deviceNo);
        assertEquals("家用特斯拉", text(a, R.id.title_tv));
        assertEquals("23.5 ℃", text(a, R.id.tempContent));
        assertEquals("解锁", text(a, R.id.unlock_tv));
        icons(R.mipmap.tesla_ac_status_close, R.mipmap.tesla_carwindow_status_close, R.mipmap.tesla_frontbox_status_close,
                R.mipmap.tesla_backbox_status_close, R.mipmap.tesla_bioch_close, R.mipmap.tesla_defrost_close);
        tap(R.id.ac_tv);
        tap(R.id.carwindow_tv);
        tap(R.id.defrost_tv);
        // sent polls the CloudStandIn until it holds the value, because each tap sends
        // asynchronously.
        sent("CAR001", "acSwitch", "true");
        // The window value is stored as a JSON string, which is why the expected text has quotes.
        sent("CAR001", "carwindowSet", "\"vent\"");
        sent("CAR001", "defrost", "2");

        tap(R.id.root_temp_layout);
        // Reading the next started intent takes it off the shadow's queue, so the second tap's
        // intent is read separately.
        Intent climate = shadowOf(a).getNextStartedActivity();
        assertEquals(TeslaSecDetailActivity.class.getName(), climate.getComponent().getClassName());
        assertEquals("CAR001", climate.getStringExtra("deviceNo"));
        tap(R.id.set_btn);
        Intent scenes = shadowOf(a).getNextStartedActivity();
        assertEquals(TeslaSceneActivity.class.getName(), scenes.getComponent().getClassName());
        assertEquals("CAR001", scenes.getStringExtra("deviceNo"));
    }

    /** Job 14: each control sends its property (trunks and lock only on confirm), and the MQTT replies repaint them. */
    @Test
    public void controlsSendTheirPropertiesAndRepliesRepaint() {
        // The four toggles send the opposite of the state the icons showed. Whistle and flashing
        // lights send true.
        for (int id : new int[]{R.id.ac_tv, R.id.carwindow_tv, R.id.defrost_tv, R.id.bioch_tv, R.id.whistle_tv, R.id.flashinglight_tv}) {
            tap(id);
        }
        sent("CAR002", "acSwitch", "false");
        sent("CAR002", "carwindowSet", "\"close\"");
        sent("CAR002", "defrost", "0");
        sent("CAR002", "zombieMode", "false");
        sent("CAR002", "whistle", "true");
        sent("CAR002", "flashLights", "true");
        // Waits for the replies to repaint these three icons.
        TestSupport.until(() -> icon(a.findViewById(R.id.bioch_tv)) == R.mipmap.tesla_bioch_close
                && icon(a.findViewById(R.id.ac_tv)) == R.mipmap.tesla_ac_status_close
                && icon(a.findViewById(R.id.defrost_tv)) == R.mipmap.tesla_defrost_close);
        // Runs a second of looper time so any layout pass queued by the repaint has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("laid out again after the reply", a.findViewById(R.id.ac_tv).isLayoutRequested());
        // a report the car sends by itself repaints too (the stand-in still has the rear trunk open)
        MqttBiz.getInstance().publishMessage("/edge/EDGE001/properties/report", "{\"deviceId\":\"CAR002\",\"properties\":{\"rearTrunk\":false}}");
        TestSupport.until(() -> icon(a.findViewById(R.id.back_sparebox_tv)) == R.mipmap.tesla_backbox_status_close);
        assertEquals(R.mipmap.tesla_backbox_status_close, icon(a.findViewById(R.id.back_sparebox_tv)));

        tap(R.id.front_sparebox_tv);
        Dialog confirm = dialog(R.id.left_btn);
        assertSame("nothing sent on cancel", confirm, ShadowDialog.getLatestDialog());
        tap(R.id.front_sparebox_tv);
        // The confirm dialog's title is the chosen car's name.
        assertEquals("通勤Model Y", ((TextView) dialog(R.id.right_btn).findViewById(R.id.title_tv)).getText().toString());
        sent("CAR002", "frSetTrunk", "\"front\"");
        tap(R.id.back_sparebox_tv);
        dialog(R.id.right_btn);
        sent("CAR002", "frSetTrunk", "\"rear\"");
        tap(R.id.unlock_tv);
        dialog(R.id.right_btn);
        sent("CAR002", "carLock", "true");
        // The lock label changes only after the reply, so it is polled.
        TestSupport.until(() -> text(a, R.id.unlock_tv).equals("解锁"));
        assertEquals("解锁", text(a, R.id.unlock_tv));
        tap(R.id.distance_layout);
        // Toggles the switch in the charge dialog, then the right button confirms, sending
        // chargePortDoor as false.
        ShadowDialog.getLatestDialog().findViewById(R.id.charge_switch).performClick();
        dialog(R.id.right_btn);
        sent("CAR002", "chargePortDoor", "false");
    }

    /** Job 14: a device with no linked car, a window not read yet and a nameless car that comes before the device break nothing. */
    @Test
    public void unlinkedCarAndUnknownValues() {
        CarScreen.closeAll();
        CloudStandIn cloud = CloudStandIn.start();
        synchronized (cloud) {
            // Rewrites the first device's protocol to VIN0009, which leaves it without a linked
            // car, and removes display_name from the second bridge car.
            cloud.state.getAsJsonObject("carGroup").getAsJsonArray("list").get(0).getAsJsonObject().addProperty("protocol", "{\"carId\":\"VIN0009\"}");
            cloud.state.getAsJsonObject("bridge").getAsJsonArray("bridge-token-1").get(1).getAsJsonObject().remove("display_name");
        }
        // With the window reading null, the window tap below must still send close.
        CarScreen.put("CAR001", "rightFrontWindow", JsonNull.INSTANCE);
        a = CarScreen.car("CAR001", "VIN0001");
        tap(R.id.carwindow_tv);
        for (int id : new int[]{R.id.front_sparebox_tv, R.id.back_sparebox_tv, R.id.unlock_tv}) {
            tap(id);
            // Without a linked car, each of these controls shows a prompt titled as checked here,
            // and the left button dismisses it.
            assertEquals("提示", ((TextView) dialog(R.id.left_btn).findViewById(R.id.title_tv)).getText().toString());
        }
        CarScreen.settle();
        assertEquals("\"close\"", CarScreen.status("CAR001", "carwindowSet").toString());

        // the cars come back before the device is known: the nameless car is the owner's
        TeslaDetailActivity.deviceBean = null;
        // Although CAR009 is asked for, the static deviceNo ends as CAR002, the device linked to
        // VIN0002.
        a = CarScreen.car("CAR009", "VIN0002");
        assertEquals("车主", ((Spinner) a.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("CAR002", TeslaDetailActivity.deviceNo);
    }
}
