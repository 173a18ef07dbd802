/*
 * Plain holder pairing a user with confirmed and deleted flags.
 */
package com.talrato.placey.model

import com.talrato.placey.model.user.User

data class FollowRequest(
        var user: User = User(),
        var confirmed : Boolean = false,
        var deleted : Boolean = false
        )
