/*
 * Fades the DM recycler view, its background and the arrow image together from one Float animator,
 * scaling the background's corner radius with the same value.
 */
package com.talrato.placey.ui.newsfeed

import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView

class RecyclerFadeUpdater(
    private val helper: DmListItemAnimator,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // One value drives both opacity and corner scale; e.g. 0.5 gives half opacity and half the
        // large corner radius. The background must be a GradientDrawable, or the cast below fails.
        val alpha = animation.animatedValue as Float
        (helper.feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).apply {
            this.alpha = alpha
        }
        (helper.feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).apply {
            this.alpha = alpha
        }
        (helper.feedPage.findViewCached(R.id.recyclerViewDmBgArrowImg) as ImageView).apply {
            this.alpha = alpha
        }

        ((helper.feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).background as GradientDrawable).cornerRadius =
            alpha * helper.feedPage.resources.getDimension(R.dimen.round_corner_radius_large)
    }
}
