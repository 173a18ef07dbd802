/*
 * Listener for the release animation that marks the handler as animating while it runs. When the
 * animation ends, it resets the view to its original layout size and then runs the optional
 * callback.
 */
package com.talrato.placey.ui.home.view;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

class ShrinkEndListener implements Animator.AnimatorListener {
    final ScaleTouchHandler handler;
    final View v;
    final int origW, origH;
    final Runnable endCallback;

    ShrinkEndListener(ScaleTouchHandler handler, View v, int origW, int origH, Runnable endCallback) {
        this.handler = handler;
        this.v = v;
        this.origW = origW;
        this.origH = origH;
        this.endCallback = endCallback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        handler.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Writing origW and origH directly makes the final size exact instead of the last
        // truncated animated value; requestLayout is needed because the params are changed in
        // place without setLayoutParams.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = origW;
        lp.height = origH;
        v.requestLayout();
        if (endCallback != null) endCallback.run();
        handler.animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
