/*
 * Adapts a MapData response into a LocationResult: each geo entry becomes a PointOfInterest, extra
 * items are an empty list, and the built result goes to the wrapped callback.
 */
package com.talrato.placey.map

import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.MapData
import com.talrato.sdk.ApiCallback

class PointOfInterestCallback(private val callback: LocationProvider.LocationCallback<LocationProvider.LocationResult>) : ApiCallback<MapData>() {

    override fun onCompleted(result: MapData) {
        callback.accept(
            LocationProvider.LocationResult.LocationResultBuilder().run {
                setPointsOfInterest(result.geoList.map { PointOfInterest.from(it) })
                setExtraItems(ArrayList())
                build()
            }
        )
    }
}
