/*
 * Applies one page of a user's videos. It stores the next cursor and reports the non-null posts to
 * an optional listener. If a refresh brings content identical to what is shown, it keeps the
 * current list. Otherwise it rebuilds page state, caches the posts and redraws.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.widget.LinearLayout
import com.talrato.placey.R
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.core.AccountManager
import com.talrato.placey.util.ListUtils
import com.talrato.placey.util.RecyclerViewKit
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.sdk.ApiCallback

/**
 * The [ApiCallback] to load user videos.
 */
internal class UserVideosCallback(
    private val profilePage: ProfilePageNew,
    private val callback: ProfilePageNew.PostsCallback?,
    private val refresh: Boolean
) : ApiCallback<Pair<List<Post?>, String?>>() {
    override fun onCompleted(data: Pair<List<Post?>, String?>) {
        val posts = data.first
        // The paging cursor is stored before the callback, so the callback sees the new value.
        profilePage.videosCursor = data.second
        if (callback != null) {
            callback.onPostsLoaded(posts.filterNotNull())
        }
        // A refresh of another user's page with the same non-empty content only redraws and
        // returns, so posts, caching, flags and the loading indicator stay as they were.
        if (refresh && !profilePage.user.isMe && !posts.isEmpty() && ListUtils.isSameContent(
                posts, profilePage.posts
            )
        ) {
            profilePage.refreshPostsView()
            return
        }

        if (refresh) {
            profilePage.posts.clear()
            profilePage.postAction {
                // Visible only for someone else's profile that is not blocked and whose new page
                // has posts and is public or followed; for example, the own profile gives GONE,
                // and an unblocked public user with 3 posts gives VISIBLE.
                profilePage.requireView().findViewById<LinearLayout>(R.id.sortLayout)
                    .setVisibility(if (!(!profilePage.user.isMe && !profilePage.isBlocked() && (profilePage.user.isMe || (!posts.isEmpty() && (!profilePage.user.isPrivate || profilePage.user.isFollowing))))) View.GONE else View.VISIBLE)
            }
            profilePage.context?.let { VideoCacheUtils.shutdownCaching(it, ProfilePageNew.TAG) }
            if (profilePage.user.isMe) {
                // On the own profile, the account-wide post list is replaced with this first page.
                AccountManager.posts.clear()
                AccountManager.posts.addAll(posts.filterNotNull())
            }
        }

        profilePage.followersLoaded = false
        profilePage.storiesLoaded = true
        profilePage.posts.addAll(posts.filterNotNull())

        if (refresh && profilePage.user.isMe) {
            profilePage.loadPendingPosts()
        }

        // The empty check counts null entries too; an empty page turns sorting off, while a
        // non-empty one has its non-null posts cached.
        if (posts.isEmpty()) {
            profilePage.mSortable = false
        } else {
            profilePage.context?.let { VideoCacheUtils.cachePosts(it, posts.filterNotNull(), ProfilePageNew.TAG) }
        }

        profilePage.invalidateAllVideos()
        profilePage.refreshPostsView()

        val recyclerView = profilePage.currentGridRecyclerView
        // Skipped if recyclerView is null when the response arrives.
        if (recyclerView != null) RecyclerViewKit.setLoading(recyclerView, false)
    }
}
