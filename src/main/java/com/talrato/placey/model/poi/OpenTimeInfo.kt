/*
 * Wraps a nullable list of BusinessHours periods and defines three opening-status codes.
 */
package com.talrato.placey.model.poi

import java.io.Serializable

class OpenTimeInfo(var periods: List<BusinessHours.Period>?) : Serializable {
    companion object {
        const val OPEN24HOURS = 0
        const val NORMAL = 1
        const val CLOSED = -1
    }
}
