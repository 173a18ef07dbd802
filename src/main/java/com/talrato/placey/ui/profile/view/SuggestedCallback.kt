/*
 * Barrier listener for another user's profile query; it posts ApplySuggestedLayoutAction through
 * the profile view.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.function.Callback

internal class SuggestedCallback(val query: ProfileQueryCallback) : Callback {

    override fun call() {
        query.profileView.postActionWhenAttached(ApplySuggestedLayoutAction(this))
    }
}
