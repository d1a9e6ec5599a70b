/*
 * When a chart point is highlighted, this marker shows the time and energy value of the list item
 * at that point's x position, using the chart_mv layout. The list is kept as the reference passed
 * in.
 */
package com.app.ral.room;

import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

public class XYMarkerViewEnerge extends MarkerView {

    private TextView temp_tv, date_tv;
    private IAxisValueFormatter axisValueFormatter;
    private DecimalFormat format;
    private List<TempTendBean> _list;

    public XYMarkerViewEnerge(Context context, IAxisValueFormatter axisValueFormatter, List<TempTendBean> tempTendBeans) {
        super(context, R.layout.chart_mv);

        this.axisValueFormatter = axisValueFormatter;

        date_tv = findViewById(R.id.date_tv);
        temp_tv = findViewById(R.id.temp_tv);
        format = new DecimalFormat("###.0");

        _list = tempTendBeans;
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The x value is truncated to a list index, e.g. x = 3.0 reads _list.get(3). The list must
        // hold an item for every plotted x, or get throws.
        date_tv.setText(_list.get((int)e.getX()).time);
        temp_tv.setText("能耗: " + _list.get((int) e.getX()).value);
        // Called after the text is set, so the base class works with the updated content.
        super.refreshContent(e, highlight);
    }
}
