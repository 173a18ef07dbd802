/*
 * Touch listener for the inner text field. While the field has focus, it asks the parent not to
 * intercept touches, except that a scroll action hands interception back and is consumed.
 */
package com.talrato.placey.component

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

internal class TouchInterceptor(private val editText: AppCompatEditText) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (editText.hasFocus()) {
            // Keep the parent from stealing touches while the field is focused
            view.parent.requestDisallowInterceptTouchEvent(true)
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_SCROLL -> {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                    return true
                }
            }
        }
        // Returning false lets the field handle the touch itself, e.g. placing the cursor.
        return false
    }
}
