/*
 * Fires a load-more callback when a RecyclerView is scrolled near its last item. State lives in
 * the view's tags: is_loading blocks repeat triggers until the caller calls
 * setLoading(recyclerView, false) once the page arrives, and last_visible_item records the first
 * visible position at the last trigger. resetLoadingState clears both, for instance when the list
 * is reloaded from the start.
 */
package com.talrato.placey.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R

object RecyclerViewKit {
    interface OnScrollToBottomListener {
        fun onReachBottom()
    }

    @JvmStatic
    @JvmOverloads
    fun addScrollToBottomListener(
        recyclerView: RecyclerView,
        onScrollToBottomListener: OnScrollToBottomListener,
        threshold: Int = 10,
        onScrollStateChangedCallback: (RecyclerView, Int) -> Unit = { _, _ -> },
    ) {
        // load more items on scrolling down while we have not reached the end of
        // our list
        var lastItem = 0
        // The stored position is read once here, when the listener is added; later tag writes
        // inside onScrolled do not change this captured value.
        if (recyclerView.getTag(R.id.last_visible_item) != null) {
            lastItem = recyclerView.getTag(R.id.last_visible_item) as Int
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                onScrollStateChangedCallback(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager

                // Grid is tested first because GridLayoutManager is itself a LinearLayoutManager;
                // grids react only to vertical movement (dy).
                if (layoutManager is GridLayoutManager) {
                    if (dy > 0) {
                        val itemCount = layoutManager.itemCount
                        val visibleCount = recyclerView.childCount
                        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                        // Fires when at most threshold items lie beyond the visible window: with
                        // 50 items, 8 visible children and threshold 10, it fires once the first
                        // visible position reaches 32, since 50 - 8 = 42 <= 10 + 32.
                        if (itemCount - visibleCount <= threshold + firstVisibleItem && !isLoading(
                                recyclerView
                            ) && firstVisibleItem >= lastItem
                        ) {
                            recyclerView.setTag(R.id.last_visible_item, firstVisibleItem)
                            setLoading(recyclerView, true)
                            onScrollToBottomListener.onReachBottom()
                        }
                    }
                } else if (layoutManager is LinearLayoutManager) {
                    // Horizontal lists use dx, so forward scrolling counts in either orientation.
                    val delta =
                        if (layoutManager.orientation == LinearLayoutManager.VERTICAL) dy else dx
                    if (delta > 0) {
                        val itemCount = layoutManager.itemCount
                        val visibleCount = recyclerView.childCount
                        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                        if (itemCount - visibleCount <= threshold + firstVisibleItem && !isLoading(
                                recyclerView
                            ) && firstVisibleItem >= lastItem
                        ) {
                            recyclerView.setTag(R.id.last_visible_item, firstVisibleItem)
                            setLoading(recyclerView, true)
                            Logger.log("RecyclerViewKit", "onBottomTouch")
                            onScrollToBottomListener.onReachBottom()
                        }
                    }
                }
            }
        })
    }

    /**
     * Same as the full overload with threshold fixed at 10.
     */
    @JvmStatic
    fun addScrollToBottomListener(
        recyclerView: RecyclerView,
        onScrollToBottomListener: OnScrollToBottomListener,
        onScrollStateChangedCallback: (RecyclerView, Int) -> Unit = { _, _ -> },
    ) {
        addScrollToBottomListener(
            recyclerView,
            onScrollToBottomListener,
            10,
            onScrollStateChangedCallback
        )
    }

    /**
     * A missing tag counts as not loading, so a RecyclerView that was never marked can trigger on
     * its first qualifying scroll.
     */
    @JvmStatic
    fun isLoading(recyclerView: RecyclerView): Boolean {
        val tag = recyclerView.getTag(R.id.is_loading)
        return if (tag != null) (tag) as Boolean else false
    }

    @JvmStatic
    fun setLoading(recyclerView: RecyclerView, loading: Boolean) {
        Logger.log("RecyclerViewKit", "markAsLoading $loading")
        recyclerView.setTag(R.id.is_loading, loading)
    }

    @JvmStatic
    fun resetLoadingState(recyclerView: RecyclerView) {
        recyclerView.setTag(R.id.last_visible_item, 0)
        recyclerView.setTag(R.id.is_loading, false)
    }
}
