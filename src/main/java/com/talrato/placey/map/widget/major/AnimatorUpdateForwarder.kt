/*
 * Wraps a function as an animator update listener and calls it with the animator on every frame.
 */
package com.talrato.placey.map.widget.major

import android.animation.ValueAnimator

internal class AnimatorUpdateForwarder(private val update: (ValueAnimator) -> Unit) :
        ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) = update(animator)
}
