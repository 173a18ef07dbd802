/*
 * Handles the Later link of the set-up dialog: reports true to the optional callback, then
 * dismisses the dialog.
 */
package com.talrato.placey.base

import android.app.Dialog
import android.view.View

class LaterClickListener(private val callback: ((Boolean) -> Unit)?, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        callback?.invoke(true)
        dialog.dismiss()
    }
}
