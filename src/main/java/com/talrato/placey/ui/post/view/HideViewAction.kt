package com.talrato.placey.ui.post.view

import android.view.View
import com.talrato.placey.util.DisplayUtils as KeyboardHelper

/**
 * Lets hiding the keyboard for v be passed wherever a () -> Unit is expected.
 */
class HideViewAction(private val v: View) : () -> Unit {
    override fun invoke() = hideView()
    fun hideView() = KeyboardHelper.hideKeyboard(v)
}
