/*
 * Runs 500ms after GlobalLayoutWaiter sees the list shrink, and allows the comment view to hide
 * the keyboard again.
 */
package com.talrato.placey.ui.post.view.commentview

class DelayedLayoutRunnable internal constructor(private val waiter: GlobalLayoutWaiter) :
    Runnable {

    override fun run() {
        val commentView: NewCommentView = waiter.action.listener.commentView
        commentView.allowHideKeyboard = true
    }
}
