/*
 * Shows each box as a grid cell and lets the user pick which box the app works with. A cell counts
 * as selected when its edgeNo matches the app-wide App.selectBoxDeviceNo. Tapping an unselected
 * box unsubscribes the current MQTT topics and moves the selection to that box. It then saves the
 * choice, redraws every cell and broadcasts CHANGE_BOX_ACTION.
 */
package com.app.ral.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;
import com.app.ral.home.MoreBoxFragment;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class MoreBoxAdapter extends BaseViewAdapter {
    /**
     * Null until setList is called; getItemCount treats null as an empty list.
     */
    private List<BoxBean> list;

    public MoreBoxAdapter(Context context) {
        super(context);
    }

    public void setList(List<BoxBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @NotNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        return new MoreBoxViewHolder(context, this, View.inflate(context, R.layout.more_box_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));

    }

    @Override
    public int getItemCount() {
        return this.list == null ? 0 : list.size();
    }

    class MoreBoxViewHolder extends BaseViewHolder {
        private final ImageView changebox_img;
        private final TextView box_title_tv;
        private final TextView box_connect_tv;
        private final ImageView box_connect_img;

        public MoreBoxViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context,adapter,itemView);
            this.changebox_img = getView(itemView,R.id.changebox_img);
            this.box_title_tv = getView(itemView,R.id.box_title_tv);
            this.box_connect_tv = getView(itemView,R.id.box_connect_tv);
            this.box_connect_img = getView(itemView,R.id.box_connect_img);
        }

        @Override
        public void refreshUi(int position, BaseBean data) {
            super.refreshUi(position, data);
            BoxBean bean = (BoxBean) data;
            // A box is drawn as selected when its edgeNo equals App.selectBoxDeviceNo, so edgeNo
            // must be non-null because equals is called on it. Example: with the selection at
            // "B2", the B2 cell gets icon_box_sel, the "on" text and mode_on, and every other cell
            // gets the off variants.
            boolean isOnLine = bean.edgeNo.equals(App.selectBoxDeviceNo);
            changebox_img.setBackgroundResource(isOnLine ? R.mipmap.icon_box_sel : R.mipmap.icon_box_unsel);
            box_title_tv.setText(bean.name);
            box_connect_tv.setText(isOnLine? R.string.box_connect_status_on:R.string.box_connect_status_off);
            box_connect_img.setBackgroundResource(isOnLine?R.drawable.mode_on:R.drawable.mode_off);
            // The listener is replaced on every bind, so it always holds the bean for the position
            // now shown.
            changebox_img.setOnClickListener(v -> {
              // Tapping the box that is already selected does nothing. Topics are dropped before
              // the selection field changes, and the whole list is redrawn so the previously
              // selected cell turns off.
              if(!bean.edgeNo.equals(App.selectBoxDeviceNo)){
                  MqttBiz.getInstance().unSubscribeTopics();//取消上一个box的主题订阅
                  App.selectBoxDeviceNo = bean.edgeNo;//切换当前选择的box
                  // The new selection is written both to the static field and to shared
                  // preferences under the "select_box" key.
                  SharedPrefUtils.saveData(context,"select_box",App.selectBoxDeviceNo);
                  notifyDataSetChanged();
                  // Receivers get the new box's status as the "status" extra.
                  LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MoreBoxFragment.CHANGE_BOX_ACTION).putExtra("status", bean.status));
              }
            });
        }
    }

}
