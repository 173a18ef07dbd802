/*
 * A system-sender message whose text is createdAt, formatted once at construction with the default
 * SimpleDateFormat instance.
 */
package com.talrato.placey.model.message

import java.text.SimpleDateFormat
import java.util.Date

data class TimestampMessage(override var createdAt: Long) : DomainMessage(id = 0, type = DomainMessage.Type.TIMESTAMP, sender = DomainMessage.SYSTEM, text = SimpleDateFormat.getInstance().format(Date(createdAt)), createdAt = createdAt)
