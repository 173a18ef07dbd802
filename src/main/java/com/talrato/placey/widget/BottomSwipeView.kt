package com.talrato.placey.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.base.LayerFragment
import kotlin.math.abs

/**
 * A bottom sheet over a page (extended by the search results, showroom and discover
 * sheets). [show] lays it over the page's view with only [getPeekHeight] showing (state
 * [STATE_COLLAPSED]); a drag moves it, and on release it settles open ([STATE_EXPANDED], its top
 * at [getMinOffset]) or back to the peek, whichever is nearer. Every change of state goes to
 * [onStateChanged] and to the listener as (sheet, from, to).
 * A sheet made without a page (null) is built on the application's context and lays itself over nothing.
 */
abstract class BottomSwipeView(fragment: LayerFragment?) : FrameLayout(fragment?.requireContext() ?: ApplicationLoader.context) {
    val parentFragment: LayerFragment? = fragment

    var state = STATE_HIDDEN
        private set

    @set:JvmName("assignOnViewStateChangeListener")
    var onViewStateChangeListener: ((BottomSwipeView, Int, Int) -> Unit)? = null

    private var enableSwipe = true
    private var downY = 0f
    private var downTranslation = 0f
    private var dragging = false
    private var downInTopBand = false
    private var tookOver = false

    /** Px of the top of the sheet's content where a touch always drags the sheet, even while its open list could scroll. */
    var contentSwipeTopMargin = 0
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var contentView: View? = null

    /** How much of the sheet shows at the bottom of the page's view. */
    val currentHeight: Int get() = (height - translationY).toInt().coerceAtLeast(0)

    protected abstract fun createContentView(context: Context): View

    open fun getPeekHeight(): Int = 0

    /** The sheet's top when open, from the top of the page. */
    open fun getMinOffset(): Int = 0

    open fun getRecyclerView(): RecyclerView? = null

    open fun findViewCached(id: Int): View? = findViewById(id)

    fun setOnViewStateChangeListener(listener: (BottomSwipeView, Int, Int) -> Unit) {
        onViewStateChangeListener = listener
    }

    /** Touches on handle drag the sheet like touches on the sheet itself. */
    fun setContentSwipeListener(handle: View) {
        // The cancel a handle gets when the sheet takes its drag over is not passed on: the sheet
        // goes on with the drag itself. Any other cancel settles the sheet.
        handle.setOnTouchListener { _, e -> e.actionMasked == MotionEvent.ACTION_CANCEL && tookOver || onTouchEvent(e) }
    }

    fun setEnableSwipe(enable: Boolean) {
        enableSwipe = enable
    }

    /** Lays the sheet over the page's view (once), peeking. */
    open fun show() {
        val root = parentFragment?.view as? ViewGroup ?: return
        if (contentView == null) contentView = createContentView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        if (parent == null) root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        visibility = View.VISIBLE
        // It settles at the peek once it has a height (its first layout over the page).
        if (height > 0) post { changeState(STATE_COLLAPSED) }
        else addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                removeOnLayoutChangeListener(this)
                post { changeState(STATE_COLLAPSED) }
            }
        })
    }

    open fun hide() {
        changeState(STATE_HIDDEN)
        visibility = View.GONE
    }

    /** Moves the sheet to the state's place and reports the change. */
    fun changeState(newState: Int) {
        translationY = offsetOf(newState)
        val from = state
        state = newState
        onStateChanged(newState)
        if (from != newState) onViewStateChangeListener?.invoke(this, from, newState)
    }

    open fun onStateChanged(newState: Int) {}

    private fun offsetOf(state: Int): Float = when (state) {
        STATE_EXPANDED -> getMinOffset().toFloat()
        STATE_COLLAPSED -> (height - getPeekHeight()).toFloat()
        else -> height.toFloat()
    }

    /** A new size keeps the sheet in its state (the peek stays the peek). */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!dragging) translationY = offsetOf(state)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!enableSwipe) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                downTranslation = translationY
                dragging = false
                downInTopBand = ev.y - (contentView?.top ?: 0) < contentSwipeTopMargin
            }
            MotionEvent.ACTION_MOVE -> if (abs(ev.rawY - downY) > touchSlop && (downInTopBand || !listCanTakeScroll(ev.rawY - downY))) dragging = true
        }
        tookOver = dragging && ev.actionMasked == MotionEvent.ACTION_MOVE
        return dragging
    }

    /** An open sheet's list scrolls first; the sheet only follows once the list is at its top. */
    private fun listCanTakeScroll(dy: Float): Boolean {
        val list = getRecyclerView() ?: return false
        return state == STATE_EXPANDED && (dy < 0 || list.canScrollVertically(-1))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enableSwipe) return super.onTouchEvent(event)
        val collapsedY = (height - getPeekHeight()).toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.rawY
                downTranslation = translationY
            }
            MotionEvent.ACTION_MOVE -> {
                translationY = (downTranslation + event.rawY - downY).coerceIn(getMinOffset().toFloat(), collapsedY)
                dragging = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val nearerOpen = translationY - getMinOffset() < collapsedY - translationY
                    changeState(if (nearerOpen) STATE_EXPANDED else STATE_COLLAPSED)
                }
                dragging = false
            }
        }
        return true
    }

    /** Runs the action on the main thread: now when called there, else posted to it. */
    fun runOnUiThread(action: () -> Unit) {
        if (DisplayUtils.isMainThread()) action() else Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        const val STATE_HIDDEN = 0
        const val STATE_COLLAPSED = 1
        const val STATE_DRAGGING = 2
        const val STATE_EXPANDED = 3

        val tag: String = "BottomSwipeView"
    }

    /** A layout of the sheet's own; 0 for none (the content view alone). */
    open fun getLayoutResource(): Int = 0

    /** Whether touches drag the sheet now (setEnableSwipe). */
    open fun isSwipeEnabled(): Boolean = enableSwipe

    fun setSwipeVisibility(visibility: Int) {
        this.visibility = visibility
    }
}
