/*
 * Click listener with an empty onClick, used to make a button ignore taps.
 */
package com.talrato.placey.widget.notif

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
