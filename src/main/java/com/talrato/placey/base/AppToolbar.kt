/*
 * Wraps one Toolbar and keeps, beside the view, the state the view can't hold: whether the
 * header's dropdown is open, a saved navigation icon, and the listeners set through it.
 * setHeaderListener and setTitleClickListener both install the toolbar's own click listener, so
 * the one called last wins. reset clears it through setTitleClickListener(null), which also stops
 * header toggling. Showing and hiding use VISIBLE and GONE.
 */
package com.talrato.placey.base

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.talrato.placey.widget.easyview.FreeLayout

/**
 * The activity's toolbar as the pages set it up: title, navigation arrow, menu/actions, a
 * clickable header with a dropdown, and a free layout for custom views.
 */
class AppToolbar(val activity: Activity, val toolbar: Toolbar) {

    interface HeaderListener {
        fun onClaimedPlaceOpened()
        fun onClaimedPlaceClosed()
    }

    private var actionsShown = true
    private var actionsEnabled = true
    private var headerClickable = false
    private var dropdownShown = false
    private var dropdownOpen = false
    private var headerListener: HeaderListener? = null
    private var navigationListener: View.OnClickListener? = null
    private var titleClickListener: View.OnClickListener? = null
    private var rightClickListener: View.OnClickListener? = null
    private var contentLayout: FreeLayout? = null
    private var savedNavigationIcon: Drawable? = null

    val context get() = toolbar.context

    val title: CharSequence?
        get() = toolbar.title

    /**
     * Only VISIBLE counts, so INVISIBLE also reads as not shown.
     */
    fun isShown(): Boolean = toolbar.visibility == View.VISIBLE

    fun show() { toolbar.visibility = View.VISIBLE }

    fun hide() { toolbar.visibility = View.GONE }

    fun setTitle(text: CharSequence?) {
        toolbar.title = text
        setTitleVisible(true)
    }

    fun setTitle(resId: Int) = setTitle(toolbar.context.getText(resId))

    fun setTitleRes(resId: Int) = setTitle(resId)

    /**
     * Clears the title text; showing it again takes another setTitle.
     */
    fun hideTitle() = setTitleVisible(false)

    fun setTitleVisible(visible: Boolean) {
        // the title text is kept, so it shows again when made visible
        if (!visible) toolbar.title = null
    }

    fun setSubtitleVisible(visible: Boolean) {
        if (!visible) toolbar.subtitle = null
    }

    fun setLogoVisible(visible: Boolean) {
        if (!visible) toolbar.logo = null
    }

    /** The navigation icon: the arrow (back) for the ARROW state, none for the others. */
    fun setNavigationIcon(state: Enum<*>?) {
        // Matches by constant name, so any enum with an ARROW constant selects the arrow; null or
        // any other state removes the icon.
        if (state?.name == "ARROW") resetArrow() else toolbar.navigationIcon = null
    }

    fun resetArrow() {
        // Reads the theme's up indicator from the toolbar's context; recycle() returns the
        // TypedArray once the drawable is read.
        val a = toolbar.context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.homeAsUpIndicator))
        toolbar.navigationIcon = a.getDrawable(0)
        a.recycle()
    }

    fun setNavigationEnabled(enabled: Boolean) {
        if (!enabled) {
            // Saves only a non-null icon, so disabling twice keeps the first icon; enabling
            // restores it only if no icon was set in the meantime.
            toolbar.navigationIcon?.let { savedNavigationIcon = it }
            toolbar.navigationIcon = null
        } else if (toolbar.navigationIcon == null && savedNavigationIcon != null) {
            toolbar.navigationIcon = savedNavigationIcon
            savedNavigationIcon = null
        }
        // Enabling reattaches the listener last passed to setNavigationClickListener.
        toolbar.setNavigationOnClickListener(if (enabled) navigationListener else null)
    }

    fun setNavigationClickListener(listener: View.OnClickListener?) {
        navigationListener = listener
        toolbar.setNavigationOnClickListener(listener)
    }

    fun setTitleClickListener(listener: View.OnClickListener?) {
        titleClickListener = listener
        toolbar.setOnClickListener(listener)
    }

    fun setRightClickListener(listener: View.OnClickListener?) {
        rightClickListener = listener
    }

    fun clearMenu() {
        toolbar.menu.clear()
    }

    fun clearActions() {
        actionsShown = false
        toolbar.menu.clear()
    }

    fun showActions() {
        actionsShown = true
        activity.invalidateOptionsMenu()
    }

    fun setActionsEnabled(enabled: Boolean) {
        actionsEnabled = enabled
        val menu = toolbar.menu
        // Only items already in the menu change; a menu rebuilt later is not touched by this call.
        for (i in 0 until menu.size()) menu.getItem(i).isEnabled = enabled
    }

    /** Back to a plain toolbar: shown, no title, no menu, no header or dropdown. */
    fun reset() {
        // The navigation icon and its listener are left as they are.
        show()
        toolbar.title = null
        toolbar.subtitle = null
        toolbar.menu.clear()
        setTitleClickListener(null)
        rightClickListener = null
        headerListener = null
        headerClickable = false
        dropdownShown = false
        dropdownOpen = false
        contentLayout?.removeAllViews()
    }

    fun showDropdownIndicator() {
        dropdownShown = true
    }

    fun setHeaderListener(listener: HeaderListener?) {
        headerListener = listener
        // Each accepted click clears headerClickable, so the page must call
        // setHeaderClickable(true) again. With the header clickable, a click opens the dropdown
        // and calls onClaimedPlaceOpened. A second click is ignored until the header is
        // re-enabled, and the next click then closes it.
        toolbar.setOnClickListener {
            if (!headerClickable) return@setOnClickListener
            headerClickable = false
            dropdownOpen = !dropdownOpen
            if (dropdownOpen) headerListener?.onClaimedPlaceOpened() else headerListener?.onClaimedPlaceClosed()
        }
    }

    fun setHeaderClickable(clickable: Boolean) {
        headerClickable = clickable
    }

    fun closeDropdown() {
        // Only an open dropdown is closed and reported, so repeated calls notify once.
        if (dropdownOpen) {
            dropdownOpen = false
            headerListener?.onClaimedPlaceClosed()
        }
    }

    /** A layout over the toolbar for a page's own views, made on first use. */
    fun getContentLayout(): FreeLayout {
        // Made and added once, wrap-content wide and as tall as the toolbar; reset only empties
        // it, so later calls get the same layout.
        contentLayout?.let { return it }
        val layout = FreeLayout(toolbar.context)
        toolbar.addView(layout, Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT))
        contentLayout = layout
        return layout
    }
}
