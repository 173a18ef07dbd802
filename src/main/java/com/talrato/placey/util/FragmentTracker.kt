package com.talrato.placey.util

import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * The page last shown, for screen tracking. While locked, a newly shown page doesn't replace
 * it (a page opened over it only for a moment).
 */
object FragmentTracker {
    private var current: WeakReference<Fragment>? = null
    private var locked = false

    @JvmStatic
    fun track(fragment: Fragment) {
        if (locked) return
        current = WeakReference(fragment)
    }

    @JvmStatic
    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    @JvmStatic
    fun current(): Fragment? = current?.get()
}
