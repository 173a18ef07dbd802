/*
 * Guava Function returning a SubReply's createdAt, or null for null input;
 * BackwardSubRepliesAppender hands it to oldPagination.update as the key.
 */
package com.talrato.placey.ui.post.view.commentview

import com.talrato.placey.model.post.SubReply
import com.google.common.base.Function

internal object CreatedAtSortKeyExtractor : Function<SubReply, Long> {
    override fun apply(reply: SubReply?): Long? = reply?.createdAt
}
