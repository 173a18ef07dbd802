package com.talrato.placey.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class OrientationAwareRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * True for any state other than SCROLL_STATE_IDLE; read on the next ACTION_DOWN.
     */
    private var scrolling: Boolean = false
    private var downX: Float = 0f
    private var downY: Float = 0f

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recycler: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recycler, newState)
                scrolling = newState != SCROLL_STATE_IDLE
            }
        })
    }

    override fun onInterceptTouchEvent(evt: MotionEvent): Boolean {
        val mgr = layoutManager ?: return super.onInterceptTouchEvent(evt)

        var accept = true
        when (evt.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch-down during scrolling is passed on as an up event
                val e = if (scrolling) MotionEvent.obtain(evt).apply { action = MotionEvent.ACTION_UP } else evt
                downX = e.x
                downY = e.y
                return super.onInterceptTouchEvent(e)
            }

            // Direction comes from the distance to the last down point. For example, a move of 5
            // px across and 12 px down counts as vertical and asks mgr.canScrollVertically(); otherwise mgr.canScrollHorizontally()
            // decides.
            MotionEvent.ACTION_MOVE -> {
                val dx: Float = Math.abs(evt.x - downX)
                val dy: Float = Math.abs(evt.y - downY)
                accept = if (dy > dx) mgr.canScrollVertically() else mgr.canScrollHorizontally()
            }
        }
        // When accept is false the gesture is left to the children or the parent instead of this
        // list.
        return if (accept) super.onInterceptTouchEvent(evt) else false
    }
}
