/*
 * Wraps a click listener and passes each click on to it unchanged.
 */
package com.talrato.placey.component

import android.view.View

internal class ClickForwarder(private val listener: View.OnClickListener) : View.OnClickListener {

    override fun onClick(view: View) {
        listener.onClick(view)
    }
}
