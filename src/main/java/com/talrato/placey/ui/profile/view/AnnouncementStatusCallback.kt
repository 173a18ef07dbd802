/*
 * Handles the result of an announcement status request. On success or failure it hides the loading
 * indicator once the profile view is attached. On a true result it also clears the adapter's
 * official flag and either refreshes or removes the prompts item. Failures also print the stack
 * trace and log an analytics event.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.ui.profile.adapter.ProfileAdapter.ItemId
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class AnnouncementStatusCallback internal constructor(private val profileView: ProfileView) : ApiCallback<Boolean>() {
    override fun onCompleted(source: Boolean) {
        handleAnnouncementStatus(source)
    }

    fun handleAnnouncementStatus(result: Boolean) {
        // All adapter changes and the indicator dismissal wait until the view is attached; a false
        // result only dismisses the indicator.
        profileView.postActionWhenAttached {
            LoadingIndicator.dismiss()
            if (result) {
                val isPromptNeeded = profileView.prefs.isPromptNeeded
                profileView.mAdapter.isOfficial = false
                // Prompts are removed only when uid and password are both modified and a prompt is
                // needed. For example, if uid is modified but password is not,
                // updateOfficialPrompt(isPromptNeeded) runs instead.
                if (!profileView.profile.privateInfo.uidModified || !profileView.profile.privateInfo.passwordModified || !isPromptNeeded) {
                    profileView.mAdapter.updateOfficialPrompt(isPromptNeeded)
                    if (profileView.profile.privateInfo.uidModified && profileView.profile.privateInfo.passwordModified && isPromptNeeded)
                        profileView.mAdapter.removeItem(ItemId.PROMPTS)
                }
                else if (profileView.profile.privateInfo.uidModified && profileView.profile.privateInfo.passwordModified && isPromptNeeded) {
                    profileView.mAdapter.removeItem(ItemId.PROMPTS)
                }
            }
        }

    }

    override fun onError(e: ResponseException) {
        e.printStackTrace()
        Analytics.logEvent("SuggestanEdit_SubmitClick_F")
        profileView.postActionWhenAttached {
            LoadingIndicator.dismiss()
        }
    }
}
