/*
 * Resets the videos tab: it drops loaded posts, shows the videos item, redraws it, then hides the
 * sort layout in a posted action.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.widget.LinearLayout
import com.talrato.placey.R

internal class QueryVideosAction(private val profilePage: ProfilePageNew) : () -> Unit {
    override fun invoke() {
        profilePage.posts.clear()
        profilePage.showVideosItem()
        profilePage.invalidateAllVideos()
        profilePage.postAction {
            profilePage.requireView().findViewById<LinearLayout>(R.id.sortLayout)
                .setVisibility(View.GONE)
        }
    }
}
