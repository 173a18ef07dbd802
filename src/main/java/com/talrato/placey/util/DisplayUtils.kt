package com.talrato.placey.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import android.view.inputmethod.InputMethodManager
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Screen metrics and small view helpers, from the system display metrics.
 */
object DisplayUtils {
    private val metrics get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * metrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    @JvmStatic
    fun dpToPx(dp: Double): Int = dpToPx(dp.toFloat())

    /** The height of an action bar (the theme's actionBarSize, 56dp when unset). */
    @JvmStatic
    fun getActionBarHeight(): Int = dpToPx(56)

    /** A view's top relative to an ancestor (e.g. the scroll view holding it). */
    @JvmStatic
    fun getOffsetTop(ancestor: View, view: View): Int {
        var top = 0
        var v: View? = view
        while (v != null && v !== ancestor) {
            top += v.top
            v = v.parent as? View
        }
        return top
    }

    @JvmStatic
    fun getOrientation(): Int = Resources.getSystem().configuration.orientation

    @JvmStatic
    fun isTablet(): Boolean =
        (Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /** True when the activity has a window with a content view to lay out. */
    @JvmStatic
    fun isLayoutAvailable(activity: Activity): Boolean = activity.window?.decorView != null

    @JvmStatic
    fun getDimension(resId: Int): Float = appResources().getDimension(resId)

    @JvmStatic
    fun getDimensionPixelSize(resId: Int): Int = appResources().getDimensionPixelSize(resId)

    private fun appResources(): Resources = com.talrato.placey.ApplicationLoader.context.resources

    /** The id of a drawable named [name], or of [type] [name]; 0 when there is none. */
    @JvmStatic
    fun getResourceId(context: Context, name: String): Int = getResourceId(context, "drawable", name)

    @JvmStatic
    fun getResourceId(context: Context, type: String, name: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    /** The back stack entry names, bottom first. */
    @JvmStatic
    fun getBackStackTags(manager: FragmentManager): List<String?> =
        (0 until manager.backStackEntryCount).map { manager.getBackStackEntryAt(it).name }

    /** Drops the pictures of the image views under [view], so a hidden page holds no bitmaps. */
    @JvmStatic
    fun releaseView(view: View?) {
        when (view) {
            is ImageView -> view.setImageDrawable(null)
            is ViewGroup -> for (i in 0 until view.childCount) releaseView(view.getChildAt(i))
        }
    }

    @JvmStatic
    fun getActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    @JvmStatic
    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.setMargins(left, top, right, bottom)
        view.layoutParams = lp
    }

    @JvmStatic
    fun setSize(view: View, width: Int, height: Int) {
        val lp = view.layoutParams ?: ViewGroup.LayoutParams(width, height)
        lp.width = width
        lp.height = height
        view.layoutParams = lp
    }

    /** The card look of an in-app banner: a rounded white background, raised when [elevated]. */
    @JvmStatic
    fun applyStyle(view: View, elevated: Boolean) {
        view.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(android.graphics.Color.WHITE)
            cornerRadius = dpToPx(12).toFloat()
        }
        view.elevation = if (elevated) dpToPx(4).toFloat() else 0f
    }

    /** The bar of a dark (camera, trimming) screen or of a light one: its background colour. */
    @JvmStatic
    fun setupActionBar(bar: View, dark: Boolean) {
        bar.setBackgroundColor(if (dark) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }

    /** Lays [view] out right-to-left when the locale is RTL and [followLocale] is set, else left-to-right. */
    @JvmStatic
    fun applyLayoutDirection(view: View, followLocale: Boolean) {
        view.layoutDirection = if (followLocale && isRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

    /** Moves [view] below the status bar (a top margin of its height), or back. */
    @JvmStatic
    fun fitStatusBar(view: View, fit: Boolean) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.topMargin = if (fit) getStatusBarHeight() else 0
        view.layoutParams = lp
    }

    @JvmStatic
    fun setKeepScreenOn(activity: Activity, on: Boolean) {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @JvmStatic
    fun setFullScreen(activity: Activity, on: Boolean) {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @JvmStatic
    fun getScreenWidth(): Int = metrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = metrics.heightPixels

    @JvmStatic
    fun getStatusBarHeight(): Int {
        val res = Resources.getSystem()
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun isRtl(): Boolean = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun hideKeyboard(view: View?) {
        view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View?) {
        view ?: return
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Hides the keyboard from whatever view of [activity] has the focus. */
    @JvmStatic
    fun hide(activity: Activity?) = hideKeyboard(activity?.currentFocus ?: activity?.window?.decorView)

    /** "android.resource://<package>/<resId>", for playing a raw resource. */
    @JvmStatic
    fun rawResourceUri(context: Context, resId: Int): android.net.Uri =
        android.net.Uri.parse("android.resource://${context.packageName}/$resId")

    /** Haptic feedback on or off for the view and, for a group, everything in it. */
    @JvmStatic
    fun setHapticFeedback(view: View, enabled: Boolean) {
        view.isHapticFeedbackEnabled = enabled
        if (view is ViewGroup) for (i in 0 until view.childCount) setHapticFeedback(view.getChildAt(i), enabled)
    }

    @JvmStatic
    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** Enables or disables [view], greyed (alpha 0.4) while disabled. */
    @JvmStatic
    fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.4f
    }
}
