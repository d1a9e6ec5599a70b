/*
 * Shows the fixed list of operating modes and lets the user turn one on, switch to another, or
 * turn the active one off. The only state is selectModeIndex, the position of the mode that is on,
 * or -1 for none, and every cell's look is derived from it on bind. A tap sends the change at once
 * when nothing is on, otherwise only after a confirmation dialog. The index changes only when
 * BoxBiz reports success for App.selectBoxDeviceNo.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ColorFilterImageView;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

import org.jetbrains.annotations.NotNull;

public class ModeAdapter extends BaseViewAdapter {
    /**
     * -1 means no mode is on; otherwise this is an index into MODE_TITLES, MODE_ICONS and
     * MODE_KEYS. Callers can also set it through setSelectModeIndex, which redraws all cells.
     */
    private int selectModeIndex = -1;

    public ModeAdapter(Context context) {
        super(context);
    }

    @NonNull
    @NotNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        return new ModeViewHolder(context, this, View.inflate(context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull BaseViewHolder holder, int position) {
        // No bean is passed; the holder draws everything from the position and selectModeIndex.
        holder.refreshUi(position, null);
    }

    public void setSelectModeIndex(int index){
        this.selectModeIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return selectModeIndex;
    }

    @Override
    public int getItemCount() {
        // The count follows MODE_TITLES, so MODE_ICONS and MODE_KEYS must have at least as many
        // entries.
        return RalConstData.MODE_TITLES.size();
    }

    class ModeViewHolder extends BaseViewHolder {

        View list_item;
        TextView modetitle_tv;
        ColorFilterImageView modeimg;
        ImageView modeswitch_img;

        public ModeViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            this.list_item = getView(itemView, R.id.list_item);
            this.modetitle_tv = getView(itemView, R.id.modetitle_tv);
            this.modeimg = getView(itemView, R.id.modeimg);
            this.modeswitch_img = getView(itemView, R.id.modeswitch_img);
            list_item.getLayoutParams().width = Utils.dip2px(context, 120);
        }

        @Override
        public void refreshUi(final int position, BaseBean data) {
            super.refreshUi(position, data);
            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modeimg.setBackgroundResource(RalConstData.MODE_ICONS[position]);
            // The cell at selectModeIndex gets white text, the on indicator, the blue gradient
            // background and the on switch icon. Every other cell gets the dark text and the off
            // variants.
            modetitle_tv.setTextColor(selectModeIndex == position ? Color.WHITE : Color.parseColor("#242C38"));
            Utils.setDrawable(context, 2, modetitle_tv, selectModeIndex == position ? R.drawable.mode_on : R.drawable.mode_off);
            list_item.setBackgroundResource(selectModeIndex == position ? R.drawable.bg_rect_bluegradient_10 : R.drawable.bg_rect_white_10);
            modeswitch_img.setBackgroundResource(selectModeIndex == position ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
            list_item.setOnClickListener(v -> {
                // With no mode on, the tap switches straight away. Otherwise a dialog asks first:
                // it offers to turn the system off when the active mode is tapped, or to switch to
                // the tapped mode.
                if (selectModeIndex == -1) {
                    changeSwitch(position);
                } else {
                    changeSwitchConfirm(position);
                }
            });
        }

        private void changeSwitchConfirm(final int position) {
            new ConfirmDialog(context)
                    .setContent(selectModeIndex == position ? "确认关闭系统吗？" : "是否切换到" + RalConstData.MODE_TITLES.get(position) + "模式")
                    .setClickListener(new ConfirmDialog.OnClickListener() {
                        @Override
                        public void onRightClick() {
                            changeSwitch(position);
                        }

                        @Override
                        public void onLeftClick() {
                        }
                    }).show();
        }

        private void changeSwitch(final int position) {
            // The boolean is true to turn the tapped mode on, and false when it is already the
            // active one, meaning turn it off. Example: with mode 1 on, tapping 2 sends
            // MODE_KEYS.get(2) with true, and on code 0 selectModeIndex becomes 2. Tapping 1 sends
            // false, and the index becomes -1.
            BoxBiz.changeMode(context, App.selectBoxDeviceNo, RalConstData.MODE_KEYS.get(position), selectModeIndex != position, (code, message, aBoolean) -> {
                if (code == 0) {
                    if (selectModeIndex == position) {
                        selectModeIndex = -1;
                    } else {
                        selectModeIndex = position;
                    }
                }
                // The list is redrawn even when code is nonzero, so the cells keep showing the
                // unchanged index.
                notifyDataSetChanged();
            });
        }
    }
}
