/*
 * Swaps the footer adapter that the shared swipe-refresh layout wraps around a list for one whose
 * loading row is built from the search loading layout.
 */
package com.talrato.placey.ui.search

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout

class SearchAppSwipeRefreshLayout : AppSwipeRefreshLayout {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun createAdapter(adapter: RecyclerView.Adapter<*>): AppRecyclerView.FooterAdapter<*> {
        return SearchLoadingAdapter(context, adapter)
    }

    class SearchLoadingAdapter<VH : RecyclerView.ViewHolder>(context: Context, wrapped: RecyclerView.Adapter<VH>)
        : AppRecyclerView.LoadingWaveAdapter<VH>(context, wrapped) {

        /**
         * Reports exactly one footer row; its view comes from the layout id returned below.
         */
        override fun getFooterCount(): Int = 1

        override fun getLoadingLayoutId(): Int = R.layout.search_loading_item

    }

}
