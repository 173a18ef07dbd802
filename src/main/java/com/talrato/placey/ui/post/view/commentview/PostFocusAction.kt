/*
 * Deferred focus step handed to the login check. When invoked, it posts DelayedFocusRunnable so
 * that the input opens 50ms later.
 */
package com.talrato.placey.ui.post.view.commentview

class PostFocusAction(private val listener: FocusChangeListener, val doFocus: OpenInputAction) : Function0<Unit> {

    fun postFocusAction() {
        val commentView: NewCommentView = listener.commentView
        commentView.postDelayed(DelayedFocusRunnable(this), 50)
    }

    override fun invoke() {
        postFocusAction()
    }
}
