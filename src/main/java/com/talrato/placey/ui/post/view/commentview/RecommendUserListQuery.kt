/*
 * Fetches recommended users for the prefix startWith and hands the results to
 * RecommendUsersCallback; calling the object as a function starts the fetch.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.sdk.api.PostApi

class RecommendUserListQuery(val view: NewCommentView, val startWith: String) : () -> Unit {
    override fun invoke() {
        fetchRecommendUsers()
    }

    fun fetchRecommendUsers() {
        PostApi.queryRecommendUsers(startWith).then(RecommendUsersCallback(this))
    }
}
