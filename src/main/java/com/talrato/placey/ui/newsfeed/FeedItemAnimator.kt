/*
 * Customizes the feed list's animations by reusing the default move animation for disappear and
 * add: removed rows slide up behind their neighbours, comment rows slide down into place, loading
 * wave rows collapse without animating, and changes keep both views opaque.
 */
package com.talrato.placey.ui.newsfeed

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.ui.newsfeed.vh.FeedCommentViewHolder
import com.talrato.placey.widget.AppRecyclerView

class FeedItemAnimator : DefaultItemAnimator() {
    override fun animateDisappearance(
        vh: RecyclerView.ViewHolder,
        preLayoutInfo: RecyclerView.ItemAnimator.ItemHolderInfo,
        postLayoutInfo: RecyclerView.ItemAnimator.ItemHolderInfo?
    ): Boolean {
        // Negative translationZ draws the leaving row beneath the others. It is laid out one
        // height higher and animated from its old top; with top 300 and height 100 it slides from
        // 300 to 200.
        vh.itemView.translationZ = -1f
        val x = preLayoutInfo.left
        var y = preLayoutInfo.top
        y -= vh.itemView.height
        vh.itemView.layout(x, y, x + vh.itemView.width, y + vh.itemView.height)

        return super.animateMove(vh, x, preLayoutInfo.top, x, y.toInt())
    }

    override fun animateMove(holder: RecyclerView.ViewHolder, left: Int, top: Int, right: Int, bottom: Int): Boolean {
        // Loading wave holders collapse to zero size: their move is reported finished at once, and
        // false reports that no animation is pending.
        if (holder is AppRecyclerView.LoadingWaveAdapter.WaveViewHolder) {
            holder.itemView.layoutParams.width = 0
            holder.itemView.layoutParams.height = 0
            dispatchMoveFinished(holder)
            return false
        }

        return super.animateMove(holder, left, top, right, bottom)
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        if (holder is FeedCommentViewHolder) {
            holder.itemView.translationZ = -1f
            // Comment rows start one height above their position and move down onto it.
            return super.animateMove(holder, holder.itemView.x.toInt(), holder.itemView.y.toInt() - holder.itemView.height, holder.itemView.x.toInt(), holder.itemView.y.toInt())
        }
        // Other rows pass equal start and end points, so nothing moves.
        return super.animateMove(holder, holder.itemView.x.toInt(), holder.itemView.y.toInt(), holder.itemView.x.toInt(), holder.itemView.y.toInt())
    }

    override fun animateChange(oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder, fromLeft: Int, fromTop: Int, toLeft: Int, toTop: Int): Boolean {
        val result = super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop)
        // Alpha is reset after the superclass call so neither view starts faded.
        oldHolder.itemView.alpha = 1f
        newHolder.itemView.alpha = 1f
        return result
    }
}
