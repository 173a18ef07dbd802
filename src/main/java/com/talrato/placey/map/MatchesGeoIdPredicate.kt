/*
 * Guava predicate that matches a publish task whose post's geo id equals geoId.
 */
package com.talrato.placey.map

import com.talrato.placey.service.publish.PublishTask
import com.google.common.base.Predicate

internal class MatchesGeoIdPredicate<T>(private val geoId: String) : Predicate<PublishTask> {
    override fun apply(task: PublishTask) = (geoId == task.post.geo.id)
}
