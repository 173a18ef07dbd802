package com.talrato.sdk.api

import com.talrato.placey.model.Badge
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig

/**
 * A user's badges; the signed-in user's are also kept in UserConfig (for the level-up notice).
 */
object BadgeApi {

    @JvmStatic
    fun getUserBadges(userId: String): ApiCallback<List<Badge>> =
            call("badge/get_user_badges", params("user_id" to userId)) { msg ->
                items(msg, "badge_list") { Badge.parse(it) }.also { if (userId == UserConfig.getUserId()) UserConfig.setBadges(it) }
            }
}
