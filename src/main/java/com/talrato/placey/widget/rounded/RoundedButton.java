/*
 * Keeps its corner radius at half its height, reapplying it through RoundedCornerHelper every time
 * the view is resized.
 */
package com.talrato.placey.widget.rounded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/** A button clipped to a pill shape (half its height). */
public class RoundedButton extends AppCompatButton implements RoundedCornerView {

    public RoundedButton(Context context) {
        super(context);
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the height makes the ends fully round, e.g. 48 px high gives a 24 px radius. A zero
        // height gives radius 0, which turns clipping off.
        applyRoundedCorners(this, h / 2);
    }

    @Override
    public void applyRoundedCorners(View view, int cornerRadius) {
        RoundedCornerHelper.apply(this, view, cornerRadius);
    }
}
