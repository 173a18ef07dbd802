/*
 * Callback that asks the page to initiate the wardrobe through runWhenAdded.
 */
package com.talrato.placey.ui.avatar

import com.talrato.app.function.Callback
private class ObserverAction(private val page: AvatarWardrobePage) : Callback {
    override fun call() {
        page.runWhenAdded {
            page.initiateWardrobe()
        }
    }
}
