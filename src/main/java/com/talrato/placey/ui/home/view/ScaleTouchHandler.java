/*
 * Touch handler that gives press feedback by animating a view's layout width and height. A press
 * grows the view from its original size to 1.25 times over 200 ms, and a release shrinks it back.
 * GrowEndListener and ShrinkEndListener set the shared animating flag while each animation runs,
 * and the shrink listener restores the exact original size at the end.
 */
package com.talrato.placey.ui.home.view;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.talrato.placey.widget.haptic.TouchHandler;

class ScaleTouchHandler extends TouchHandler {
    /**
     * The grow and shrink listeners keep this true from the start to the end of each animation.
     */
    boolean animating;

    ScaleTouchHandler(PopInStudioLauncher view, View v) {
        super(v);
    }

    // scales the view from 1.25x back to its original size
    @Override
    public void animateRelease(View v, int origW, int origH, Runnable endCallback) {
        ValueAnimator ani = ValueAnimator.ofFloat(1.25f, 1.0f).setDuration(200);
        ani.addUpdateListener(a -> {
            float scale = (float)a.getAnimatedValue();
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // For a 100 by 80 pixel view at scale 1.1 this gives 110 by 88; the int cast drops any
            // fraction.
            lp.width = (int) (origW * scale);
            lp.height = (int) (origH * scale);
            v.setLayoutParams(lp);
        });

        ani.addListener(new ShrinkEndListener(this, v, origW, origH, endCallback));
        ani.start();
    }

    // scales the view from its original size up to 1.25x
    @Override
    public void animatePress(View v, int origW, int origH, Runnable endCallback) {
        ValueAnimator ani = ValueAnimator.ofFloat(1.0f, 1.25f).setDuration(200);
        ani.addUpdateListener(a -> {
            float scale = (float)a.getAnimatedValue();
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = (int) (origW * scale);
            lp.height = (int) (origH * scale);
            v.setLayoutParams(lp);
        });
        ani.addListener(new GrowEndListener(this, endCallback));
        ani.start();
    }

}
