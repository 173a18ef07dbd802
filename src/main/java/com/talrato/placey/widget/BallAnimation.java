package com.talrato.placey.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** An animation that resizes a view from one width/height to another. */
public class BallAnimation extends Animation {
    private final View view;
    private final float fromWidth;
    private final float fromHeight;
    private final float toWidth;
    private final float toHeight;

    public BallAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight, long duration) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.fromHeight = fromHeight;
        this.toWidth = toWidth;
        this.toHeight = toHeight;
        setDuration(duration);
    }

    public void play() {
        view.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        lp.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
