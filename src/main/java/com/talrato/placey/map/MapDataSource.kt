package com.talrato.placey.map

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.map.model.PointOfInterest

/**
 * A page's own source of what its map shows (the check-in page's): a [LocationProvider]
 * whose area query goes to [load], answering a [Result] of points. Mode, order and category say
 * which points a page asks for.
 */
abstract class MapDataSource(page: Fragment?) : LocationProvider(page) {

    fun interface ResultCallback<T> {
        fun accept(result: T)
    }

    /** The points found for an area. */
    class Result private constructor(val points: List<PointOfInterest>) {
        class Builder {
            private var points: List<PointOfInterest> = emptyList()

            fun setPoints(list: List<PointOfInterest>) = apply { points = list }
            fun build() = Result(points)
        }
    }

    abstract fun getMode(): Int
    abstract fun getOrder(): Int
    abstract fun getCategory(): Int

    abstract fun load(bounds: LatLngBounds, callback: ResultCallback<Result>)

    override fun onQueryTiles(bounds: LatLngBounds, callback: LocationCallback<LocationResult>) {
        load(bounds, ResultCallback { result ->
            callback.accept(LocationResult.LocationResultBuilder().setPointsOfInterest(result.points).build())
        })
    }
}
