/*
 * Runs when a factory-built scale animation ends. It first passes the animator to animationUpdate,
 * then resizes the video view's pin in proportion to the thumbnail, using the tablet or phone
 * click and rest dimensions. Finally it centers the pin vertically in the thumbnail layout.
 * pinView, thumbnailView and thumbnailLayout must be non-null, or the !! throws.
 */
package com.talrato.placey.map.widget.major

import android.animation.Animator
import android.view.ViewGroup
import com.talrato.placey.R
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.util.DisplayUtils

class ScaleAnimatorListener internal constructor(private val factory: ScaleAnimatorFactory) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            factory.animationUpdate(animation)
            val pinView = factory.videoView.pinView!!
            val layoutParams = pinView.layoutParams
            val start: Float
            val end: Float
            if (DisplayUtils.isTablet()) {
                start = factory.imageView.resources.getDimension(R.dimen.poi_size_ani_click_large)
                end = factory.imageView.resources.getDimension(R.dimen.poi_size_large)
            } else {
                start = factory.imageView.resources.getDimension(R.dimen.poi_size_ani_click_small)
                end = factory.imageView.resources.getDimension(R.dimen.poi_size_small)
            }
            // For example, a click size of 60px over a rest size of 50px gives 1.2, so a
            // 100px-wide thumbnail yields a pin of 120px minus one dp.
            val scale = start / end
            layoutParams.width = (((factory.videoView.thumbnailView!!.layoutParams.width) * scale).toInt()) - DisplayUtils.dpToPx(1)
            layoutParams.height = (((factory.videoView.thumbnailView!!.layoutParams.height) * scale).toInt()) - DisplayUtils.dpToPx(1)

            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = (factory.videoView.thumbnailLayout!!.layoutParams.height - layoutParams.height) / 2
            pinView.layoutParams = layoutParams
        }
    }
