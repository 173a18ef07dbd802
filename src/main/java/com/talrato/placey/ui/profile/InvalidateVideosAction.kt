/*
 * A function object that asks the given videos item view to invalidate its videos. Invoking it and
 * calling invalidate do the same thing.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.ui.profile.vh.sub.VideosItemView

internal class InvalidateVideosAction(private val currentVideosItemView: VideosItemView) : () -> Unit {
    override fun invoke() {
        invalidate()
    }

    fun invalidate() {
        currentVideosItemView.invalidateVideos()
    }
}
