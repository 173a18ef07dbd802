/*
 * Placeholder message of UNKNOWN type with a blank sender; its id is the time of construction, and
 * create() gives time 0.
 */
package com.talrato.placey.model.message

import com.talrato.placey.model.user.User

data class EmptyMessage(
        override var text: CharSequence,
        override var createdAt: Long = 0L
) : DomainMessage(System.currentTimeMillis(), Type.UNKNOWN, User(), text, createdAt) {
    companion object {
        fun create() = EmptyMessage("", 0L)
    }
}
