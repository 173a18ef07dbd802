package com.talrato.placey.widget;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

/** Short confirmations at the bottom of a screen. */
public final class SnackbarUtil {
    private SnackbarUtil() {
    }

    public static Snackbar make(Activity activity, int textRes) {
        return Snackbar.make(activity.findViewById(android.R.id.content), textRes, Snackbar.LENGTH_SHORT);
    }
}
