/*
 * Callback that posts ApplyPromptsLayoutAction for its view through postActionWhenAttached.
 */
package com.talrato.placey.ui.profile.view

import com.talrato.app.function.Callback

internal class PromptsCallback(val profileView: ProfileView) : Callback {

    override fun call() {
        profileView.postActionWhenAttached(ApplyPromptsLayoutAction(this))
    }
}
