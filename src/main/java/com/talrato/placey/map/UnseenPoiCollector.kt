/*
 * Adds a point of interest to the given list only when it has a post that FeedUtils does not class
 * as a simple sticker.
 */
package com.talrato.placey.map

import com.talrato.app.function.Consumer
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.util.FeedUtils

internal class UnseenPoiCollector<T>(private val list: MutableList<PointOfInterest>) : Consumer<PointOfInterest> {
    override fun accept(poi: PointOfInterest) {
        if (poi.hasPost() && !FeedUtils.isSimpleSticker(poi.post.id)) list.add(poi)
    }
}
