/*
 * Receives hashtag results for a RequestHashtags query and hides the loading image. It drops
 * results whose query no longer equals the page's hashtagQuery; otherwise it updates counts and
 * schedules OnHashtagsCompleted.
 */
package com.talrato.placey.ui.publish

import android.text.TextUtils
import android.view.View
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.widget.AppImageView
import com.talrato.sdk.ApiCallback

class HashtagListCallback(val owner: RequestHashtags) : ApiCallback<List<HashtagInfo>>() {
    override fun onCompleted(hashtags: List<HashtagInfo>) {
       Logger.debug(BasePublishPage.TAG, "queryHashtagList onCompleted: currentStartWith:${owner.page.hashtagQuery} startWith:${owner.startWith} result size:${hashtags.size}")
        owner.page.view?.findViewById<AppImageView>(R.id.hashtagLoadingImageView)?.visibility = View.GONE
        // A stale reply is ignored, for example one for "ca" after the user typed "caf"; the
        // spinner is already hidden.
        if (!TextUtils.equals(owner.page.hashtagQuery, owner.startWith))
            return

        owner.page.updateHashtagCounts(hashtags)
        owner.page.runWhenAdded(OnHashtagsCompleted(this))
    }
}
