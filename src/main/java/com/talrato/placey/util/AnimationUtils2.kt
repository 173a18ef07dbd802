/*
 * Every variant goes through one private runner, which sets the shared 250 ms duration, passes the
 * listener's start and end events to the optional callbacks and restarts the view's animation.
 * Slides pair a vertical move, measured in the view's own height, with a fade; fades use alpha
 * alone. The other public names only call these four.
 */
package com.talrato.placey.util

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import com.talrato.app.function.Consumer

/**
 * Short show/hide animations of a view, with optional callbacks when they start and end.
 * Showing makes the view VISIBLE first; hiding leaves the visibility to the end callback.
 */
object AnimationUtils2 {
    private const val DURATION = 250L

    /**
     * Repeat events are ignored, and a null callback simply drops its event.
     */
    private fun run(view: View, animation: Animation, show: Boolean, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) {
        animation.duration = DURATION
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(a: Animation) { onStart?.accept(a) }
            override fun onAnimationEnd(a: Animation) { onEnd?.accept(a) }
            override fun onAnimationRepeat(a: Animation) {}
        })
        if (show) view.visibility = View.VISIBLE
        // clearAnimation stops any animation still on the view, so a new show or hide replaces a
        // running one rather than stacking with it.
        view.clearAnimation()
        view.startAnimation(animation)
    }

    /**
     * fromY and toY are fractions of the view's height: 1f to 0f starts one full height below its
     * place and ends in it, while X stays at 0. AnimationSet(true) makes both parts share one
     * interpolator.
     */
    private fun slide(fromY: Float, toY: Float, fromAlpha: Float, toAlpha: Float) = AnimationSet(true).apply {
        addAnimation(TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY))
        addAnimation(AlphaAnimation(fromAlpha, toAlpha))
    }

    /** Slides up into place while fading in. */
    @JvmStatic
    fun animateIn(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) =
        run(view, slide(1f, 0f, 0f, 1f), true, onStart, onEnd)

    /** Slides down out of place while fading out. */
    @JvmStatic
    fun animateOut(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) =
        run(view, slide(0f, 1f, 1f, 0f), false, onStart, onEnd)

    @JvmStatic
    fun animateShow(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = animateIn(view, onStart, onEnd)

    @JvmStatic
    fun animateHide(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = animateOut(view, onStart, onEnd)

    /**
     * slideDown is the same slide-out as animateOut.
     */
    @JvmStatic
    fun slideDown(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = animateOut(view, onStart, onEnd)

    @JvmStatic
    fun fadeIn(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) =
        run(view, AlphaAnimation(0f, 1f), true, onStart, onEnd)

    @JvmStatic
    fun fadeOut(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) =
        run(view, AlphaAnimation(1f, 0f), false, onStart, onEnd)

    @JvmStatic
    fun showView(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = fadeIn(view, onStart, onEnd)

    @JvmStatic
    fun hideView(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = fadeOut(view, onStart, onEnd)

    /**
     * setAnimationStart runs a full fade-in and setAnimationEnd a full fade-out, with both
     * callbacks.
     */
    @JvmStatic
    fun setAnimationStart(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = fadeIn(view, onStart, onEnd)

    @JvmStatic
    fun setAnimationEnd(view: View, onStart: Consumer<Animation>?, onEnd: Consumer<Animation>?) = fadeOut(view, onStart, onEnd)
}
