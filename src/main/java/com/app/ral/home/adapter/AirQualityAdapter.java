/*
 * Renders a list of air-quality readings, each cell showing a value, its unit and its name taken
 * from an AirQualityBean. setList swaps in a new list and redraws. Binding passes the bean at each
 * position to the holder, which fills its three text views.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.ral.R;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class AirQualityAdapter extends BaseViewAdapter {
    /**
     * Null until setList is called; getItemCount then reports zero.
     */
    private List<AirQualityBean> list;

    public AirQualityAdapter(Context context) {
        super(context);
    }

    public void setList(List<AirQualityBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @NotNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(context, this, View.inflate(context, R.layout.airquality_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return this.list == null ? 0 : list.size();
    }

    class AirQualityViewHolder extends BaseViewHolder{
        TextView airquality_tv;
        TextView airquality_unit_tv;
        TextView airquality_title_tv;

        public AirQualityViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context,adapter,itemView);
            // Views are looked up once per holder and reused each time the holder is rebound to
            // another reading.
            airquality_tv = getView(itemView,R.id.airquality_tv);
            airquality_unit_tv = getView(itemView,R.id.airquality_unit_tv);
            airquality_title_tv = getView(itemView,R.id.airquality_title_tv);

        }

        @Override
        public void refreshUi(int position, BaseBean data) {
            super.refreshUi(position, data);
            AirQualityBean bean = (AirQualityBean) data;
            // A trailing ".0" is removed so whole numbers show without a decimal: "25.0" is shown
            // as "25", while "25.5" stays as it is. value must be non-null.
            airquality_tv.setText(bean.value.endsWith(".0")?bean.value.replace(".0",""):bean.value);
            airquality_unit_tv.setText(bean.unit);
            airquality_title_tv.setText(bean.name);
        }
    }
}
