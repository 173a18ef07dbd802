/*
 * Clips this RelativeLayout's drawing to a speech-bubble shape: a rectangle with 20dp rounded
 * corners plus a small triangular tab hanging below it. The bottom 20dp of the canvas clip is kept
 * free for the tab, and the tab's outline is added to the same path as the rectangle before the
 * canvas is clipped.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talrato.placey.util.DisplayUtils;

public class ClippableRelativeLayout extends RelativeLayout {
    private Path path = new Path();
    private Rect clipBounds = new Rect();
    private RectF roundRect = new RectF();

    private void init() {
        // ViewGroups skip onDraw by default, so without this call the clip path below would never
        // be built or applied.
        setWillNotDraw(false);
        setClipChildren(true);
    }

    public ClippableRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ClippableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClippableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();

        canvas.getClipBounds(clipBounds);
        clipBounds.set(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom - DisplayUtils.dpToPx(20));  // reserve for arrow space

        roundRect.set(clipBounds);

        //draw arrow
        path.moveTo(roundRect.centerX() + DisplayUtils.dpToPx(16), roundRect.height());
        // The tab's top edge uses the rectangle's height as its y, which equals the rectangle's
        // bottom only when the clip starts at top 0. The tip drops 12dp at centerX+16dp and the
        // last corner sits at centerX+32dp, giving a right triangle just right of center.
        path.lineTo(roundRect.centerX() + DisplayUtils.dpToPx(16), roundRect.height() + DisplayUtils.dpToPx(12));
        path.lineTo(roundRect.centerX() + DisplayUtils.dpToPx(32), roundRect.height());
        path.close();

        path.addRoundRect(roundRect, DisplayUtils.dpToPx(20), DisplayUtils.dpToPx(20), Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
