package com.talrato.placey.ui.capture.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * The camera's "no usable face" alert: shows its title as the message; a tap on it (or back)
 * closes it.
 */
public class FaceAlertDialog extends Dialog {
    private final TextView titleView;

    public FaceAlertDialog(Context context) {
        super(context);
        titleView = new TextView(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setOnClickListener(v -> dismiss());
        setContentView(titleView);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }
}
