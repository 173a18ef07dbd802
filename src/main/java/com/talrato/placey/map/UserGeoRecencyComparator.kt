/*
 * Orders user-geo/marker pairs so the one whose `postMin` has the later `createdAt` comes first;
 * equal times compare as 0.
 */
package com.talrato.placey.map

import com.talrato.placey.model.user.UserGeo
import com.google.android.gms.maps.model.Marker

internal object UserGeoRecencyComparator : Comparator<Pair<UserGeo, Marker>> {
    override fun compare(p1: Pair<UserGeo, Marker>, p2: Pair<UserGeo, Marker>): Int {
        val t2 = p2.first.postMin.createdAt
        val t1 = p1.first.postMin.createdAt
        if (t2 < t1) return -1
        if (t2 == t1) return 0
        return 1
    }
}
