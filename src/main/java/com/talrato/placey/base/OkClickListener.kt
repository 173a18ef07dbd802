/*
 * Handles the positive button of the finish dialog by reporting true to the optional callback and
 * dismissing the dialog.
 */
package com.talrato.placey.base

import android.content.DialogInterface

class OkClickListener(private val callback: ((Boolean) -> Unit)?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        callback?.invoke(true)
        dialog.dismiss()
    }
}
