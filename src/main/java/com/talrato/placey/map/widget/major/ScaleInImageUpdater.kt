/*
 * On each frame, sizes the image view to the video view's thumbnail size times the animated value
 * and trims both sides by up to 4 dp. It then passes the same params to the thumbnail view and
 * requests layout.
 */
package com.talrato.placey.map.widget.major

import android.animation.Animator
import android.animation.ValueAnimator
import android.widget.ImageView
import com.talrato.placey.util.DisplayUtils

internal class ScaleInImageUpdater(private val imageView: ImageView, private val videoView: MajorVideoView, private val testSpeed: Float) : (Animator) -> Unit {
        override fun invoke(animation: Animator) = updateImageSize(animation)

        fun updateImageSize(animation: Animator) {
            val value = (animation as ValueAnimator).animatedValue as Float
            imageView.layoutParams.width = (videoView.thumbnailWidth * value).toInt()
            imageView.layoutParams.height = (videoView.thumbnailHeight * value).toInt()
            // The padding follows the value up to 1: at 0.5 it is half of 4 dp, and above 1 it
            // stays at the full 4 dp.
            val padding = (DisplayUtils.dpToPx(4) * Math.min(value, 1.0f)).toInt()
            imageView.layoutParams.width -= padding
            imageView.layoutParams.height -= padding
            val thumbnailView = videoView.thumbnailView!!
            // The thumbnail shares imageView's params, so it gets the same padded size.
            thumbnailView.layoutParams = imageView.layoutParams

            imageView.requestLayout()
        }
    }
