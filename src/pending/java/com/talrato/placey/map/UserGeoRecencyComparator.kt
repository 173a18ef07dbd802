package com.talrato.placey.map

import com.talrato.placey.model.user.UserGeo
import com.google.android.gms.maps.model.d

/**
 * Newest first: a later postMin.createdAt sorts earlier, and equal times compare as 0.
 */
internal object UserGeoRecencyComparator : Comparator<Pair<UserGeo, d>> {
    override fun compare(p1: Pair<UserGeo, d>, p2: Pair<UserGeo, d>): Int {
        val t2 = p2.first.postMin.createdAt
        val t1 = p1.first.postMin.createdAt
        if (t2 < t1) return -1
        if (t2 == t1) return 0
        return 1
    }
}
