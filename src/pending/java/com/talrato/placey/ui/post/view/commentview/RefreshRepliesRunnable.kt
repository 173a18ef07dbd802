/*
 * Calls onScrollIdle on the owner's comment view when run.
 */
package com.talrato.placey.ui.post.view.commentview

class RefreshRepliesRunnable(private val action: RefreshRepliesAction) : Runnable {

    override fun run() {
        action.owner.commentView.onScrollIdle()
    }
}
