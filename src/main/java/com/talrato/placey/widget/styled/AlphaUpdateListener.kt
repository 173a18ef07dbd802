/*
 * Copies each frame's animated float onto the layout's alpha, so a ValueAnimator can fade that
 * layout.
 */
package com.talrato.placey.widget.styled

import android.animation.ValueAnimator
import android.widget.FrameLayout

internal class AlphaUpdateListener(private val layout: FrameLayout) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        layout.alpha = (animation.animatedValue as Float)
    }
}
