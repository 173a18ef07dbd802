/*
 * FrameSequenceImageView that reports drawable changes to RecyclingHelper. When setImageDrawable
 * swaps in a different drawable, the new one is reported as displayed and the old one as
 * undisplayed, after the view already shows the new drawable.
 */
package com.talrato.placey.ui.post.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.rastermill.FrameSequenceImageView;
import android.util.AttributeSet;

import com.talrato.bitblast.RecyclingHelper;

public class RecyclingFrameSequenceView extends FrameSequenceImageView {

    public RecyclingFrameSequenceView(Context context) {
        super(context);
    }

    public RecyclingFrameSequenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingFrameSequenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Must be read before super replaces it.
        Drawable old = getDrawable();
        super.setImageDrawable(drawable);
        // Setting the same drawable again makes no helper calls, so the helper sees each change
        // only once.
        if (old != drawable) {
            // retain the new drawable and recycle the old one
            RecyclingHelper.onDrawableDisplayed(drawable);
            RecyclingHelper.onDrawableUndisplayed(old);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
