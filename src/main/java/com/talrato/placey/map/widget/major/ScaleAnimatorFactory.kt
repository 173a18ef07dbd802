/*
 * Builds unstarted float ValueAnimators from start to end, with the shared update listener on
 * every frame. Each one gets a ScaleAnimatorListener, which calls animationUpdate when the
 * animation ends and then resizes the video view's pin.
 */
package com.talrato.placey.map.widget.major

import android.animation.Animator
import android.animation.ValueAnimator
import android.widget.ImageView

internal class ScaleAnimatorFactory(internal val imageView: ImageView, private val animatorUpdateListener: ValueAnimator.AnimatorUpdateListener, internal val animationUpdate: (Animator) -> Any?, internal val videoView: MajorVideoView, private val testSpeed: Float) : (Float, Float, Long) -> ValueAnimator {
        override fun invoke(start: Float, end: Float, duration: Long): ValueAnimator = createScaleAnimator(start, end, duration)

        fun createScaleAnimator(start: Float, end: Float, duration: Long): ValueAnimator {
            val scaleAnimator = ValueAnimator.ofFloat(start, end)
            // Duration is in milliseconds, as ValueAnimator takes it.
            scaleAnimator.duration = duration
            scaleAnimator.addUpdateListener(animatorUpdateListener)
            // The listener reads imageView, videoView and animationUpdate back from this factory.
            scaleAnimator.addListener(ScaleAnimatorListener(this))
            return scaleAnimator
        }
    }
