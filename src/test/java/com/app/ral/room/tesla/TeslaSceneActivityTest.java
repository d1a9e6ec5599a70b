/*
 * Opens TeslaSceneActivity from CAR002's car screen through set_btn and checks the rows it lists.
 * It then edits three fields and saves. It waits until both the scenes for CAR002 in
 * CloudStandIn's state and the static TeslaDetailActivity.teslaScene list hold the expected JSON,
 * and finally checks that the screen is finishing.
 */
package com.app.ral.room.tesla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.devlib.TestSupport;
import com.app.ral.R;
import com.app.ral.room.CarScreen;
import com.app.ral.room.TeslaDetailActivity;
import com.app.standin.CloudStandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeslaSceneActivityTest {
    /**
     * Gson's JsonPrimitive equality tells a number from a string and a boolean from a string. So
     * the saved content only matches if 25.5, 3 and false keep their JSON types rather than
     * becoming text.
     */
    private static final JsonElement MORNING = JsonParser.parseString("{\"acSwitch\":false,\"temperature\":25.5}");
    private static final JsonElement WINTER = JsonParser.parseString("{\"seatHeaterLeft\":3,\"steeringWheelHeater\":true}");

    @Before
    public void setUp() throws Exception {
        TestSupport.homeScreen();
    }

    @After
    public void tearDown() {
        CarScreen.closeAll();
    }

    /**
     * Reads while holding the CloudStandIn monitor, the same lock its synchronized answer method
     * holds while it changes state, so the read cannot overlap a write. i is the position in the
     * CAR002 array.
     */
    private static JsonElement saved(int i) {
        CloudStandIn cloud = CloudStandIn.start();
        synchronized (cloud) {
            return cloud.state.getAsJsonObject("scenes").getAsJsonArray("CAR002").get(i).getAsJsonObject().get("content");
        }
    }

    private static JsonElement loaded(int i) {
        // Parses the loaded content's toString again so it compares as a JsonElement with the
        // constants.
        return JsonParser.parseString(TeslaDetailActivity.teslaScene.get(i).get("content").toString());
    }

    /** Job 5: the car's scenes are listed; an edit is saved with its types kept and the car screen reloads it. */
    @Test
    public void savesAnEditAndTheCarScreenReloadsIt() {
        TeslaDetailActivity car = CarScreen.car("CAR002", "VIN0002");
        TeslaSceneActivity s = CarScreen.next(car, R.id.set_btn, TeslaSceneActivity.class);
        LinearLayout list = s.findViewById(R.id.scene_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // The ten children in order: the scene names, each followed by its keys and values as
        // first listed.
        assertEquals("[climate morning, acSwitch, true, temperature, 24.0, seat winter, seatHeaterLeft, 2, steeringWheelHeater, true]",
                shown.toString());

        edit(list, "acSwitch", "false");
        edit(list, "temperature", "25.5");
        edit(list, "seatHeaterLeft", "3");
        s.findViewById(R.id.save_btn).performClick();
        TestSupport.until(() -> MORNING.equals(saved(0)) && WINTER.equals(saved(1)));
        assertEquals(MORNING, saved(0));
        assertEquals(WINTER, saved(1));
        TestSupport.until(() -> MORNING.equals(loaded(0)) && WINTER.equals(loaded(1)));
        assertEquals(MORNING, loaded(0));
        assertEquals(WINTER, loaded(1));
        // The save also closes the screen.
        assertTrue(s.isFinishing());
    }

    /**
     * Sets the text of every EditText whose hint equals key. Every EditText in the list needs a
     * hint, since a null hint would throw on toString.
     */
    private static void edit(LinearLayout list, String key, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof EditText && key.equals(((EditText) v).getHint().toString())) {
                ((EditText) v).setText(text);
            }
        }
    }
}
