package com.talrato.placey.ui.newsfeed

import com.talrato.sdk.api.ShowroomApi

// Context menu action of NewNewsFeedPage. Loads the showrooms of the current post
// and then opens the showroom page with them.
internal class LoadShowroomsAction(val page: NewNewsFeedPage) : () -> Unit {
    override fun invoke() {
        loadShowroomsForPost()
    }

    private fun loadShowroomsForPost() {
        // Throws NullPointerException if currentPost is null, and no request is sent then.
        val post = page.mCurrentPost!!

        ShowroomApi.getPostShowrooms(post.id)
            .then(LoadShowroomsCallback(this))
    }
}
