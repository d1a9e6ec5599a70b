package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.app.ral.R;

/**
 * Asks the user to confirm: a title, the content, cancel on the left and confirm on the right.
 * Either button closes the dialog and then calls the listener.
 */
public class ConfirmDialog extends Dialog {
    private final TextView title_tv;
    private final TextView content_tv;
    private OnClickListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog_layout);
        title_tv = findViewById(R.id.title_tv);
        content_tv = findViewById(R.id.content_tv);
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            dismiss();
            listener.onLeftClick();
        });
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            dismiss();
            listener.onRightClick();
        });
    }

    public ConfirmDialog setTitle(String title) {
        title_tv.setText(title);
        return this;
    }

    public ConfirmDialog setContent(String content) {
        content_tv.setText(content);
        return this;
    }

    public ConfirmDialog setClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnClickListener {
        void onRightClick();

        void onLeftClick();
    }
}
