/*
 * Function object that turns on one videos item view's preview when invoked.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.ui.profile.vh.sub.VideosItemView

internal class ShowPreviewAction(private val currentItemView: VideosItemView) : () -> Unit {
    override fun invoke() {
        currentItemView.showPreview(true)
    }
}
