package com.talrato.placey.ui.newsfeed

import android.view.View

// Makes the view visible and fully opaque if it is still attached to a window.
internal class ShowViewRunnable(
    private val view: View
) : Runnable {
    override fun run() {
        // A detached view is left untouched, so a late run does nothing.
        if (view.isAttachedToWindow) {
            view.visibility = View.VISIBLE
            view.alpha = 1f
        }
    }
}
