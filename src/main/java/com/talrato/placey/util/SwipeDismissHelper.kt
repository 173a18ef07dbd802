package com.talrato.placey.util

import android.view.MotionEvent
import android.view.View

/** Drag-down-to-dismiss for a panel: the panel follows the finger down and goes when dragged past a threshold. */
object SwipeDismissHelper {

    private var downY = 0f

    /**
     * DOWN remembers where the finger is; MOVE moves [target] down with it; UP/CANCEL calls
     * [onDismiss] when dragged past [threshold] px, else animates [target] back.
     */
    @JvmStatic
    fun handleTouch(target: View, touched: View, event: MotionEvent, threshold: Int, onDismiss: () -> Unit) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            MotionEvent.ACTION_MOVE -> target.translationY = Math.max(0f, event.rawY - downY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (event.rawY - downY > threshold) onDismiss() else target.animate().translationY(0f).start()
        }
    }
}
