/*
 * Robolectric tests for TeslaSecDetailActivity, reached from the CAR001 car screen through
 * root_temp_layout. Each test taps views and then calls sent with the car, property id and value
 * string that the tap should produce. It then waits with TestSupport.until for the reply to reach
 * a label, an icon or CarScreen.value before asserting. The helpers read the shared field s. One
 * test also changes the static TeslaDetailActivity.deviceBean, and tearDown calls
 * CarScreen.closeAll after every test so the next setUp starts again from the home screen.
 */
package com.app.ral.room;

import static com.app.ral.room.CarScreen.icon;
import static com.app.ral.room.CarScreen.sent;
import static com.app.ral.room.CarScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.app.devlib.TestSupport;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.PropertyBean;
import com.app.ral.R;
import com.google.gson.JsonPrimitive;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TeslaSecDetailActivityTest {
    /**
     * The activity under test. setUp assigns it and unreportedControlsAndReconnect replaces it
     * with a restarted one, so tap and tyres always act on whichever instance is current.
     */
    private TeslaSecDetailActivity s;

    @Before
    public void setUp() throws Exception {
        TestSupport.homeScreen();
        // Puts 28.0 for secSetTemperature before the screen opens. putsTemperatureBackWhenRefused
        // relies on it: one right tap gives 28.0 + 0.5 = 28.5, the step the car refuses.
        CarScreen.put("CAR001", "secSetTemperature", new JsonPrimitive(28.0));
        // Opens the car screen for CAR001 / VIN0001 and goes from it through root_temp_layout to
        // the secondary detail screen.
        s = CarScreen.next(CarScreen.car("CAR001", "VIN0001"), R.id.root_temp_layout, TeslaSecDetailActivity.class);
    }

    @After
    public void tearDown() {
        CarScreen.closeAll();
    }

    /**
     * performClick runs the view's click listener at once on the test thread. An id missing from
     * s's layout makes findViewById return null, and the call then throws NullPointerException.
     */
    private void tap(int id) {
        s.findViewById(id).performClick();
    }

    /**
     * Checks all four tyre label ids against a single visibility, so one label left out of a
     * toggle fails the test.
     */
    private void tyres(int visibility) {
        for (int id : new int[]{R.id.fl_tv, R.id.fr_tv, R.id.bl_tv, R.id.br_tv}) {
            assertEquals(visibility, s.findViewById(id).getVisibility());
        }
    }

    /** Job 15: the zones step by 0.5 from the car's values; the four tyre pressures show and hide together. */
    @Test
    public void stepsTemperaturesAndTogglesTyrePressures() {
        // The starting labels use one decimal and a unit suffix: the main zone shows 22.0 and two
        // tyre labels show 2.9 and 2.8 Bar.
        assertEquals("22.0 ℃", text(s, R.id.mainTemp));
        assertEquals("2.9 Bar", text(s, R.id.fr_tv));
        assertEquals("2.8 Bar", text(s, R.id.br_tv));
        // The label drops at once, 22.0 - 0.5 = 21.5, before any reply has arrived.
        tap(R.id.mainTemp_left_tv);
        assertEquals("21.5 ℃", text(s, R.id.mainTemp));
        sent("CAR001", "mainSetTemperature", "21.5");
        // Double.equals also checks the boxed type, so this wait only ends when the held value is
        // a Double 21.5. An Integer or a String would keep it waiting.
        TestSupport.until(() -> Double.valueOf(21.5).equals(CarScreen.value("mainSetTemperature")));
        // A right tap from 21.5 gives 22, which is expected as "22" rather than "22.0".
        tap(R.id.mainTemp_right_tv);
        sent("CAR001", "mainSetTemperature", "22");
        // The secondary zone steps down from the 28.0 put in setUp to 27.5.
        tap(R.id.secTemp_left_tv);
        sent("CAR001", "secSetTemperature", "27.5");
        TestSupport.until(() -> text(s, R.id.secTemp).equals("27.5 ℃"));
        // The main label still reads 22.0 after the secondary reply, so a reply for one zone must
        // not repaint the other.
        assertEquals("22.0 ℃", text(s, R.id.mainTemp));
        // Moves the main looper clock on by one second so that posted work runs before the check
        // that no layout is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("laid out again after the replies", s.findViewById(R.id.mainTemp).isLayoutRequested());

        // The tyre labels start visible, and each tirePressure tap flips all four together. The
        // checks run after one tap and after two.
        tyres(View.VISIBLE);
        tap(R.id.tirePressure);
        tyres(View.GONE);
        tap(R.id.tirePressure);
        tyres(View.VISIBLE);
    }

    /** Job 15: a step the car refuses (above 28) puts the label back to the car's value. */
    @Test
    public void putsTemperatureBackWhenRefused() {
        // The label shows 28.5 straight after the tap, before the car has answered.
        tap(R.id.secTemp_right_tv);
        assertEquals("28.5 ℃", text(s, R.id.secTemp));
        // After settle both the label and the held status are back at 28.0, so the refused write
        // changed neither.
        CarScreen.settle();
        assertEquals("28.0 ℃", text(s, R.id.secTemp));
        assertEquals("28.0", CarScreen.status("CAR001", "secSetTemperature").toString());
    }

    /** Job 15: the wheel heater toggles (turning AC on first only when off); each seat cycles 0→3→2→1→0 as the replies come. */
    @Test
    public void wheelHeaterAndSeatsFollowTheReplies() {
        // The view whose visibility follows the wheel heater state.
        View hot = s.findViewById(R.id.secdetailHot_tv);
        // The heater is turned on while AC has not yet been seen as true, so two writes are
        // expected: acSwitch true and then steeringWheelHeater true.
        tap(R.id.wheelHot_tv);
        assertEquals(View.VISIBLE, hot.getVisibility());
        sent("CAR001", "acSwitch", "true");
        sent("CAR001", "steeringWheelHeater", "true");
        TestSupport.until(() -> Boolean.TRUE.equals(CarScreen.value("acSwitch")) && Boolean.TRUE.equals(CarScreen.value("steeringWheelHeater")));
        // Sets acSwitch back to false after the wait saw it true. If the later tap that turns the
        // heater off also wrote acSwitch, the status check below would fail.
        CarScreen.put("CAR001", "acSwitch", new JsonPrimitive(false));
        tap(R.id.wheelHot_tv);
        assertEquals(View.GONE, hot.getVisibility());
        sent("CAR001", "steeringWheelHeater", "false");
        assertEquals("AC sent only when off", "false", CarScreen.status("CAR001", "acSwitch").toString());

        // The five arrays are parallel by index: seat button, its heat icon view and its property
        // id.
        int[] seats = {R.id.seat_fl, R.id.seat_fr, R.id.seat_rl, R.id.seat_rc, R.id.seat_rr};
        int[] icons = {R.id.one_hot_icon, R.id.two_hot_icon, R.id.three_hot_icon, R.id.four_hot_icon, R.id.fine_hot_icon};
        String[] ids = {"seatHeaterLeft", "seatHeaterRight", "seatHeaterRearLeft", "seatHeaterRearCenter", "seatHeaterRearRight"};
        // These are the expected icons after the taps, in order. Step j sends 3 - j, so j = 0
        // sends "3" and expects hot3set, and j = 3 sends "0" and expects defalutset.
        int[] levels = {R.mipmap.smartcar_secdetail_hot3set, R.mipmap.smartcar_secdetail_hot2set,
                R.mipmap.smartcar_secdetail_hot1set, R.mipmap.smartcar_secdetail_defalutset};
        for (int i = 0; i < seats.length; i++) {
            View icon = s.findViewById(icons[i]);
            // Four taps take each seat once round the cycle, so it is back at 0 before the next
            // seat starts.
            for (int j = 0; j < levels.length; j++) {
                int level = levels[j];
                tap(seats[i]);
                sent("CAR001", ids[i], String.valueOf(3 - j));
                // level is an effectively final copy, which is what lets the lambda capture it.
                // The wait compares the icon's resource id with it.
                TestSupport.until(() -> icon(icon) == level);
                assertEquals(level, icon(icon));
            }
        }
    }

    /** Job 15: controls the car has not reported yet send nothing; a reconnect repaints from the values held. */
    @Test
    public void unreportedControlsAndReconnect() {
        // Clears every held property value. deviceBean is static, so the restarted activity below
        // starts with nothing held.
        for (PropertyBean p : TeslaDetailActivity.deviceBean.properties) {
            p.value = null;
        }
        // Restarts the screen with the same intent so it is built while no values are held.
        s = CarScreen.start(TeslaSecDetailActivity.class, s.getIntent());
        for (int id : new int[]{R.id.mainTemp_left_tv, R.id.mainTemp_right_tv, R.id.secTemp_left_tv, R.id.secTemp_right_tv, R.id.wheelHot_tv, R.id.seat_fl}) {
            tap(id);
        }
        // After settle the statuses still hold 22.0, false and 0, so none of the six taps wrote
        // anything.
        CarScreen.settle();
        assertEquals("22.0", CarScreen.status("CAR001", "mainSetTemperature").toString());
        assertEquals("false", CarScreen.status("CAR001", "steeringWheelHeater").toString());
        assertEquals("0", CarScreen.status("CAR001", "seatHeaterLeft").toString());

        // Changes both the status and the held value to 25.0, then posts a StringEvent titled
        // RECONNECT on the default EventBus. The label must repaint to 25.0 from the value held.
        CarScreen.put("CAR001", "mainSetTemperature", new JsonPrimitive(25.0));
        for (PropertyBean p : TeslaDetailActivity.deviceBean.properties) {
            if (p.id.equals("mainSetTemperature")) {
                p.value = 25.0;
            }
        }
        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        TestSupport.until(() -> text(s, R.id.mainTemp).equals("25.0 ℃"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("25.0 ℃", text(s, R.id.mainTemp));
        assertFalse("laid out again after the reconnect", s.findViewById(R.id.mainTemp).isLayoutRequested());
    }
}
