/*
 * Fetches users recommended for startWith and passes them to RecommendUsersCallback, which
 * discards stale results.
 */
package com.talrato.placey.ui.publish

import com.talrato.sdk.api.PostApi

class RequestRecommendUsers(val page: BasePublishPage, val startWith: String) : () -> Unit {
    override fun invoke() {
        PostApi.fetchRecommendUsers(startWith).then(RecommendUsersCallback(this))
    }
}
