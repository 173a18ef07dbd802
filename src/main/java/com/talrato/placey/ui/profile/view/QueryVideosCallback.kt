package com.talrato.placey.ui.profile.view

import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.profile.adapter.ProfileAdapter
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

/**
 * Takes in one page of the shown user's posts (ProfileView.queryVideos): a cleared query replaces
 * the list, a next page is appended; the videos card is then shown and its videos redrawn.
 */
class QueryVideosCallback internal constructor(val profileView: ProfileView, private val clear: Boolean) : ApiCallback<List<Post>>() {

    override fun onCompleted(result: List<Post>) {
        profileView.mIsVideosQuerying = false
        profileView.mVideosQueried = true
        if (clear) profileView.posts.clear()
        profileView.posts.addAll(result)
        profileView.postActionWhenAttached {
            profileView.addAndSortItem(ProfileAdapter.ItemId.VIDEOS_COLLECTIONS)
            profileView.mAdapter.notifyAllVideosChanged()
        }
    }

    override fun onError(e: ResponseException) {
        profileView.mIsVideosQuerying = false
        super.onError(e)
    }
}
