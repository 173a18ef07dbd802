/*
 * Barrier listener for the own-profile query; it posts ApplyBizProfileLayoutAction through the
 * profile view.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.function.Callback

internal class BizProfileCallback(val query: ProfileQueryCallback) : Callback {

    override fun call() {
        query.profileView.postActionWhenAttached(ApplyBizProfileLayoutAction(this))
    }
}
