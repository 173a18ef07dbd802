package com.talrato.placey.ui.post.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewStub
import android.widget.FrameLayout
import com.talrato.placey.R
import com.talrato.placey.widget.styled.NotificationBoard

/**
 * Frame layout that hides the repost tip board whenever a touch passes through it.
 */
class MyFrameLayout : FrameLayout {

    constructor(context: Context, set: AttributeSet?) : super(context, set)
    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr)

    /**
     * Every intercepted event, not only the first down, tries to hide the board, so a touch
     * anywhere in this layout dismisses the tip.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // the board lives in the root view; inflate it from the stub if it is not there yet
        (rootView.findViewById<NotificationBoard>(R.id.repostTipLayout) ?: findViewById<ViewStub>(R.id.repostTipLayoutStub).inflate() as? NotificationBoard)?.hide()
        // The parent's result is returned unchanged, so hiding the board never consumes or
        // redirects the touch.
        return super.onInterceptTouchEvent(ev)
    }
}
