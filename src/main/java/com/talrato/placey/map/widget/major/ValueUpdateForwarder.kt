/*
 * Adapts a function into an animator update listener that receives the animator on each frame.
 */
package com.talrato.placey.map.widget.major

import android.animation.ValueAnimator

internal class ValueUpdateForwarder(private val update: (ValueAnimator) -> Unit) :
        ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) = update(animator)
}
