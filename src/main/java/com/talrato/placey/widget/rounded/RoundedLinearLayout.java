/*
 * Clips itself to a 12 dp corner radius from its constructor. applyRoundedCorners can later change
 * the radius, or clip another view.
 */
package com.talrato.placey.widget.rounded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talrato.placey.util.DisplayUtils;

/**
 * A LinearLayout clipped to rounded corners, 12 dp
 * unless set otherwise.
 */
public class RoundedLinearLayout extends LinearLayout implements RoundedCornerView {
    public RoundedLinearLayout(Context context) {
        this(context, null);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The outline reads the view's current width and height whenever it is asked for, so the
        // rounded shape follows later resizes.
        applyRoundedCorners(this, DisplayUtils.dpToPx(12));
    }

    @Override
    public void applyRoundedCorners(View view, int cornerRadius) {
        RoundedCornerHelper.apply(this, view, cornerRadius);
    }
}
