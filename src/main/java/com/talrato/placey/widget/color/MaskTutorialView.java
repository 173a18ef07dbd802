/*
 * Draws a translucent dark mask over the whole view with a hole over a target rectangle, shaped as
 * a circle, a rectangle or a rounded rectangle, and shows a hint dialog above an anchor area.
 * setup creates the paths, the paint and the child views. Callers chain the setters for text,
 * style and shape, then call showHint, which shifts the given rectangles into this view's vertical
 * coordinates, keeps the target for drawing, places an invisible anchor view and lays the dialog
 * out against it. onDraw rebuilds the mask on every pass from targetRect, fallbackRect, maskShape
 * and cornerRadius as two polygons, one above and one below the hole's dividing line.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.HintDialogView;
import com.talrato.placey.widget.HintDialogView2;
import com.talrato.placey.widget.easyview.FreeLayout;

/**
 * Each setter returns this, so styling calls can be chained before or after showHint.
 */
public class MaskTutorialView extends FreeLayout {

    /**
     * targetRect is the hole that showHint sets. fallbackRect starts empty; when it is not empty
     * it adds a second hole, or replaces an empty targetRect for the circle shape. highlightRect
     * starts null.
     */
    private Rect targetRect, fallbackRect, highlightRect;
    private HintDialogView hintDialog;
    private HintDialogView2 hintDialog2;
    private String hintText;
    // 4097: circle, 4098: rectangle, 4099: rounded rectangle
    private int maskShape = 4097;
    /**
     * Reset and set up again inside onDraw before each use, so no paint state carries over between
     * passes.
     */
    private Paint maskPaint;
    /**
     * Rebuilt from scratch on each draw: topPath covers the area above the hole's dividing line
     * and bottomPath the area below it, and filled together they darken everything except the
     * hole.
     */
    private Path topPath, bottomPath;
    private View anchorView;
    /**
     * Corner radius in pixels for shape 4099, taken from 8 dp; each corner is traced as 91 points,
     * one per degree.
     */
    private float cornerRadius;

    /**
     * Every constructor runs setup after the FreeLayout constructor, so the paths, paint and child
     * views exist before any draw or setter call.
     */
    public MaskTutorialView(Context context) {
        super(context);
        setup(context);
    }

    public MaskTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public MaskTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void centerTriangle() {
        hintDialog.setTrianglePositionInCenter();
    }

    private void alignTriangleAt(Rect r) {
        hintDialog.setTrianglePositionAbs(r.width() / 2);
    }

    /**
     * Under ALIGN_END the dialog's end edge lines up with the anchor's end edge, so half of r's
     * width measured from that end puts the triangle over the anchor's center; a width of 101
     * gives 50 by integer division.
     */
    private void alignTriangleFromEnd(Rect r) {
        hintDialog.setTrianglePositionFromEndAbs(r.width() / 2);
    }

