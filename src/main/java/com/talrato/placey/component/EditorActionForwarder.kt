/*
 * Passes each editor action to the wrapped listener but always reports it unhandled, whatever the
 * listener returns.
 */
package com.talrato.placey.component

import android.view.KeyEvent
import android.widget.TextView

internal class EditorActionForwarder(private val listener: TextView.OnEditorActionListener) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        listener.onEditorAction(view, actionId, event)
        return false
    }
}
