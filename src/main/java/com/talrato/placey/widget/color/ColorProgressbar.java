/*
 * A horizontal progress bar: a light grey track fills the view, and a blue fill drawn on top gets
 * a width of track width times progress over 100. The track width is 0 until layout, so each
 * layout or size change re-applies the stored progress 100ms later.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.util.AttributeSet;

import com.talrato.placey.widget.easyview.FreeLayout;

public class ColorProgressbar extends FreeLayout {

    private ColorRoundedCornerView fill;
    private ColorRoundedCornerView track;
    /**
     * Kept so the delayed re-applies can rebuild the fill width once the track has been measured.
     */
    private int progress = 0;

    public ColorProgressbar(Context context) {
        super(context);
        setup(context);
    }

    public ColorProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ColorProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void applyProgress() {
        setProgress(progress);
    }

    private void reapplyProgress() {
        setProgress(progress);
    }

    private void setup(Context context) {
        track = new ColorRoundedCornerView(context);
        addChild(track, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        track.setColor(255, 0xFFF5F5F5);

        fill = new ColorRoundedCornerView(context);
        // Added after the track so it draws above it. Only its width changes; its height stays
        // MATCH_PARENT.
        addChild(fill, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fill.setColor(255, 0xFF6A9EFF);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The delay lets the track finish its own layout before its width is read.
        postDelayed(() -> applyProgress(), 100L);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        postDelayed(() -> reapplyProgress(), 100L);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // progress is expected in 0..100 and is not clamped. For example, a 300px track at 40 gives
        // 120px. Before layout the width is 0. A result of -1 or -2 would read as MATCH_PARENT or
        // WRAP_CONTENT.
        fill.getLayoutParams().width = track.getWidth() * progress / 100;
        fill.requestLayout();
    }
}
