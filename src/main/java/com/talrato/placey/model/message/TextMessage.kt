/*
 * Builds text-type messages whose fields are passed straight to the DomainMessage constructor with
 * type TEXT.
 */
package com.talrato.placey.model.message

import com.talrato.placey.model.user.User
import com.talrato.sdk.UserConfig

/**
 * The key and hyperlink default to an empty string and an empty HyperLink, so callers may pass
 * only the id, sender, text, time and sent flag.
 */
data class TextMessage(override var id: Long,
                       override var sender: User,
                       override var text: CharSequence,
                       override var createdAt: Long,
                       override var isSent: Boolean,
                       override var server_key_message: String = "",
                       override var hyperlink: DomainMessage.HyperLink = DomainMessage.HyperLink()) : DomainMessage(id = id, type = DomainMessage.Type.TEXT, sender = sender, text = text, createdAt = createdAt, isSent = isSent, server_key_message = server_key_message, hyperlink = hyperlink) {
    /**
     * Same as the primary constructor, but the id is fixed at 0 and both the key and the hyperlink
     * must be given.
     */
    constructor(sender: User,
                text: CharSequence,
                createdAt_ms: Long,
                isSent: Boolean,
                server_key_message: String,
                hyperlink: DomainMessage.HyperLink) : this(0, sender, text, createdAt_ms, isSent,
            server_key_message, hyperlink)

    // text message sent by viewer
    constructor(text: CharSequence) : this(System.currentTimeMillis(), UserConfig.getUser(), text, Long.MAX_VALUE, true)

}
