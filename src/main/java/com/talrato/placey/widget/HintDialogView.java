/*
 * Builds a hint bubble: a text view with a white rounded background above a small downward
 * triangle, both inside a container with a gradient or transparent background. setup creates the
 * child views once, and the setTrianglePosition methods re-lay out the container, the text and the
 * triangle to move the triangle along the bubble's bottom edge. The chained setters change the
 * image, the text and the background. Each placement call resets the triangle to 16 by 8 dp and
 * the text's minimum height to 36 dp.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.easyview.FreeLayout;

public class HintDialogView extends FreeLayout {
    private FreeLayout container;
    private ImageView placeholderImage;
    private PhotoTextView photoText;
    private View triangleView;

    public TextView getHintTextView() {
        return photoText.textView;
    }

    public HintDialogView setPhotoImage(int image) {
        photoText.setImageResource(image);
        // Replaces the 8dp rounded outline from setup with a 20dp one; the outline is built from
        // the view's current size, so it follows later resizes.
        photoText.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), DisplayUtils.dpToPx(20f));
            }
        });
        photoText.setClipToOutline(true);
        return this;
    }

    public HintDialogView setGradientBackground(boolean gradient) {
        // Passing false removes the gradient background that setup applies.
        if(gradient) {
            container.setBackgroundResource(R.drawable.gradient_top_down_round_bg);
        } else {
            container.setBackgroundColor(Color.TRANSPARENT);
        }
        return this;
    }

    public HintDialogView setHintText(String text) {
        photoText.setText(text);
        return this;
    }

    /**
     * With fromStart true, the container and triangle align to the parent's right edge in
     * left-to-right layouts and to the left edge in right-to-left ones, and offset goes in the
     * third margin slot; false mirrors both. Here offset is in dp, unlike the Abs variants.
     */
    public void setTrianglePosition(boolean fromStart, int offset) {
        if(fromStart) {
            setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT});
            setFreeView(photoText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            photoText.setMinHeight(DisplayUtils.dpToPx(36));
            setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT}, photoText, new int[]{BELOW});
            setWidthInDp(triangleView, 16);
            setHeightInDp(triangleView, 8);
            setMarginInDp(triangleView, 0, -1, offset, 0);
        } else {
            setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT});
            setFreeView(photoText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            photoText.setMinHeight(DisplayUtils.dpToPx(36));
            setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{DisplayUtils.isRtl() ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT}, photoText, new int[]{BELOW});
            setWidthInDp(triangleView, 16);
            setHeightInDp(triangleView, 8);
            setMarginInDp(triangleView, offset, -1, 0, 0);

        }
    }

    public void setTrianglePositionAbs(int offset) {
        setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setFreeView(photoText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        photoText.setMinHeight(DisplayUtils.dpToPx(36));
        setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, photoText, new int[]{ALIGN_START, BELOW});
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        // Here offset is in pixels, measured from the text's start edge to the triangle's center.
        // Subtracting 8dp, half of the 16dp width, gives the triangle's start margin; at density
        // 3, an offset of 100 gives 100 - 24 = 76 px.
        setMarginInAbs(triangleView, offset - DisplayUtils.dpToPx(8), -1, 0, 0);
    }

    public void setTrianglePositionFromEndAbs(int offset) {
        setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setFreeView(photoText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        photoText.setMinHeight(DisplayUtils.dpToPx(36));
        setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, photoText, new int[]{ALIGN_END, BELOW});
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        // Mirrors setTrianglePositionAbs but measures from the text's end edge; an offset under
        // 8dp gives a negative margin.
        setMarginInAbs(triangleView, 0, -1, offset - DisplayUtils.dpToPx(8), 0);
    }

    public void setTrianglePositionInCenter() {
        // Centering all three on the same axis puts the triangle under the middle of the text.
        setFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_HORIZONTAL});
        setFreeView(photoText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_HORIZONTAL});
        photoText.setMinHeight(DisplayUtils.dpToPx(36));
        setFreeView(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_HORIZONTAL}, photoText, new int[]{BELOW});
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        setMarginInDp(triangleView, 0, -1, 0, 0);
    }

    public HintDialogView(Context context) {
        super(context);
        setup(context);
    }

    public HintDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public HintDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public void setup(Context context) {
        setPaddingInDp(this, 0, 8, 0, 8);

        container = new FreeLayout(context);
        addFreeView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        container.setBackgroundResource(R.drawable.gradient_top_down_round_bg);

        placeholderImage = new ImageView(context);
        container.addFreeView(placeholderImage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        placeholderImage.setVisibility(View.GONE);
        setWidthInDp(placeholderImage, 312);
        setHeightInDp(placeholderImage, 208);

        photoText = new PhotoTextView(context);
        container.addFreeView(photoText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        photoText.setBackgroundColor(Color.WHITE);
        photoText.setTextColor(Color.BLACK);
        photoText.setGravity(Gravity.CENTER);
        photoText.setTextSize(14);
        photoText.setTypeface(null, Typeface.BOLD);
        photoText.setMinHeight(DisplayUtils.dpToPx(36));
        // Caps the text at the screen width minus 24dp on each side, e.g. 1080 px at density 3
        // gives 1080 - 144 = 936 px.
        photoText.setMaxWidth(DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(24) * 2);

        triangleView = new View(context);
        // Placed below the text inside the container, so the triangle hangs from the bubble's
        // bottom edge.
        container.addFreeViewRelative(triangleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, photoText, new int[]{BELOW});
        triangleView.setBackgroundResource(R.drawable.arrow_down_white);
        setWidthInDp(triangleView, 16);
        setHeightInDp(triangleView, 8);
        photoText.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), DisplayUtils.dpToPx(8f));
            }
        });
        // Clipping to the outline is what rounds the white background, since setting an outline
        // alone does not cut what is drawn.
        photoText.setClipToOutline(true);
    }
}
