/*
 * Guava Function giving a SubReply's createdAt, or null for null; SubReplyMoreRunnable uses it as
 * the pagination boundary key.
 */
package com.talrato.placey.ui.post.view

import com.talrato.placey.model.post.SubReply
import com.google.common.base.Function

internal object SubReplyCreatedAtMapper : Function<SubReply?, Long?> {
    override fun apply(details: SubReply?): Long? {
        return details?.createdAt
    }
}
