/*
 * Runs the focus action's openInput when the delayed post fires.
 */
package com.talrato.placey.ui.post.view.commentview

class DelayedFocusRunnable(private val action: PostFocusAction) : Runnable {

    override fun run() {
        action.doFocus.openInput()
    }
}
