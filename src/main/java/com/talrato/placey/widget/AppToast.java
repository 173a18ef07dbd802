/*
 * Wraps a Toast with a custom view inflated from app_toast. The constructor sets the text and the
 * short duration, setIcon fills and reveals the icon view, and show() displays it.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrato.placey.R;

/** The app's toast: a short message, optionally with an icon beside it. */
public class AppToast {
    private final Toast toast;
    private final ImageView icon;

    private AppToast(Context context, CharSequence text) {
        // No parent is given, since the view goes to the toast below.
        View view = LayoutInflater.from(context).inflate(R.layout.app_toast, null);
        ((TextView) view.findViewById(R.id.toast_text)).setText(text);
        icon = view.findViewById(R.id.toast_icon);
        toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public static AppToast make(Context context, CharSequence text) {
        return new AppToast(context, text);
    }

    public static AppToast make(Context context, int textRes) {
        // getText keeps any styling in the string resource.
        return new AppToast(context, context.getText(textRes));
    }

    public AppToast setIcon(int iconRes) {
        // Call this after make() and before show().
        icon.setImageResource(iconRes);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public void show() {
        toast.show();
    }
}
