package com.talrato.placey.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference

/**
 * The soft keyboard: showing and hiding it (static), and for a page with an
 * input bar, following the keyboard's height while started and keeping the attached layout just
 * above it.
 */
class KeyboardUtil(activity: Activity, private val contentView: View) : LifecycleObserver {

    private val activity = WeakReference(activity)
    private var attached: WeakReference<View>? = null
    private var listening = false

    /** The keyboard's height in px, 0 while it is hidden. */
    var height = 0
        private set

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val decor = this.activity.get()?.window?.decorView ?: return@OnGlobalLayoutListener
        val visible = Rect()
        decor.getWindowVisibleDisplayFrame(visible)
        val covered = decor.rootView.height - visible.bottom
        // a small difference is the navigation bar, not the keyboard
        height = if (covered > decor.rootView.height / 5) covered else 0
        attached?.get()?.translationY = -height.toFloat()
    }

    fun attachLayout(layout: WeakReference<View>) {
        attached = layout
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun start() {
        if (listening) return
        listening = true
        contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun stop() {
        if (!listening) return
        listening = false
        contentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    companion object {
        @JvmStatic
        fun hideKeyboard(view: View?) = DisplayUtils.hideKeyboard(view)

        @JvmStatic
        fun hide(activity: Activity?) = DisplayUtils.hide(activity)

        @JvmStatic
        fun showKeyboard(view: View?) = DisplayUtils.showKeyboard(view)

    }
}
