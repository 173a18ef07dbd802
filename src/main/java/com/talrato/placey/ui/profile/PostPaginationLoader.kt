/*
 * Adapts the profile page's post loading to the PostPage paging interface. Each page request asks
 * the profile page to reload posts in its current sort order, then hands the result to the
 * caller's callback.
 */
package com.talrato.placey.ui.profile

import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.post.PostListPage
import com.talrato.placey.ui.post.PostPage
import com.talrato.sdk.Pagination

class PostPaginationLoader internal constructor(
    val paginator: PostListPage<String>,
    private val profilePage: ProfilePageNew
) : PostPage.PostsLoader<String> {

    override fun loadPosts(pagination: Pagination<String>, callback: (List<Post>) -> Unit) {
        profilePage.reloadPosts(
            false,
            profilePage.getSortOrder(),
            object : ProfilePageNew.PostsCallback {
                override fun onPostsLoaded(postList: List<Post>) {
                    // An empty result marks the paginator's query complete before the callback
                    // receives the empty list.
                    if (postList.isEmpty()) {
                        paginator.setQueryComplete()
                    }
                    callback(postList)
                }
            }
        )
    }
}
