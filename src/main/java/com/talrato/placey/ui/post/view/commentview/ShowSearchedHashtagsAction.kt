/*
 * Posted by FilterHashtagAction after it rebuilds the list, and pushes the filtered hashtags into
 * the hashtag picker. An empty list leaves the picker showing whatever it showed before.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.R
import com.talrato.placey.widget.commentpicker.HashtagPicker

class ShowSearchedHashtagsAction internal constructor(private val filter: FilterHashtagAction) :
    Function0<Unit> {

    fun showSearchedHashtags() {
        if (!filter.commentView.hashtagSearchedHistoryList.isEmpty()) {
            filter.commentView.findViewById<HashtagPicker>(R.id.hashtagPicker)
                .updateHashtags(filter.commentView.hashtagSearchedHistoryList)
        }
    }

    override fun invoke() {
        showSearchedHashtags()
    }
}
