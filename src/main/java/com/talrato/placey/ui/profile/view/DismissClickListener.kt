/*
 * A dialog button listener that only dismisses its dialog; it holds no state, so the companion's
 * single shared instance can serve any dialog.
 */
package com.talrato.placey.ui.profile.view

import android.content.DialogInterface

internal class DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    companion object {
        val DISMISS_LISTENER = DismissClickListener()
    }
}
