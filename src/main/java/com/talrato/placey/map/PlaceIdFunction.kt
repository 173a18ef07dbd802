/*
 * Guava function mapping a point of interest to its place id; ID_FUNCTION is one shared instance.
 */
package com.talrato.placey.map

import com.talrato.placey.map.model.PointOfInterest
import com.google.common.base.Function

internal class PlaceIdFunction<F, T> : Function<PointOfInterest, String> {
    override fun apply(poi: PointOfInterest) = poi.place.id

    companion object {
        val ID_FUNCTION = PlaceIdFunction<PointOfInterest, String>()
    }
}
