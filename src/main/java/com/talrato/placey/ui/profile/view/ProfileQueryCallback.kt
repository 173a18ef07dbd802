/*
 * Handles the fetched profile by starting follow-up queries that share one CompletionBarrier. The
 * barrier's listener applies the layout: BizProfileCallback for the own profile, SuggestedCallback
 * otherwise.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.sdk.ApiCallback

class ProfileQueryCallback internal constructor(val profileView: ProfileView) : ApiCallback<UserProfile>() {

    override fun onCompleted(result: UserProfile) {
        // Flags the prompt card when the fetched profile is business but the view's current user
        // is not.
        if (result.user.isBiz && !profileView.user.isBiz) {
            profileView.firstTimeShowPromptCard = true
        }

        if (profileView.user.isMe) {
            // one count per pending query below
            val observer = CompletionBarrier(if (profileView.user.isBiz) 3 else 2)
            observer.addListener(BizProfileCallback(this))

            // Own business profile: places, verification and events give 3 counts. Otherwise
            // prompt status and events give 2.
            if (profileView.user.isBiz) {
                profileView.queryClaimedPlaces(observer)
                profileView.getVerificationInfo(observer)
            } else {
                profileView.getOfficialPromptStatus(observer)
            }

            ServiceRegistry.getInstance(profileView.context)
                    .eventManager.loadEvents(NotifyEventsLoadedAction(observer))
        } else {
            // Another business user: places, following and suggestions give 3 counts. Otherwise
            // following and suggestions give 2.
            val observer = CompletionBarrier(if (profileView.user.isBiz) 3 else 2)
            observer.addListener(SuggestedCallback(this))

            if (profileView.user.isBiz) {
                profileView.queryClaimedPlaces(observer)
            }

            profileView.queryFollowingUsers(observer)
            profileView.querySuggestUsers(observer)
        }
    }
}
