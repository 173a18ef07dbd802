/*
 * Builds float ValueAnimators that run from start to end over the given duration. Each frame goes
 * to one shared update listener, and when the animation ends the animator is passed to
 * animationUpdate. The animator is returned unstarted, so the caller must start it.
 */
package com.talrato.placey.map.widget.major

import android.animation.Animator
import android.animation.ValueAnimator

internal class ScaleAnimatorCreator(private val animatorUpdateListener: ValueAnimator.AnimatorUpdateListener, private val animationUpdate: (Animator) -> Any?) : (Float, Float, Long, Boolean) -> ValueAnimator {
        override fun invoke(start: Float, end: Float, duration: Long, isScaleIn: Boolean): ValueAnimator = createScaleAnimator(start, end, duration, isScaleIn)

        fun createScaleAnimator(start: Float, end: Float, duration: Long, isScaleIn: Boolean = false): ValueAnimator {
            val scaleAnimator = ValueAnimator.ofFloat(start, end)
            scaleAnimator.duration = duration
            scaleAnimator.addUpdateListener(animatorUpdateListener)
            scaleAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                // Cancel is ignored here, but a cancelled ValueAnimator still reports
                // onAnimationEnd, so animationUpdate also runs after a cancel.
                override fun onAnimationEnd(animation: Animator) { animationUpdate(animation) }
            })
            return scaleAnimator
        }
    }