    private void setup(Context context) {
        topPath = new Path();
        bottomPath = new Path();
        maskPaint = new Paint();
        targetRect = new Rect();
        fallbackRect = new Rect();
        cornerRadius = DisplayUtils.dpToPx(8.0F);
        // A fully transparent background draws nothing, but a ViewGroup with a background is not
        // skipped at draw time, so onDraw below still runs.
        setBackgroundColor(0x00000000);

        // anchorView holds no content. showHint moves and sizes it over anchorRect, and both hint
        // dialogs are laid out above it with their start edges aligned to it.
        anchorView = new View(context);
        addFreeView(anchorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintDialog = new HintDialogView(context);
        addFreeViewRelative(hintDialog, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, anchorView, new int[] {RelativeLayout.ABOVE, RelativeLayout.ALIGN_START});
        // Stays hidden until showHint makes it visible.
        hintDialog.setVisibility(GONE);

        // second hint view, kept hidden
        addFreeView(new View(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintDialog2 = new HintDialogView2(context);
        addFreeViewRelative(hintDialog2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, anchorView, new int[] {RelativeLayout.ABOVE, RelativeLayout.ALIGN_START});
        hintDialog2.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x, y, r;
        int w = getWidth(), h = getHeight();
        if (w != 0 && h != 0) { // layout first
            topPath.reset();
            bottomPath.reset();

            if (maskShape == 4097) {
                // Before showHint runs, targetRect is the empty Rect from setup, so the circle is
                // taken from fallbackRect instead.
                Rect circleRect = targetRect.isEmpty() ? fallbackRect : targetRect;
                x = circleRect.centerX();
                y = circleRect.centerY();
                // The radius comes from the width alone, by integer division, so a non-square rect
                // gets a circle as wide as the rect; a width of 201 gives r = 100.
                r = circleRect.width() / 2;
                // topPath starts at the right edge on the center line and walks the upper
                // semicircle from angle 0 to 180; y minus r·sin moves up on screen. For a rect of
                // (100, 200, 300, 400) the arc runs from (300, 300) through (200, 200) to (100,
                // 300), then the path goes round the view's top corners.
                topPath.moveTo(w, y);
                topPath.lineTo(circleRect.right, y);
                for (int i = 0; i <= 180; i++) {
                    double rd = i * Math.PI / 180.0;
                    topPath.lineTo(x + (float) (r * Math.cos(rd)), y - (float) (r * Math.sin(rd)));
                }
                topPath.lineTo(0, y);
                topPath.lineTo(0, 0);
                topPath.lineTo(w, 0);
                topPath.lineTo(w, y);
                topPath.close();
                // bottomPath mirrors topPath: angles 180 to 360 give y plus r, so the arc runs
                // left, down through the lowest point and back up to the right side, and both
                // paths share the center line as their border.
                bottomPath.moveTo(0, y);
                bottomPath.lineTo(circleRect.left, y);
                for (int i = 180; i <= 360; i++) {
                    double rd = i * Math.PI / 180.0;
                    bottomPath.lineTo(x + (float) (r * Math.cos(rd)), y - (float) (r * Math.sin(rd)));
                }
                bottomPath.lineTo(w, y);
                bottomPath.lineTo(w, h);
                bottomPath.lineTo(0, h);
                bottomPath.lineTo(0, y);
                bottomPath.close();
            } else if (maskShape == 4098) {
                // For rectangles the dividing line is the bottom edge of each hole. topPath goes
                // round the top of the view, then up and over each hole, so the holes are cut out
                // of its lower border.
                topPath.moveTo(0, 0);
                topPath.lineTo(w, 0);
                if (! fallbackRect.isEmpty()) {
                    topPath.lineTo(w, fallbackRect.bottom);
                    topPath.lineTo(fallbackRect.right, fallbackRect.bottom); // go left
                    topPath.lineTo(fallbackRect.right, fallbackRect.top);
                    topPath.lineTo(fallbackRect.left, fallbackRect.top);
                    topPath.lineTo(fallbackRect.left, fallbackRect.bottom);
                } else {
                    topPath.lineTo(w, targetRect.bottom);
                }

                // When fallbackRect is set, this line joins its lower-left corner straight to
                // targetRect's lower-right corner, and bottomPath below traces the same segment,
                // so the two areas meet with no gap or overlap.
                topPath.lineTo(targetRect.right, targetRect.bottom);
                topPath.lineTo(targetRect.right, targetRect.top);
                topPath.lineTo(targetRect.left, targetRect.top);
                topPath.lineTo(targetRect.left, targetRect.bottom);
                topPath.lineTo(0, targetRect.bottom);
                topPath.close();

                bottomPath.moveTo(0, targetRect.bottom);
                if (! fallbackRect.isEmpty()) {
                    bottomPath.lineTo(targetRect.right, targetRect.bottom); // go right
                    bottomPath.lineTo(fallbackRect.left, fallbackRect.bottom);
                    bottomPath.lineTo(fallbackRect.right, fallbackRect.bottom);
                    bottomPath.lineTo(w, fallbackRect.bottom);
                } else {
                    bottomPath.lineTo(w, targetRect.bottom);
                }

                bottomPath.lineTo(w, h);
                bottomPath.lineTo(0, h);
                bottomPath.close();
            }
            else if (maskShape == 4099) {
                // For rounded rectangles the dividing line is the hole's horizontal center line y,
                // as with the circle, and straight edges run between the corner arcs.
                x = targetRect.centerX();
                y = targetRect.centerY();
                if (! fallbackRect.isEmpty()) {
                    float xx = fallbackRect.centerX();
                    float yy = fallbackRect.centerY();

                    topPath.moveTo(w, yy);
                    topPath.lineTo(fallbackRect.right, yy);
                    topPath.lineTo(fallbackRect.right, fallbackRect.top + cornerRadius);
                    // Each corner is a quarter circle around a center inset by cornerRadius. With
                    // a radius of 16 and a top-right corner at (300, 200), the center is (284,
                    // 216), i = 0 gives (300, 216) and i = 90 gives (284, 200).
                    for (int i = 0; i <= 90; i++) {
                        double rd = i * Math.PI / 180.0;
                        topPath.lineTo(fallbackRect.right - cornerRadius + (float) (cornerRadius * Math.cos(rd)), fallbackRect.top + cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                    }
                    topPath.lineTo(fallbackRect.left + cornerRadius, fallbackRect.top);
                    for (int i = 90; i <= 180; i++) {
                        double rd = i * Math.PI / 180.0;
                        topPath.lineTo(fallbackRect.left + cornerRadius + (float) (cornerRadius * Math.cos(rd)), fallbackRect.top + cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                    }
                    topPath.lineTo(fallbackRect.left, yy);
                    topPath.lineTo(targetRect.right, y);
                } else {
                    topPath.moveTo(w, y);
                }

                topPath.lineTo(targetRect.right, y);
                topPath.lineTo(targetRect.right, targetRect.top + cornerRadius);
                for (int i = 0; i <= 90; i++) {
                    double rd = i * Math.PI / 180.0;
                    topPath.lineTo(targetRect.right - cornerRadius + (float) (cornerRadius * Math.cos(rd)), targetRect.top + cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                }
                topPath.lineTo(targetRect.left + cornerRadius, targetRect.top);
                for (int i = 90; i <= 180; i++) {
                    double rd = i * Math.PI / 180.0;
                    topPath.lineTo(targetRect.left + cornerRadius + (float) (cornerRadius * Math.cos(rd)), targetRect.top + cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                }
                topPath.lineTo(targetRect.left, y);
                topPath.lineTo(0, y);
                topPath.lineTo(0, 0);
                topPath.lineTo(w, 0);
                topPath.lineTo(w, y);
                topPath.close();

                // Traces the lower half of targetRect: down the left side, round the bottom-left
                // corner (180 to 270 degrees, reaching the bottom edge at 270), along the bottom,
                // and up through the bottom-right corner to the center line.
                bottomPath.moveTo(0, y);
                bottomPath.lineTo(targetRect.left, y);
                bottomPath.lineTo(targetRect.left, targetRect.bottom - cornerRadius);
                for (int i = 180; i <= 270; i++) {
                    double rd = i * Math.PI / 180.0;
                    bottomPath.lineTo(targetRect.left + cornerRadius + (float) (cornerRadius * Math.cos(rd)), targetRect.bottom - cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                }
                bottomPath.lineTo(targetRect.right - cornerRadius, targetRect.bottom);
                for (int i = 270; i <= 360; i++) {
                    double rd = i * Math.PI / 180.0;
                    bottomPath.lineTo(targetRect.right - cornerRadius + (float) (cornerRadius * Math.cos(rd)), targetRect.bottom - cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                }
                bottomPath.lineTo(targetRect.right, y);

                if (! fallbackRect.isEmpty()) {
                    float xx = fallbackRect.centerX();
                    float yy = fallbackRect.centerY();

                    bottomPath.moveTo(fallbackRect.left, yy);
                    bottomPath.lineTo(fallbackRect.left, fallbackRect.bottom - cornerRadius);
                    for (int i = 180; i <= 270; i++) {
                        double rd = i * Math.PI / 180.0;
                        bottomPath.lineTo(fallbackRect.left + cornerRadius + (float) (cornerRadius * Math.cos(rd)), fallbackRect.bottom - cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                    }
                    bottomPath.lineTo(fallbackRect.right - cornerRadius, fallbackRect.bottom);
                    for (int i = 270; i <= 360; i++) {
                        double rd = i * Math.PI / 180.0;
                        bottomPath.lineTo(fallbackRect.right - cornerRadius + (float) (cornerRadius * Math.cos(rd)), fallbackRect.bottom - cornerRadius - (float) (cornerRadius * Math.sin(rd)));
                    }
                    bottomPath.lineTo(fallbackRect.right, yy);
                    bottomPath.lineTo(w, yy);
                } else {
                    bottomPath.lineTo(w, y);
                }

                bottomPath.lineTo(w, h);
                bottomPath.lineTo(0, h);
                bottomPath.lineTo(0, y);
                bottomPath.close();
            }

            // Both paths are filled with the same black at alpha 170. Any maskShape other than
            // 4097, 4098 or 4099 leaves both paths empty after the reset, so no mask is drawn.
            maskPaint.reset();
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setColor(0xaa000000); // alpha 170
            canvas.drawPath(topPath, maskPaint);
            canvas.drawPath(bottomPath, maskPaint);

            if (highlightRect != null) {
                maskPaint.reset();
                maskPaint.setStyle(Paint.Style.FILL);
                maskPaint.setColor(0xffffffff);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                canvas.drawRect(highlightRect, maskPaint);
            }
        }
    }

    /**
     * text is a string resource id. getString throws Resources.NotFoundException if the id does
     * not resolve. The resolved string is stored in hintText and passed to hintDialog.
     */
    public MaskTutorialView setText(int text) {
        hintText = getResources().getString(text);
        hintDialog.setHintText(hintText);
        return this;
    }

    public MaskTutorialView setHintStyle(int style) {
        // Passes style on to hintDialog.setPhotoImage; this view keeps no copy of it.
        hintDialog.setPhotoImage(style);
        return this;
    }

    public MaskTutorialView setHintCancelable(boolean cancelable) {
        // Passes the flag on to hintDialog.setGradientBackground; nothing in this view reads it.
        hintDialog.setGradientBackground(cancelable);
        return this;
    }

    public MaskTutorialView setMaskShape(int shape) {
        // postInvalidate asks for a redraw from any thread, so the next onDraw rebuilds the paths
        // for the new shape.
        maskShape = shape;
        postInvalidate();
        return this;
    }

    /**
     * rect and anchorRect are expected in screen coordinates and are changed in place. targetRect
     * keeps a reference to rect itself, so later changes the caller makes to rect show up in the
     * mask on the next draw.
     */
    public MaskTutorialView showHint(Rect rect, Rect anchorRect, int position, int margin) {
        Rect visibleRect = new Rect();
        getGlobalVisibleRect(visibleRect);

        // Only the vertical edges are shifted by this view's top on screen; left and right are
        // kept as they are. With the view's top at 72 and rect.top at 500, rect.top becomes 428.
        rect.top -= visibleRect.top;
        rect.bottom -= visibleRect.top;
        anchorRect.top -= visibleRect.top;
        anchorRect.bottom -= visibleRect.top;
        targetRect = rect;

        // In RTL the anchor's x is measured from the screen's right edge. With a screen width of
        // 1080 and anchorRect.right 900, x is 180.
        if (DisplayUtils.isRtl()) {
            int x = DisplayUtils.getScreenWidth() - anchorRect.right;
            setFreeView(anchorView, toLayoutSize(x), toLayoutSize(anchorRect.top), toLayoutSize(anchorRect.width()), toLayoutSize(anchorRect.height()));
        } else {
            setFreeView(anchorView, toLayoutSize(anchorRect.left), toLayoutSize(anchorRect.top), toLayoutSize(anchorRect.width()), toLayoutSize(anchorRect.height()));
        }

        // For any other position value the dialog keeps its previous layout rules (at first ABOVE
        // and ALIGN_START from setup), and no triangle call is posted.
        if (position == RelativeLayout.CENTER_HORIZONTAL) {
            setFreeView(hintDialog, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[] {RelativeLayout.CENTER_HORIZONTAL}, anchorView, new int[] {RelativeLayout.ABOVE});
            // The triangle calls are posted to the view's message queue, so they run on the UI
            // thread after showHint returns rather than during this call.
            post(()->centerTriangle());
        } else if (position == RelativeLayout.ALIGN_START) {
            setFreeView(hintDialog, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, anchorView, new int[] {RelativeLayout.ABOVE, RelativeLayout.ALIGN_START});
            // The dialog's start edge lines up with the anchor, so an offset of half of anchorRect's
            // width puts the triangle over the anchor's center.
            post(()->alignTriangleAt(anchorRect));
        } else if (position == RelativeLayout.ALIGN_END) {
            setFreeView(hintDialog, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, anchorView, new int[] {RelativeLayout.ABOVE, RelativeLayout.ALIGN_END});
            post(()->alignTriangleFromEnd(anchorRect));
        }
        // The value passed is margin converted from dp to pixels and negated; the other three
        // values are 0.
        setMarginInAbs(hintDialog, 0, 0, 0, -DisplayUtils.dpToPx(margin));
        hintDialog.setVisibility(VISIBLE);
        // Visibility changes and the new targetRect only reach the screen on a later pass, so a
        // redraw is requested here.
        postInvalidate();
        return this;
    }
}
