/*
 * Hands fetched recommended users to the view's setRecommendUserList.
 */
package com.talrato.placey.ui.post.view.commentview

import android.text.TextUtils
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback

class RecommendUsersCallback(private val query: RecommendUserListQuery) : ApiCallback<List<User>>() {
    override fun onCompleted(users: List<User>) {
        // Stale results are dropped, e.g. users fetched for "an" are ignored once currentStartWith
        // has become "ann"; TextUtils.equals also treats two nulls as equal.
        if (!TextUtils.equals(query.view.currentStartWith, query.startWith)) {
            return
        }

        query.view.setRecommendUserList(users)
    }
}
