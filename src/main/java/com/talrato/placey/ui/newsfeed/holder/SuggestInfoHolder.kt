package com.talrato.placey.ui.newsfeed.holder

import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.widget.AppRecyclerView

/** The "suggested for you" title that starts the suggestions of the following feed. */
class SuggestInfoHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {

    fun bind() {
        itemView.findViewById<TextView>(R.id.titleTextView).setText(R.string.news_feed_title_suggested)
    }
}
