package com.talrato.placey.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrato.app.function.Callback;

/**
 * The app-wide blocking spinner: one at a time, shown over the given context. With a timeout
 * (seconds, 0 = none) it closes by itself and runs the timeout callback.
 */
public final class LoadingIndicator {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Dialog dialog;
    private static Runnable timeoutTask;

    private LoadingIndicator() {
    }

    public static void show(Context context) {
        show(context, 0, 0, null);
    }

    public static void show(Context context, int timeoutSeconds) {
        show(context, 0, timeoutSeconds, null);
    }

    public static void show(Context context, int timeoutSeconds, Callback onTimeout) {
        show(context, 0, timeoutSeconds, onTimeout);
    }

    public static void show(Context context, int messageRes, int timeoutSeconds) {
        show(context, messageRes, timeoutSeconds, null);
    }

    /** messageRes 0 shows the spinner alone. */
    public static void show(Context context, int messageRes, int timeoutSeconds, final Callback onTimeout) {
        if (context == null) return;
        dismiss();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(new ProgressBar(context));
        if (messageRes != 0) {
            TextView message = new TextView(context);
            message.setText(messageRes);
            message.setTextColor(Color.WHITE);
            content.addView(message);
        }
        Dialog d = new Dialog(context);
        d.setContentView(content);
        d.setCancelable(false);
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog = d;
        d.show();
        if (timeoutSeconds > 0) {
            timeoutTask = () -> {
                dismiss();
                if (onTimeout != null) onTimeout.call();
            };
            handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    /** Closes the spinner; the result of the work it covered is not shown. */
    public static void dismiss(boolean success) {
        dismiss();
    }

    /** A failure of the work the spinner covers (e.g. a server error) closes it as failed; false changes nothing. */
    public static void setErrorState(boolean error) {
        if (error) dismiss(false);
    }

    public static void hide() {
        dismiss();
    }

    public static void hide(boolean success) {
        dismiss();
    }
}
