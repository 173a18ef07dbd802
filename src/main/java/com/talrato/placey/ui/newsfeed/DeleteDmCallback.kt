/*
 * When a DM conversation delete call answers, hides the loading indicator and, once the page is
 * added, clears its pending dmLock messages, refreshes the DM dot and removes the conversation
 * from the list.
 */
package com.talrato.placey.ui.newsfeed

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.callback.BooleanCallback

class DeleteDmCallback(
    private val page: NewNewsFeedPage,
    private val conversation: Conversation
) : BooleanCallback() {
    override fun onSuccess(success: Boolean) {
        LoadingIndicator.hide()
        page.runWhenAdded {
            page.removeCallbacksAndMessages(page.dmLock)
            page.refreshDmDot()
            page.conversationAdapter.removeItem(conversation)
            val activity = page.requireView().findViewById<View>(R.id.recyclerViewDmMask)
            activity.requestLayout()
        }
    }
}
