/*
 * Reports every marker click as handled, so the map skips its default marker click behavior.
 */
package com.talrato.placey.map

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

object MarkerClickConsumer : GoogleMap.OnMarkerClickListener {

  override fun onMarkerClick(marker: Marker) = true
}
