/*
 * Adapts RecommendUserListQuery to Runnable, so its fetch can be passed where a Runnable is
 * expected.
 */
package com.talrato.placey.ui.post.view.commentview

class RecommendUserQueryRunnable(private val query: RecommendUserListQuery) : Runnable {
    override fun run() {
        query.fetchRecommendUsers()
    }
}
