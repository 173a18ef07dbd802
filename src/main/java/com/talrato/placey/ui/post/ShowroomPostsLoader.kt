/*
 * Loads one page of a showroom's posts for a post feed. The item is taken as a ShowroomInfo, and
 * its owner id, showroom id and type go to the query along with the feed's pagination. A non-empty
 * result is preceded by the showroom's uploading posts, the pagination boundary is moved over that
 * combined list, and the list goes to the callback. onError handles both server failures and the
 * empty-first-page case raised from onCompleted.
 */
package com.talrato.placey.ui.post

import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.widget.DialogBuilder
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ShowroomApi

/**
 * Callable as a loader function; item must be a ShowroomInfo, or the casts
 * throw.
 */
object ShowroomPostsLoader : (PostFeedPage<*>, Any, Pagination<String>, (List<Post>) -> Unit) -> Unit {
    operator override fun invoke(page: PostFeedPage<*>, item: Any, pagination: Pagination<String>, callback: (List<Post>) -> Unit) = loadPosts(page, item, pagination, callback)

    private fun loadPosts(page: PostFeedPage<*>, item: Any, pagination: Pagination<String>, callback: (List<Post>) -> Unit) {
        Logger.log(PostCubePresenters.TAG, "openWithShowroomInfos... query:$item")
        Logger.log(PostCubePresenters.TAG, "[openWithShowroomInfos] before pagination -> $pagination")

        val info = item as ShowroomInfo
        ShowroomApi.queryShowroomPosts(info.owner.id, info.srmId, info.type, pagination).then(object : ApiCallback<List<Post>>() {
            override fun onCompleted(posts: List<Post>) {
                when {
                    // An empty first page is reported as a "not found" error; an empty later page is
                    // the end of the feed.
                    posts.isEmpty() && pagination.get() == null -> onError(ResponseException("Queried results is empty", ApiError(33)))
                    posts.isEmpty() -> callback.invoke(listOf())

                    else -> {
                        // The uploading posts come first, so the callback sees them ahead of the
                        // fetched page.
                        val feeds = (item as ShowroomInfo).getUploadingPosts().toMutableList()
                        feeds.addAll(posts)

                        // The boundary is taken from the combined list, keyed by post id.
                        pagination.updateBoundary(feeds) { it.id }
                        Logger.log(PostCubePresenters.TAG, "[openWithShowroomInfos] after pagination -> " + pagination.toString())

                        // Only the fetched posts are logged, not the uploading ones.
                        for (feed in posts) {
                            Logger.log(PostCubePresenters.TAG, "  - openWithShowroomInfos: feed: " + feed.id + ", created_at: " + feed.createdAt)
                        }
                        callback.invoke(feeds)
                    }
                }
            }

            // Only error code 33 shows a dialog; every error resolves the callback with an empty list.
            override fun onError(e: ResponseException) {
                when {
                    // The is-check runs first, so the typed getEvent read of the code happens only
                    // when the event is an ApiError.
                    e.getEvent<Any?>() is ApiError && e.getEvent<ApiError>().code == 33 -> {
                        // userVisibleHint keeps the dialog from appearing on a page the user is
                        // not looking at, but the callback still receives its empty list.
                        if (page.userVisibleHint) {
                            val dialog = DialogBuilder.create(page.context)
                            dialog.setMessage(R.string.feed_not_found)
                            dialog.setCancelable(true)
                            dialog.addOkButton()
                            page.showPopup(dialog)
                        }
                        callback.invoke(listOf())
                    }
                    else -> {
                        Logger.log(PostCubePresenters.TAG, "[openWithShowroomInfos] query failed -> $e")
                        callback.invoke(listOf())
                    }
                }
            }
        })
    }
}
