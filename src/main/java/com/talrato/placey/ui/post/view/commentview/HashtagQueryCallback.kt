/*
 * Receives hashtag search results for one query. Results whose prefix no longer matches the view's
 * current prefix are dropped. Otherwise the history is updated and ApplyHashtagResultsAction is
 * posted.
 */
package com.talrato.placey.ui.post.view.commentview

import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.placey.model.HashtagInfo
import com.talrato.sdk.ApiCallback

internal class HashtagQueryCallback constructor(val query: QueryHashtagsAction) :
    ApiCallback<List<HashtagInfo>>() {

    override fun onCompleted(hashtags: List<HashtagInfo>) {
        Logger.log(
            NewCommentView::class.java.simpleName,
            "queryHashtagList onCompleted: currentStartWith:" + query.commentView.currentStartWith + " startWith:" + query.startWith + " result size:" + hashtags.size
        )
        // a newer query has started meanwhile
        if (!TextUtils.equals(query.commentView.currentStartWith, query.startWith)) {
            return
        }
        // The history is updated here, before the posted ApplyHashtagResultsAction reads the
        // searched list when it runs.
        query.commentView.updateHashtagHistory(hashtags)
        query.commentView
            .postAction(
                ApplyHashtagResultsAction(
                    this
                )
            )
    }
}
