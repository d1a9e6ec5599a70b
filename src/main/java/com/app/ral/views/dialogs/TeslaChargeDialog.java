/*
 * Shows a no-title dialog whose switch the caller presets with setStatus, then reports the user's
 * choice through the listener. The setters return the dialog so calls can chain. The listener must
 * be set before either button is tapped, because both handlers call it directly after dismissing.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.app.ral.R;

/**
 * Sets the car's charge port door: a switch that starts at the current state; confirm hands the
 * switch's state to the listener. Either button closes the dialog first.
 */
public class TeslaChargeDialog extends Dialog {
    private final TextView title_tv;
    private final CompoundButton charge_switch;
    private OnClickListener listener;

    public TeslaChargeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tesla_charge_dialog_layout);
        title_tv = findViewById(R.id.title_tv);
        charge_switch = findViewById(R.id.charge_switch);
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            dismiss();
            listener.onLeftClick();
        });
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            dismiss();
            // The switch is read at the moment of the tap, so a toggle the user makes after
            // setStatus is what reaches onRightClick.
            listener.onRightClick(charge_switch.isChecked());
        });
    }

    public TeslaChargeDialog setTitle(String title) {
        title_tv.setText(title);
        return this;
    }

    // 充电口当前是否打开
    public TeslaChargeDialog setStatus(boolean open) {
        charge_switch.setChecked(open);
        return this;
    }

    public TeslaChargeDialog setClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnClickListener {
        /**
         * mode is the switch's checked state, with true meaning open in the same sense that
         * setStatus uses.
         */
        void onRightClick(boolean mode);

        void onLeftClick();
    }
}
