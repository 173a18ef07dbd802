/*
 * Wraps an image click listener and passes each click on unchanged.
 */
package com.talrato.placey.component

import android.view.View

internal class ImageClickForwarder(private val listener: View.OnClickListener) : View.OnClickListener {

    override fun onClick(view: View) {
        listener.onClick(view)
    }
}
