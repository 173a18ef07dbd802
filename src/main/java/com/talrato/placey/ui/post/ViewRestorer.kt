/*
 * Re-enables clicks on the held view when this Runnable runs.
 */
package com.talrato.placey.ui.post

import android.view.View

internal class ViewRestorer(private val view: View?) : Runnable {
    override fun run() {
        view!!.isClickable = true
    }
}
