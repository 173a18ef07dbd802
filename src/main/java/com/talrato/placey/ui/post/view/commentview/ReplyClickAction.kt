/*
 * Wraps a view so that calling this object as a function runs that view's click handling.
 */
package com.talrato.placey.ui.post.view.commentview

import android.view.View

class ReplyClickAction(private val view: View) : () -> Unit {
    fun performClick() { view.performClick() }
    override fun invoke() { performClick() }
}
