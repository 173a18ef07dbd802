/*
 * Moves the feed list to each animated Float value and keeps recyclerViewDmMask spacing2x above
 * it, matching the offset onParentScrolled applies.
 */
package com.talrato.placey.ui.newsfeed

import android.animation.ValueAnimator
import android.view.View

import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView

class RecyclerOffsetListener(private val owner: DmListItemAnimator) : ValueAnimator.AnimatorUpdateListener {
  override fun onAnimationUpdate(animation: ValueAnimator) {
    // animatedValue is cast to Float, so the animator must produce float values.
    owner.feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).y = animation.animatedValue as Float
    owner.feedPage.requireView().findViewById<View>(R.id.recyclerViewDmMask).y =
      owner.feedPage.requireView().findViewById<AppRecyclerView>(R.id.recyclerView).y - owner.feedPage.spacing2x
  }
}
