package com.talrato.placey.map.renderer

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.talrato.placey.map.PoiClusterManager

/** The markers of the main layer: one per cluster leader, bound by the page as it draws them. */
open class MajorMarkerRenderer(context: Context?, map: GoogleMap, clusterManager: PoiClusterManager) : MinorMarkerRenderer(context, map, clusterManager)
