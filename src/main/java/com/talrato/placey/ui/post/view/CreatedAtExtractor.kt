/*
 * Guava Function that returns a reply's createdAt, or null for a null reply, through one shared
 * INSTANCE.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.model.post.Reply
import com.google.common.base.Function

internal class CreatedAtExtractor<F, T> : Function<Reply?, Long?> {
    override fun apply(reply: Reply?): Long? {
        return reply?.createdAt
    }

    companion object {
        val INSTANCE = CreatedAtExtractor<Any, Any>()
    }
}
