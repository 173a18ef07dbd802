/*
 * Applies a finished hashtag search to the comment view through the callback's query. In every
 * case it ends by showing the searched history list.
 */
package com.talrato.placey.ui.post.view.commentview

class ApplyHashtagResultsAction internal constructor(private val callback: HashtagQueryCallback) :
    Function0<Unit> {

    fun applyHashtagResults() {
        // When the flag is set, it is consumed and cleared, and the tag mode stays unchanged for
        // this one result.
        if (callback.query.commentView.hashtagInserted) {
            callback.query.commentView.hashtagInserted = false
        } else {
            callback.query.commentView
                .setTagMode(NewCommentView.HASHTAG_PICKER)
        }
        callback.query.commentView
            .setHashtagList(callback.query.commentView.hashtagSearchedHistoryList)
    }

    override fun invoke() {
        applyHashtagResults()
    }
}
