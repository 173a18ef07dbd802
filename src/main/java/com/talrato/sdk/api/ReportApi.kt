/*
 * Sends moderation reports to post/report through ok: report names a post with a stringified type,
 * reportUser names a user, nulls are dropped and only a success answer counts.
 */
package com.talrato.sdk.api

import com.talrato.sdk.ApiCallback

/**
 * Reports of posts and users to the moderators.
 */
object ReportApi {

    @JvmStatic
    fun report(postId: String, type: Any?, comment: String?): ApiCallback<Boolean> =
            ok("post/report", params("post_id" to postId, "type" to type?.toString(), "comment" to comment))

    @JvmStatic
    fun reportUser(userId: String, text: String?): ApiCallback<Boolean> = ok("post/report", params("user_id" to userId, "comment" to text))
}
