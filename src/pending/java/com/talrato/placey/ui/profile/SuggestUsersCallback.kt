package com.talrato.placey.ui.profile

import com.talrato.app.base.AppLogger
import com.talrato.app.base.Callback
import com.talrato.placey.model.story.UserStory
import com.talrato.sdk.ApiCallback

/**
 * The callback for loading suggested users.
 */
internal class SuggestUsersCallback(
    private val profilePage: ProfilePageNew,
    private val callback: Callback?
) : ApiCallback<List<UserStory?>>() {
    override fun onCompleted(source: List<UserStory?>) {
        AppLogger.log(ProfilePageNew.TAG, "querySuggestUsers: " + source.size)
        // The list is replaced, not appended, so stories mirror the latest response exactly.
        profilePage.stories.clear()
        profilePage.stories.addAll(source)
        profilePage.runWhenAdded { profilePage.setupSuggestUsers() }
        if (callback != null) {
            callback.onSuccess()
        } else if (source.isNotEmpty()) {
            profilePage.runWhenAdded { profilePage.showSuggestUsers = true }
        }
    }
}
