/*
 * Guava Function that maps a SubReply to its createdAt, and a null SubReply to null.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.model.post.SubReply
import com.google.common.base.Function

internal object SubReplyCreatedAtKeyExtractor : Function<SubReply?, Long?> {
    override fun apply(details: SubReply?) : Long? {
        return details?.createdAt
    }
}
