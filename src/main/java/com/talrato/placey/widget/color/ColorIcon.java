/*
 * Draws a bitmap stretched to the view's size, recoloured with a tint and mirrored in
 * right-to-left layouts unless autoReverse is off. Each setter posts a redraw. Nothing is drawn
 * until a bitmap is set and the view has a non-zero size.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talrato.placey.util.DisplayUtils;

public class ColorIcon extends View {
    private Paint paint;
    private Bitmap bitmap;
    private Matrix matrix;
    private Rect srcRect;

    private int color = 0xFF6A9EFF;
    private int tintColor = 0xFF6A9EFF;
    /**
     * Defaults to true, so icons flip in right-to-left layouts; BizColorIcon turns this off.
     */
    private boolean autoReverse = true;

    public ColorIcon(Context context) {
        super(context);
        init();
    }

    private void init() {
        srcRect = new Rect();

        paint = new Paint();
        matrix = new Matrix();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int W = getWidth();
        final int H = getHeight();

        // A zero-sized view would give a zero scale, so drawing is skipped.
        if (W == 0 || H == 0) {
            return;
        }

        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = W;
        srcRect.bottom = H;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // -999 means no tint. Any other value makes SRC_ATOP paint tintColor over the bitmap's
        // opaque pixels while keeping its transparency.
        if (tintColor != -999) {
            paint.setColor(tintColor);
            ColorFilter filter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            paint.setColorFilter(filter);
        }

        matrix.reset();
        if (bitmap != null) {
            if (DisplayUtils.isRtl() && autoReverse) {
                // mirror horizontally
                matrix.postScale(-srcRect.width() / (float) bitmap.getWidth(), srcRect.height() / (float) bitmap.getHeight());
                // The negative x scale maps the bitmap to the left of the origin, and this shift
                // moves it back. For example, a 48px bitmap in a 72px view: scale -1.5 maps 0..48
                // to -72..0, and +72 gives 0..72.
                matrix.postTranslate(srcRect.width(), 0);

                canvas.drawBitmap(bitmap, matrix, paint);
            }
            else {
                matrix.postScale(srcRect.width() / (float) bitmap.getWidth(), srcRect.height() / (float) bitmap.getHeight());
                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        postInvalidate();
    }

    public void setAutoReverse(boolean autoReverse) {
        this.autoReverse = autoReverse;
        postInvalidate();
    }

    public void setColor(int color) {
        this.color = color;
        // White is replaced by a near-white tint, while color keeps the original so getColor still
        // returns white.
        if (color == Color.WHITE) {
            tintColor = Color.parseColor("#fffefefe");
        }
        else {
            tintColor = color;
        }
        postInvalidate();
    }

    public void setImageResourceId(int resId) {
        // Decodes synchronously on the calling thread. A resource that is not a bitmap decodes to
        // null, and the icon then draws nothing.
        this.bitmap = BitmapFactory.decodeResource(getResources(), resId);
        postInvalidate();
    }

    public ColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
