/*
 * Animates the feed page when an item is added to the DM list. The main feed list slides down to
 * make room below the DM list, and the DM background grows to dmListHeight, both over the add
 * duration in one AnimatorSet. If the DM list is already visible with more than one child, only
 * these two run. Otherwise the DM block is first hidden, given square corners and placed under the
 * profile bar, then faded in while its arrow animates. The added holder gets the default move
 * animation from one item height above.
 */
package com.talrato.placey.ui.newsfeed

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView

class DmListItemAnimator(internal val feedPage: NewNewsFeedPage) : DefaultItemAnimator() {
    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val dmListView = feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView

        // A single child (the first DM) or a fully transparent list takes the else path, which
        // rebuilds the DM block from scratch instead of only extending it.
        if (dmListView.childCount != 1 && (feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).alpha != 0f) {
            val animatorSet = AnimatorSet()
            // Set before either animation starts; nothing in this class clears it.
            feedPage.isLoadingMore = true
            // Target y is the DM list's top plus dmListHeight, its bottom margin and the feed's
            // top margin; e.g. DM y 200, height 300, margin 16, top margin 24 gives 540.
            val recyclerAnim = ValueAnimator.ofFloat((feedPage.findViewCached(R.id.recyclerView) as AppRecyclerView).y, (feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).y + feedPage.dmListHeight +
                (((feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                feedPage.recyclerTopMargin
            )
            recyclerAnim.duration = addDuration
            recyclerAnim.addUpdateListener(RecyclerTranslationUpdater(this))
            recyclerAnim.addListener(AnimateAddListener(this))
            val builder = animatorSet.play(recyclerAnim)

            // Played with the slide in the same set, so the background reaches dmListHeight as the
            // feed list reaches its target.
            val bgAnim = ValueAnimator.ofInt((feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).height, feedPage.dmListHeight)
            bgAnim.duration = addDuration
            bgAnim.addUpdateListener(RecyclerBgHeightUpdater(this))
            builder.with(bgAnim)
            animatorSet.start()

        }
        else {
            val animatorSet = AnimatorSet()
            feedPage.isLoadingMore = true
            // Target is measured from the profile bar, not the DM list, because the DM list is
            // repositioned below: profile bar bottom, arrow height, dmListHeight, DM bottom margin
            // and feed top margin.
            val recyclerAnim = ValueAnimator.ofFloat((feedPage.findViewCached(R.id.recyclerView) as AppRecyclerView).y, (feedPage.findViewCached(R.id.profileBar) as FrameLayout).y + (feedPage.findViewCached(R.id.profileBar) as FrameLayout).height + (feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).height +
                    feedPage.dmListHeight + (((feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                    feedPage.recyclerTopMargin)
            recyclerAnim.duration = addDuration
            recyclerAnim.addUpdateListener(RecyclerOffsetListener(this))
            recyclerAnim.addListener(AnimateAddListener(this))
            val builder = animatorSet.play(recyclerAnim)

            val bgAnim = ValueAnimator.ofInt((feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).height, feedPage.dmListHeight)
            bgAnim.duration = addDuration
            bgAnim.addUpdateListener(RecyclerBgHeightUpdater(this))
            builder.with(bgAnim)

            (feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).alpha = 0f
            (feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).alpha = 0f
            (feedPage.findViewCached(R.id.recyclerViewDmBgArrowImg) as ImageView).alpha = 0f
            ((feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).background as GradientDrawable).cornerRadius = 0f

            // Runs from 0 to 1 alongside the others; the DM views it accompanies were just set to
            // alpha 0.
            val fadeAnim = ValueAnimator.ofFloat(0f, 1f)
            fadeAnim.duration = addDuration
            fadeAnim.addUpdateListener(RecyclerFadeUpdater(this))
            builder.with(fadeAnim)

            // Before the set starts, the arrow is pinned at the profile bar's bottom, the DM list
            // right below the arrow, and the background at the list's top.
            val arrowAnim = ValueAnimator.ofFloat(0f, (feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).height.toFloat())
            (feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).y = feedPage.profileBarBottomY
            (feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).y = (feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).y + (feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).height
            (feedPage.findViewCached(R.id.recyclerViewDmBg) as ImageView).y = (feedPage.findViewCached(R.id.recyclerViewDm) as AppRecyclerView).y
            arrowAnim.duration = addDuration
            // Read after the arrow was moved to profileBarBottomY, so the updater receives that
            // position as its base.
            val originalY = (feedPage.findViewCached(R.id.recyclerViewDmBgArrow) as FrameLayout).y
            arrowAnim.addUpdateListener(RecyclerArrowOffsetUpdater(originalY, this))
            builder.with(arrowAnim)

            animatorSet.start()
        }
        // The item moves from one height above down to its own y, e.g. y 400 with height 100 goes
        // from 300 to 400; the AnimatorSets above are not tracked by DefaultItemAnimator.
        return super.animateMove(holder, holder.itemView.x.toInt(), holder.itemView.y.toInt() - holder.itemView.height, holder.itemView.x.toInt(), holder.itemView.y.toInt())
    }
}
