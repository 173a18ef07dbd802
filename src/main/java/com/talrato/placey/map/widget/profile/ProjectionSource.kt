package com.talrato.placey.map.widget.profile

import android.graphics.Point

/** Where on the screen a map view is anchored now (its marker's projected point). */
fun interface ProjectionSource {
    fun screenPoint(): Point
}
