/*
 * Turns off swiping while the view is disabled: when isEnabled is false, both touch interception
 * and touch handling return false, so ViewPager's paging logic never sees the gesture.
 */
package com.talrato.placey.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwipeControlViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isEnabled) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (isEnabled) super.onTouchEvent(ev) else false
    }
}
