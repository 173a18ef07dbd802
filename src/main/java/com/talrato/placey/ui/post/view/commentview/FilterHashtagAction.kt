/*
 * Rebuilds the searched hashtag list from the history map, keeping only keys that start with the
 * prefix. It then posts ShowSearchedHashtagsAction to display them.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.HashtagInfo

class FilterHashtagAction internal constructor(
    val commentView: NewCommentView,
    val startWith: String
) : Function0<Unit> {

    fun filterHashtagHistory() {
        commentView.hashtagSearchedHistoryList.clear()
        val keys = ArrayList(commentView.hashtagHistoryList.keys)
        // Walks the keys from last to first, so entries later in the map's key order are added
        // first.
        for (i in keys.indices.reversed()) {
            val key: String = keys[i]
            // A missing count falls back to "0", which gives a postCount of 0.
            val count: String = commentView.hashtagHistoryList[key] ?: "0"
            // An empty prefix matches every key, so the break below is what limits the list.
            if (key.startsWith(startWith)) {
                commentView.hashtagSearchedHistoryList
                    .add(HashtagInfo().apply {
                        text = key
                        hashtagCount.postCount = count.toInt()
                    })
            }
            // with an empty prefix only the two latest entries are shown
            if (startWith.trim().isEmpty() && commentView.hashtagSearchedHistoryList
                    .size >= 2
            ) {
                break
            }
        }
        commentView.postAction(ShowSearchedHashtagsAction(this))
    }

    override fun invoke() {
        filterHashtagHistory()
    }
}
