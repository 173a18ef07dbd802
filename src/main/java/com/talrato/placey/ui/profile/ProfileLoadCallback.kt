/*
 * Handles the initial profile load. Success posts ApplyLoadedProfileAction with the result.
 * Failure counts down the loader barrier and schedules ShowLoadErrorAction with the exception.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.model.user.UserProfile
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class ProfileLoadCallback(val page: ProfilePageNew, val loader: CompletionBarrier) : ApiCallback<UserProfile>() {
    override fun onCompleted(result: UserProfile) {
        page.postAction(ApplyLoadedProfileAction(this, result))
    }

    override fun onError(e: ResponseException) {
        super.onError(e)
        // Counting down on error lets the barrier treat this request as finished even though it
        // failed.
        loader.countDown()
        page.runWhenAdded(ShowLoadErrorAction(this, e))
    }
}
