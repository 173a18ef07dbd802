/*
 * Callback that posts ApplySuggestedHeaderAction for its view through postActionWhenAttached.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.function.Callback

internal class SuggestedHeaderCallback(val profileView: ProfileView) : Callback {

    override fun call() {
        profileView.postActionWhenAttached(ApplySuggestedHeaderAction(this))
    }
}
