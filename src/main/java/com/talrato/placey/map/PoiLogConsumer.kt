/*
 * Logs the place of each point of interest it receives at debug level, for example from a stream's
 * forEach.
 */
package com.talrato.placey.map

import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.placey.map.model.PointOfInterest

internal object PoiLogConsumer : Consumer<PointOfInterest> {
    override fun accept(poi: PointOfInterest) {
        Logger.debug("onQueryTiles major p -> " + poi.place);
    }
}
