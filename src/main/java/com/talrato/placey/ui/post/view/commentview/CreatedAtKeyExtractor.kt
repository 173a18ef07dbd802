/*
 * Guava Function mapping a SubReply to its createdAt, or null when the reply is null.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.SubReply
import com.google.common.base.Function

internal object CreatedAtKeyExtractor : Function<SubReply, Long> {
    override fun apply(reply: SubReply?): Long? = reply?.createdAt
}
