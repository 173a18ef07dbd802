package com.talrato.placey.util

import com.talrato.placey.model.User
import com.talrato.sdk.UserConfig

/**
 * What of a user the viewer may see.
 */
object AvatarLoader {

    /** A public account, one the viewer follows, or the viewer's own. */
    @JvmStatic
    fun isVisibleToPublic(user: User): Boolean =
        !user.isPrivate || user.isFollowing || user.id == UserConfig.getUserId()

    /** Blocked, or private and not followed: only the name and picture are shown. */
    @JvmStatic
    fun isRestrictedAccount(user: User): Boolean = user.isBlock || !isVisibleToPublic(user)

    @JvmStatic
    fun isBiz(user: User?): Boolean = user?.isBiz == true

    /** The user has an avatar of their own (its colour is set). */
    @JvmStatic
    fun hasAvatar(user: User): Boolean = !user.hasNoColor
}
