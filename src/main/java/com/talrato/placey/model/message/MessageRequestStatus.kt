/*
 * Holds a request count with a new flag; a negative total counts as neither empty nor non-empty.
 */
package com.talrato.placey.model.message

/**
 * pair : <total, hasNew>
 */
data class MessageRequestStatus(var total: Int = 0, var hasNew: Boolean = false) {
    fun isEmpty() = total == 0
    fun isNotEmpty() = total > 0
}
