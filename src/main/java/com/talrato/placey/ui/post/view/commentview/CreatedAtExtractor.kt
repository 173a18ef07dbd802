/*
 * Guava Function that maps a reply to its createdAt value and passes null through for a null
 * reply.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.Reply
import com.google.common.base.Function

internal object CreatedAtExtractor : Function<Reply?, Long?> {

    override fun apply(from: Reply?): Long? {
        return if (from != null) from.createdAt else null
    }
}
