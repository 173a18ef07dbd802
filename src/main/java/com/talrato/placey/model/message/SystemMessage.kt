/*
 * A chat message from the system sender, with id 0 and type UNKNOWN.
 */
package com.talrato.placey.model.message

data class SystemMessage(override var text: CharSequence, override var createdAt: Long) : DomainMessage(id = 0, type = DomainMessage.Type.UNKNOWN, sender = DomainMessage.SYSTEM, text = text, createdAt = createdAt)
