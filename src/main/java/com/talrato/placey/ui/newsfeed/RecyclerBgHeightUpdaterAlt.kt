package com.talrato.placey.ui.newsfeed

import android.animation.ValueAnimator
import android.widget.ImageView
import com.talrato.placey.R

class RecyclerBgHeightUpdaterAlt(
    private val helper: DmListItemAnimator,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        (helper.feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).apply {
            // The animator must produce Int values or this cast throws. requestLayout is needed
            // because changing layoutParams alone does not remeasure.
            layoutParams.height = animation.animatedValue as Int
        }.requestLayout()
    }
}
