/*
 * A TextView that always measures itself as a square on its larger side, then shifts its drawing
 * so the original content sits centred in the extra space.
 */
package com.talrato.placey.map.cluster.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that measures itself as a square and centers its content inside it.
 */
public class SquareTextView extends TextView {
    private int offsetY = 0;
    private int offsetX = 0;

    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // Translating by half of each offset centres the content: a 40x30 view becomes 40x40 and
        // shifts down by 5. With integer division, an odd gap of 11 shifts by 5.
        canvas.translate(offsetX/2, offsetY/2);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int dimension = Math.max(width, height);

        // The shorter side gets the whole difference as its offset. When width equals height, both
        // offsets end up 0.
        if (width > height) {
            offsetX = 0;
            offsetY = width - height;
        } else {
            offsetX = height - width;
            offsetY = 0;
        }

        setMeasuredDimension(dimension, dimension);
    }
}
