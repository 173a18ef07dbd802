/*
 * Fetches hashtags starting with startWith at the page's location and hands them to
 * HashtagListCallback; page.location must be non-null.
 */
package com.talrato.placey.ui.publish

import com.talrato.sdk.api.PostApi

class RequestHashtags(val page: BasePublishPage, val startWith: String) : () -> Unit {
    override fun invoke() {
        val info = page.location!!
        PostApi.fetchHashtags(startWith, info.id).then(HashtagListCallback(this))
    }
}
