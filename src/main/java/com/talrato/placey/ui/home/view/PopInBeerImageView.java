/*
 * Frame-sequence image view that draws its frames inside a circular clip and shifts them
 * vertically by offsetY minus a small fixed amount.
 */
package com.talrato.placey.ui.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.rastermill.FrameSequenceImageView;
import android.util.AttributeSet;

import com.talrato.placey.util.DisplayUtils;

public class PopInBeerImageView extends FrameSequenceImageView {
    Path clipPath = new Path();

    int offsetY;

    public PopInBeerImageView(Context context) {
        this(context, null);
    }

    public PopInBeerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A zero width or height skips drawing altogether, including the superclass frame.
        if (width != 0 && height != 0) {
            // clip the drawing to a circle slightly inside the view bounds
            clipPath.reset();
            // If dpToPx(4.0F) returns 8, an 80-pixel-high view gets a circle centered at half its
            // width and 40, with radius 32.
            clipPath.addCircle(width / 2, height / 2, height / 2 - DisplayUtils.dpToPx(4.0F), Path.Direction.CW);
            canvas.clipPath(clipPath);
            // The translate comes after clipPath, so the circle stays fixed in view coordinates
            // while only the frame content moves; with offsetY at its default 0 the frames shift
            // up by dpToPx(2.0F).
            canvas.translate(0, offsetY - DisplayUtils.dpToPx(2.0F));
            super.onDraw(canvas);
        }
    }

}
