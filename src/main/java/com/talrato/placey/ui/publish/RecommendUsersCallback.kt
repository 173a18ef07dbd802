/*
 * Passes recommended users to the page only if their query still equals the page's hashtagQuery;
 * stale results are dropped.
 */
package com.talrato.placey.ui.publish

import android.text.TextUtils
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback

class RecommendUsersCallback(val owner: RequestRecommendUsers) : ApiCallback<List<User>>() {
    override fun onCompleted(users: List<User>) {
        if (!TextUtils.equals(owner.page.hashtagQuery, owner.startWith))
            return

        owner.page.setRecommendUserList(users)
    }
}
