/*
 * Hands every touch event to its GestureHelper and reports that helper's consumed result; null
 * events throw.
 */
package com.talrato.placey.ui.post

import android.view.MotionEvent
import android.view.View
import com.talrato.placey.ui.post.utils.GestureHelper

internal class PostPageTouchListenerAlt(private val gestureHelper: GestureHelper) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return gestureHelper.onTouchEvent(event!!)
    }
}
