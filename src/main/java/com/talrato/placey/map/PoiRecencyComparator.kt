/*
 * Orders point/marker pairs by post creation time, newest first: a pair with a later `createdAt`
 * sorts before an older one.
 */
package com.talrato.placey.map

import com.talrato.placey.map.model.PointOfInterest
import com.google.android.gms.maps.model.Marker

internal object PoiRecencyComparator : Comparator<Pair<PointOfInterest, Marker>> {
    override fun compare(p1: Pair<PointOfInterest, Marker>, p2: Pair<PointOfInterest, Marker>): Int {
        val t2 = p2.first.post.createdAt
        val t1 = p1.first.post.createdAt
        if (t2 < t1) return -1
        if (t2 == t1) return 0
        return 1
    }
}
