/*
 * Hands every touch on the attached view to GestureHelper, whose return value decides whether the
 * event is consumed.
 */
package com.talrato.placey.ui.post

import android.view.MotionEvent
import android.view.View
import com.talrato.placey.ui.post.utils.GestureHelper

/**
 * Forwards touch events to the gesture helper.
 */
internal class ContentTouchListener(private val gestureHelper: GestureHelper) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return gestureHelper.onTouchEvent(event)
    }
}
