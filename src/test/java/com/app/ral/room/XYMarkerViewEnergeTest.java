/*
 * Builds an XYMarkerViewEnerge over two TempTendBean readings. It checks that refreshContent for
 * an entry at x = 1 fills the date and energy labels from the bean at list index 1.
 */
package com.app.ral.room;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XYMarkerViewEnergeTest {

    /** Job 13: the marker shows the time and "能耗: value" of the entry at x. */
    @Test
    public void showsEntryAtX() {
        List<TempTendBean> list = new ArrayList<>();
        for (String s : new String[]{"08:00", "09:00"}) {
            TempTendBean b = new TempTendBean();
            b.time = s;
            // substring(1, 2) takes the second character of the time, so "08:00" gives "8.5" and
            // "09:00" gives "9.5".
            b.value = s.substring(1, 2) + ".5";
            list.add(b);
        }
        XYMarkerViewEnerge marker = new XYMarkerViewEnerge(App.instance, null, list);
        // x = 1f picks the second bean, and the expected labels show its time and value. The
        // entry's y of 0f does not appear in them.
        marker.refreshContent(new Entry(1f, 0f), null);
        assertEquals("09:00", ((TextView) marker.findViewById(R.id.date_tv)).getText().toString());
        assertEquals("能耗: 9.5", ((TextView) marker.findViewById(R.id.temp_tv)).getText().toString());
    }
}
