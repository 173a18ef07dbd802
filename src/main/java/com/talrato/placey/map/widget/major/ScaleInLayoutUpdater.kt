package com.talrato.placey.map.widget.major

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Point
import android.widget.FrameLayout

internal class ScaleInLayoutUpdater(private val layout: FrameLayout, private val videoView: MajorVideoView, private val point: Point, private val testSpeed: Float) : (Animator) -> Unit {
        override fun invoke(animation: Animator) = updateLayoutSize(animation)

        /**
         * Scales the layout from the thumbnail size by the animated factor, e.g. 100x80 at 1.2
         * gives 120x96.
         */
        fun updateLayoutSize(animation: Animator) {
            val animatedValue = (animation as ValueAnimator).animatedValue as Float
            layout.layoutParams.width = (videoView.thumbnailWidth * animatedValue).toInt()
            layout.layoutParams.height = (videoView.thumbnailHeight * animatedValue).toInt()

            val thumbnailLayout = videoView.thumbnailLayout!!
            // Shares layout's params object, so both views take the same size.
            thumbnailLayout.layoutParams = layout.layoutParams
            // keep the view centered on the point while it scales
            val x = point.x - Math.min(videoView.width, layout.layoutParams.width) / 2
            // y is relative to layout's current y, and the smaller of current and target heights
            // is centered.
            var y = point.y - layout.y.toInt() - Math.min(layout.height, layout.layoutParams.height) / 2
            videoView.x = x.toFloat()
            videoView.y = y.toFloat()
            videoView.requestLayout()
        }
    }
