/*
 * Touch listener that claims every touch so none reaches underlying views.
 */
package com.talrato.placey.ui.publish.view

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent) = true
}
