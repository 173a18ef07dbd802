/*
 * Replays a click on the wrapped text view when invoked, as the deferred action of a login check.
 */
package com.talrato.placey.ui.post.view.commentview

import android.widget.TextView

class ClickAfterLoginAction(private val view: TextView) : Function0<Unit> {

    fun clickAfterLogin() {
        view.performClick()
    }

    override fun invoke() {
        clickAfterLogin()
    }
}
