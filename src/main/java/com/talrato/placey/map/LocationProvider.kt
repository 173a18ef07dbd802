package com.talrato.placey.map

import com.google.android.gms.maps.model.LatLngBounds
import androidx.fragment.app.Fragment
import com.talrato.placey.map.model.PointOfInterest

/**
 * Loads what a map page shows for an area: a subclass
 * answers [onQueryTiles]; [query] runs one query at a time and keeps only the latest area asked
 * for meanwhile, which runs once the current one has answered.
 */
abstract class LocationProvider(protected val page: Fragment?) {
    fun interface LocationCallback<T> {
        fun accept(result: T)
    }

    /** The answer for an area: major points (bubbles), minor points (small markers), all points, extras. */
    class LocationResult private constructor(
        val majors: List<PointOfInterest>,
        val minors: List<PointOfInterest>,
        val pointsOfInterest: List<PointOfInterest>,
        val extraItems: List<Any>
    ) {
        /** Every point once: majors, then minors, then the plain points not among them. */
        fun allPoints(): List<PointOfInterest> = LinkedHashSet<PointOfInterest>().also {
            it.addAll(majors); it.addAll(minors); it.addAll(pointsOfInterest)
        }.toList()

        class LocationResultBuilder {
            private var majors: List<PointOfInterest> = emptyList()
            private var minors: List<PointOfInterest> = emptyList()
            private var points: List<PointOfInterest> = emptyList()
            private var extras: List<Any> = emptyList()

            fun setMajors(list: List<PointOfInterest>) = apply { majors = list }
            fun setMinors(list: List<PointOfInterest>) = apply { minors = list }
            fun setPointsOfInterest(list: List<PointOfInterest>) = apply { points = list }
            fun setExtraItems(list: List<Any>) = apply { extras = list }
            fun build() = LocationResult(majors, minors, points, extras)
        }
    }

    private var running = false
    private var pending: Pair<LatLngBounds, LocationCallback<LocationResult>>? = null

    /** How many of an area's points get a bubble at most (no limit by default). */
    open fun limit(): Int = Int.MAX_VALUE

    abstract fun onQueryTiles(bounds: LatLngBounds, callback: LocationCallback<LocationResult>)

    fun hasPendingQuery(): Boolean = pending != null

    fun query(bounds: LatLngBounds, callback: LocationCallback<LocationResult>) {
        if (running) {
            pending = Pair(bounds, callback)
            return
        }
        running = true
        onQueryTiles(bounds, LocationCallback { result ->
            running = false
            callback.accept(result)
            pending?.let {
                pending = null
                query(it.first, it.second)
            }
        })
    }
}
