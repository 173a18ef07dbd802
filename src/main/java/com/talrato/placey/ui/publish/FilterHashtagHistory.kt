/*
 * Rebuilds the page's hashtagList from hashtagHistory, keeping the keys that start with the query.
 * It then schedules RefreshHashtagList to show the list once the page is added.
 */
package com.talrato.placey.ui.publish

import com.talrato.placey.model.HashtagInfo

class FilterHashtagHistory(val page: BasePublishPage, val startWith: String) : () -> Unit {
    override fun invoke() {
        page.hashtagList.clear()
        ArrayList(page.hashtagHistory.keys).apply {
            val isEmptyStartWith = startWith.trim().isEmpty()

            // Walks the keys from last to first, so a blank query keeps the last two keys in the
            // map's iteration order.
            for (i in indices.reversed()) {
                val hashtag = this[i]
                val count = page.hashtagHistory.getOrElse(hashtag) { "0" }
                if (hashtag.startsWith(startWith)) {
                    page.hashtagList.add(HashtagInfo().apply {
                        text = hashtag
                        hashtagCount.postCount = count.toInt()
                    })
                }

                // With a blank query, stop once two entries are listed
                if (isEmptyStartWith && page.hashtagList.size >= 2)
                    break
            }
        }
        page.runWhenAdded(RefreshHashtagList(this))
    }
}
