package com.talrato.placey.widget.rounded;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips a view to a rounded rectangle of the given radius (in px) through its outline. */
public final class RoundedCornerHelper {

    private RoundedCornerHelper() {
    }

    public static void apply(RoundedCornerView owner, View view, final int cornerRadius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerRadius);
            }
        });
        view.setClipToOutline(cornerRadius > 0);
        view.invalidateOutline();
    }
}
