package com.talrato.placey.ui.hashtag.vh

import android.view.View
import android.view.ViewGroup
import com.talrato.placey.R
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.ui.hashtag.adapter.HashtagAdapter
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppTextView

/**
 * The head row of HashtagAdapter: shows the tag as
 * "#text", from its HashtagInfo once that has come, else from the plain tag; setState marks the
 * header selected.
 */
class HeaderViewHolder(adapter: HashtagAdapter, parent: ViewGroup, view: View) : AppRecyclerView.ItemViewHolder(view) {

    private val nameText: AppTextView = view.findViewById(R.id.hashtagNameText)

    fun bind(adapter: HashtagAdapter, data: Any) {
        nameText.text = if (data is HashtagInfo) data.getHashText() else "#$data"
    }

    fun setState(state: Boolean) {
        itemView.isSelected = state
    }
}
