/*
 * Pairs a user with a claimed place for selection; each secondary constructor sets one of them and
 * leaves the other null.
 */
package com.talrato.placey.model

import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.user.User

data class UserClaimedPlace constructor(var user: User?, var claimedPlace: GeoInfo?) {

    var isSelected: Boolean = false

    constructor(user: User) : this(user, null)
    constructor(claimedPlace: GeoInfo) : this(null, claimedPlace)
}
