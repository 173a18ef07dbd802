/*
 * Replaces profileView.suggestedUsers with the result and logs its size. It then counts down the
 * barrier or, when there is none, posts MarkSuggestedHeaderAction.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.model.story.UserStory
import com.talrato.sdk.ApiCallback

class SuggestUsersCallback internal constructor(val profileView: ProfileView, private val callback: CompletionBarrier?) : ApiCallback<List<UserStory>>() {

    override fun onCompleted(list: List<UserStory>) {
        Logger.d(ProfileView.TAG, "querySuggestUsers: " + list.size)
        profileView.suggestedUsers.clear()
        profileView.suggestedUsers.addAll(list)
        if (null != callback) {
            callback.countDown()
        } else if (!list.isEmpty()) {
            profileView.postActionWhenAttached(MarkSuggestedHeaderAction(this))
        }
    }
}
