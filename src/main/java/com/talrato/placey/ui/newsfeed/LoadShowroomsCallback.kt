package com.talrato.placey.ui.newsfeed

import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.ui.profile.showroom.ShowroomPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig

// Response handling of LoadShowroomsAction.loadShowroomsForPost. Opens the current
// user's showroom page with the loaded showrooms.
internal class LoadShowroomsCallback(
    private val action: LoadShowroomsAction
) : ApiCallback<List<ShowroomInfo>>() {
    private val post = action.page.mCurrentPost

    override fun onCompleted(source: List<ShowroomInfo>) {
        val page = action.page
        // currentPost is read when this callback is created with the request, so it matches
        // the loaded post.
        page.runWhenAdded {
            // source may be empty; it is passed on unchanged.
            ShowroomPage.showWithPost(
                page,
                "Post_UnfeatureFrom",
                4099,
                UserConfig.getUser(),
                source,
                post,
                false
            )
        }
    }
}
