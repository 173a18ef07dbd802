/*
 * Stores fetched verification info on the profile view and saves its account-detail and profile
 * completeness flags to prefs. When a CompletionBarrier is given, it is only counted down and the
 * prompts item is left untouched. Without a barrier, the prompts item is rebuilt or removed here
 * depending on needVerify().
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.ui.profile.adapter.ProfileAdapter.ItemId
import com.talrato.sdk.ApiCallback

class VerificationInfoCallback internal constructor(private val profileView: ProfileView, private val callback: CompletionBarrier?) : ApiCallback<VerificationInfo>() {
    override fun onCompleted(source: VerificationInfo) {
        profileView.verificationInfo = source
        profileView.prefs.isAccountDetailComplete = profileView.verificationInfo.accountDetailCard.isAccountDetailComplete()
        profileView.prefs.isProfileComplete = profileView.verificationInfo.profileCard.isProfileComplete()
        if (callback != null)
            callback.countDown()
        else
            if (profileView.verificationInfo.needVerify()) {
                profileView.postActionWhenAttached {
                    // Removing before re-adding keeps a single prompts item in the list.
                    if (profileView.mAdapter.containsItem(ItemId.PROMPTS))
                        profileView.mAdapter.removeItem(ItemId.PROMPTS)
                    profileView.mAdapter.updatePrompts()
                    profileView.addAndSortItem(ItemId.PROMPTS)
                }
            } else
                profileView.mAdapter.removeItem(ItemId.PROMPTS)
    }
}
