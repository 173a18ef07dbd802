package com.talrato.placey.map.utils.clustering

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.talrato.placey.map.clustering.MapItem

/**
 * Items shown under one marker. The leader is the heaviest item (the first of [items]) and the
 * marker stands at its position.
 */
class Cluster<T : MapItem>(val items: List<T>) {
    val leader: T get() = items[0]
    val position: LatLng get() = leader.position
    val size: Int get() = items.size

    val bounds: LatLngBounds
        get() = LatLngBounds.builder().also { b -> items.forEach { b.include(it.position) } }.build()

    override fun toString(): String = "Cluster(size=$size, leader=${leader.title})"
}
