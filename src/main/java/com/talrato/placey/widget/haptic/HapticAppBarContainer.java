/*
 * Vertical, white LinearLayout raised with a 10 dp elevation, converted to pixels through
 * DisplayUtils, so it casts a shadow over what lies below it.
 */
package com.talrato.placey.widget.haptic;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talrato.placey.util.DisplayUtils;

public class HapticAppBarContainer extends LinearLayout {
    public HapticAppBarContainer(Context context) {
        this(context, null);
    }

    public HapticAppBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setElevation(DisplayUtils.dpToPx(10.0F));
    }
}
