/*
 * After a profile query succeeds, starts the page's follow-up requests and joins them with a
 * CompletionBarrier. Its listener is MeRefreshObserver for the user's own profile and
 * OtherRefreshObserver for any other profile. In every branch the barrier is passed to exactly as
 * many requests as its count.
 */
package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.sdk.ApiCallback

class ProfileQueryCallback(val page: ProfilePageNew) : ApiCallback<UserProfile>() {

    override fun onCompleted(result: UserProfile) {
        // A change from a non-business to a business account marks the next load as a first load.
        if (result.user.isBiz && !page.user.isBiz) {
            page.firstLoad = true
        }

        if (page.user.isMe) {
            // Refreshes once every pending request has finished
            val observer = CompletionBarrier(if (!page.user.isBiz) 2 else 3)
            observer.addListener(MeRefreshObserver(this))
            if (page.user.isBiz) {
                page.queryClaimedPlaces(observer)
                page.getVerificationInfo(observer)
            } else {
                page.getOfficialPromptStatus(observer)
            }
            ServiceRegistry.getInstance(page.context).eventManager.loadEvents(EventsLoadedCallback(observer))
        } else {
            val observer = CompletionBarrier(if (!page.user.isBiz) 2 else 3)
            observer.addListener(OtherRefreshObserver(this))
            if (page.user.isBiz) {
                page.queryClaimedPlaces(observer)
            }
            page.queryFollowingUsers(observer)
            page.querySuggestUsers(observer)
        }
    }
}
