/*
 * Animator listener for the grow animation that ScaleTouchHandler.animatePress starts; it sets the
 * handler's animating flag while the animation runs and runs an optional callback when it ends.
 */
package com.talrato.placey.ui.home.view;

import android.animation.Animator;

class GrowEndListener  implements Animator.AnimatorListener {
    final ScaleTouchHandler handler;
    final Runnable runnable;

    GrowEndListener(ScaleTouchHandler handler, Runnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        handler.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The callback runs before animating is cleared, so code inside it still sees the flag as
        // true.
        if (runnable != null)
            runnable.run();
        handler.animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
