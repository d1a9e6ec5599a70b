/*
 * Tests ModeAdapter and AirQualityAdapter by binding rows by hand into detached views on a plain
 * Activity. For modes, a tap sends the change to the CloudStandIn and the adapter calls onChanged
 * once it has the answer. The test then reads the mode stored on the first device of the first
 * room and the row's title color. For air quality, it checks how the value is formatted and that
 * the unit and name are shown.
 */
package com.app.ral.home.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.ral.R;
import com.app.standin.CloudStandIn;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private Activity activity;
    private CloudStandIn cloud;
    private ModeAdapter modes;
    /**
     * Counts onChanged calls. tap waits for this count to rise, taking that as the sign that the
     * box has answered.
     */
    private final AtomicInteger answers = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.freshCloud();
        TestSupport.login();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        modes = new ModeAdapter(activity);
        modes.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                answers.incrementAndGet();
            }
        });
    }

    private View tile(BaseViewAdapter adapter, int i) {
        // Creates a new holder with view type 0 on a throwaway parent at each call, so every check
        // sees a fresh bind of the adapter's current state.
        BaseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, i);
        return holder.itemView;
    }

    private boolean on(int i) {
        // A selected mode draws its title in white, and any other color counts as off.
        return ((TextView) tile(modes, i).findViewById(R.id.modetitle_tv)).getCurrentTextColor() == Color.WHITE;
    }

    private String boxMode() {
        JsonElement m = cloud.state.getAsJsonArray("rooms").get(0).getAsJsonObject()
                .getAsJsonArray("devices").get(0).getAsJsonObject().get("mode");
        // A missing mode property gives null.
        return m == null ? null : m.getAsString();
    }

    private void tap(int i, String confirm) {
        int before = answers.get();
        tile(modes, i).findViewById(R.id.list_item).performClick();
        // With confirm null, the tap must act at once. Otherwise the latest dialog's text is
        // checked and its right button confirms.
        if (confirm != null) {
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(confirm, ((TextView) d.findViewById(R.id.content_tv)).getText().toString());
            d.findViewById(R.id.right_btn).performClick();
        }
        // Waits only for some notification after the tap, not for a given state; the assertions
        // then read the CloudStandIn and the rows.
        TestSupport.until(() -> answers.get() > before);
    }

    /** Job 11: a mode turns on at once; switching and turning off ask first. */
    @Test
    public void modes() {
        App.selectBoxDeviceNo = "EDGE001";
        tap(0, null);
        // Turning a mode on from nothing shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("cool", boxMode());
        assertEquals(true, on(0));
        // Switching from the selected row to another row asks first.
        tap(1, "是否切换到制热模式");
        assertEquals("heat", boxMode());
        assertEquals(List.of(false, true), List.of(on(0), on(1)));
        // Tapping the selected row again asks, then turns the system off and stores an empty mode.
        tap(1, "确认关闭系统吗？");
        assertEquals("", boxMode());
        assertEquals(false, on(1));
    }

    /** Job 11: a box that refuses the change (code 500) leaves the selection where it was. */
    @Test
    public void refusalKeepsSelection() {
        App.selectBoxDeviceNo = "EDGE001";
        tap(0, null);
        // The box is read when the tap sends, so this change goes to EDGE404.
        App.selectBoxDeviceNo = "EDGE404";
        tap(2, "是否切换到除湿模式");
        // The refused change still triggers onChanged, but the selection stays on row 0.
        assertEquals(List.of(true, false), List.of(on(0), on(2)));
    }

    /** Job 12: "23.0" shows as "23", "23.5" as is, with unit and name. */
    @Test
    public void airQuality() {
        AirQualityAdapter adapter = new AirQualityAdapter(activity);
        AirQualityBean whole = new AirQualityBean();
        whole.value = "23.0";
        whole.unit = "℃";
        whole.name = "温度";
        AirQualityBean half = new AirQualityBean();
        half.value = "23.5";
        // The second item sets only its value, so its unit and name are not checked.
        adapter.setList(List.of(whole, half));
        View v = tile(adapter, 0);
        // A value ending in .0 is shown without the fraction.
        assertEquals("23", ((TextView) v.findViewById(R.id.airquality_tv)).getText().toString());
        assertEquals("℃", ((TextView) v.findViewById(R.id.airquality_unit_tv)).getText().toString());
        assertEquals("温度", ((TextView) v.findViewById(R.id.airquality_title_tv)).getText().toString());
        assertEquals("23.5", ((TextView) tile(adapter, 1).findViewById(R.id.airquality_tv)).getText().toString());
    }
}
