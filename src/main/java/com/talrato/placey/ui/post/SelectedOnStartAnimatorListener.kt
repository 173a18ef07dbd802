/*
 * Marks the image view selected as soon as the animation starts; cancel, end and repeat leave that
 * state unchanged.
 */
package com.talrato.placey.ui.post

import android.animation.Animator
import android.widget.ImageView

class SelectedOnStartAnimatorListener(private val imageView: ImageView) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        imageView.isSelected = true
    }

    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
}
