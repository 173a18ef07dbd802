/*
 * Applies the official-account status from an announcement status list to the profile adapter,
 * then decides whether to add the prompts item and whether to show the large upgrade card. The
 * optional CompletionBarrier is counted down directly on both success and error, before any UI
 * work is posted. This means its release does not depend on the view attaching. The adapter
 * updates run through postActionWhenAttached.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.MainActivity
import com.talrato.placey.model.user.AnnouncementStatus
import com.talrato.placey.ui.profile.adapter.ProfileAdapter.ItemId
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException

class OfficialPromptStatusCallback internal constructor(private val profileView: ProfileView, private val callback: CompletionBarrier?, private val needPrompt: Boolean) : ApiCallback<List<AnnouncementStatus>>() {
    // A failed request still lets the work waiting on the barrier go on.
    override fun onError(e: ResponseException) {
        callback?.countDown()
    }

    override fun onCompleted(source: List<AnnouncementStatus>) {
        if (callback != null)
            callback.countDown()
        profileView.postActionWhenAttached {
            if (source.isEmpty())
                profileView.mAdapter.isOfficial = false
            else
                profileView.mAdapter.isOfficial = "1" == source.get(0).status

            // Once uid and password are both modified, prompts are only shown for official accounts
            if (!profileView.profile.privateInfo.uidModified || !profileView.profile.privateInfo.passwordModified || !needPrompt) {
                profileView.mAdapter.updatePrompts()
                profileView.addAndSortItem(ItemId.PROMPTS)
            }
            else if (profileView.profile.privateInfo.uidModified && profileView.profile.privateInfo.passwordModified && needPrompt && profileView.mAdapter.isOfficial) {
                profileView.mAdapter.updatePrompts()
                profileView.addAndSortItem(ItemId.PROMPTS)
            }

            // specialTrigger is set and promptCount reset to 0 before the card is triggered.
            if (profileView.profile.privateInfo.uidModified && profileView.profile.privateInfo.passwordModified && needPrompt && MainActivity.showUpgradeCard) {
                profileView.specialTrigger = true
                profileView.prefs.promptCount = 0
                profileView.triggerBigUpgradeCard()
            }
        }
    }
}
