/*
 * Function object that, when invoked, passes the held view to DisplayUtils.hideKeyboard.
 */
package com.talrato.placey.ui.post.view

import android.view.View
import com.talrato.placey.util.DisplayUtils

class HideViewAction(private val v: View) : () -> Unit {
    override fun invoke() = hideView()
    fun hideView() = DisplayUtils.hideKeyboard(v)
}
