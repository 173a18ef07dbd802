package com.talrato.placey.ui.profile

import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.sdk.ApiCallback

class ProfileQueryCallback(val page: ProfilePageNew) : ApiCallback<UserProfile>() {

    override fun onCompleted(result: UserProfile) {
        // A loaded business result on a page whose user is not business marks the next load as a
        // first load.
        if (result.user.isBiz && !page.user.isBiz) {
            page.isFirstLoad = true
        }

        if (page.user.isMe) {
            // Refreshes once every pending request has finished
            val observer = CompletionBarrier(if (!page.user.isBiz) 2 else 3)
            observer.addObserver(MeRefreshObserver(this))
            if (page.user.isBiz) {
                page.notifyPublishUpdate(observer)
                page.handleUserUpdate(observer)
            } else {
                page.runOfficialPromptCheck(observer)
            }
            ServiceRegistry.get(page.context).profileApi.fetchEvents(EventsLoadedCallback(observer))
        } else {
            // Same rule: 2 for non-business (retry + prepare), 3 for business (adds
            // notifyPublishUpdate).
            val observer = CompletionBarrier(if (!page.user.isBiz) 2 else 3)
            observer.addObserver(OtherRefreshObserver(this))
            if (page.user.isBiz) {
                page.notifyPublishUpdate(observer)
            }
            page.handlePublishRetry(observer)
            page.handlePublishPrepare(observer)
        }
    }
}
