package com.talrato.placey.ui.profile

import com.talrato.placey.model.user.UserProfile

/**
 * Takes a loaded profile into the page, then releases the loader waiting on it.
 */
class ApplyLoadedProfileAction(private val callback: ProfileLoadCallback, private val result: UserProfile) : () -> Unit {
    override fun invoke() {
        callback.page.setUserProfile(result)
        callback.loader.countDown()
    }
}
