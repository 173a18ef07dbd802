/*
 * Replaces the page's suggested-user stories with the response's non-null entries and sets them up
 * once the page is added.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.log.Logger
import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.model.story.UserStory
import com.talrato.sdk.ApiCallback

/**
 * The callback for loading suggested users.
 */
internal class SuggestUsersCallback(
    private val profilePage: ProfilePageNew,
    private val callback: CompletionBarrier?
) : ApiCallback<List<UserStory?>>() {
    override fun onCompleted(source: List<UserStory?>) {
        Logger.log(ProfilePageNew.TAG, "querySuggestUsers: " + source.size)
        profilePage.stories.clear()
        profilePage.stories.addAll(source.filterNotNull())
        profilePage.runWhenAdded { profilePage.setupSuggestUsers() }
        // With a barrier, display is left to its owner; otherwise the raw list decides, so a list
        // holding only nulls still shows the section.
        if (callback != null) {
            callback.countDown()
        } else if (source.isNotEmpty()) {
            profilePage.runWhenAdded { profilePage.setSuggestedUsersDisplay(true) }
        }
    }
}
