/*
 * Slides the arrow frame, the DM recycler view and its background as one block while a Float
 * animator runs, adding each animated shift to a fixed offset.
 */
package com.talrato.placey.ui.newsfeed

import android.animation.ValueAnimator
import android.widget.FrameLayout
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView

class RecyclerArrowOffsetUpdater(
    private val offset: Float,
    private val helper: DmListItemAnimator
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val dy = animation.animatedValue as Float
        (helper.feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).apply {
            this.y = offset + dy
        }
        (helper.feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).apply {
            // Sits one arrow height below the arrow; e.g. offset 100, arrow height 24 and dy 10
            // put the arrow at 110 and this view at 134.
            this.y = offset + (helper.feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).height + dy
        }
        (helper.feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).apply {
            this.y = offset + (helper.feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).height + dy
        }
    }
}
