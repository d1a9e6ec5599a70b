// Stand-in for LoadingDialog (com.xiasuhuei321:loadingdialog, not served): a small dialog with a text.
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    private final TextView textView;

    /**
     * Shows only the text, without the library's animated loading indicator.
     */
    public LoadingDialog(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setPadding(48, 48, 48, 48);
        setContentView(textView);
    }

    public LoadingDialog setLoadingText(String text) {
        textView.setText(text);
        return this;
    }

    public void close() {
        dismiss();
    }
}
