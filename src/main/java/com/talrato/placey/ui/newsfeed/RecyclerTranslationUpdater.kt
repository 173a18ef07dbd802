/*
 * Sets the main feed recycler view's y from a Float animator on each frame and keeps the DM mask
 * exactly spacing2x above it, reading the recycler's y back only after it is set.
 */
package com.talrato.placey.ui.newsfeed

import android.animation.ValueAnimator
import android.view.View
import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView

class RecyclerTranslationUpdater(
    private val helper: DmListItemAnimator,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        (helper.feedPage.findViewCached(R.id.recyclerView) as AppRecyclerView).apply {
            y = animation.animatedValue as Float
        }

        (helper.feedPage.findViewCached(R.id.recyclerViewDmMask) as View).apply {
            y = (helper.feedPage.findViewCached(R.id.recyclerView) as AppRecyclerView).y -
                helper.feedPage.spacing2x
        }
    }
}
