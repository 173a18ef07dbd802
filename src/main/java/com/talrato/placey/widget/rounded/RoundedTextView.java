/*
 * Reads a corner radius from the layout's attributes and clips itself to it through
 * RoundedCornerHelper.
 */
package com.talrato.placey.widget.rounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrato.placey.R;

/** A text view (a button label, a price) clipped to rounded corners: the cornerRadius attribute of the RoundedTextView styleable. */
public class RoundedTextView extends AppCompatTextView implements RoundedCornerView {
    public RoundedTextView(Context context) {
        this(context, null);
    }

    public RoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedTextView);
        // Defaults to 0 when the attribute is absent. A zero radius leaves clipping off, so the
        // view stays square.
        int radius = a.getDimensionPixelSize(R.styleable.RoundedTextView_cornerRadius, 0);
        // The TypedArray is recycled right after the read, and nothing reads it after this.
        a.recycle();
        applyRoundedCorners(this, radius);
    }

    @Override
    public void applyRoundedCorners(View view, int cornerRadius) {
        RoundedCornerHelper.apply(this, view, cornerRadius);
    }
}
