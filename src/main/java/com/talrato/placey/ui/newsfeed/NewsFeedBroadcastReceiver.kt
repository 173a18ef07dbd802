/*
 * Reacts to app-wide broadcast actions by updating a NewNewsFeedPage. It queues reloads, copies
 * changed post and follow state into the page's feedInfos groups and the adapter, refreshes the
 * follow buttons of bound rows, and updates the headshot, DM and badge views. Reloads are skipped
 * while page.isRefreshPending is set, and DM events then only refresh the dot. Posts are found by
 * walking every group and matching ids; the adapter receives the post's index inside its group
 * plus the group's index. View lookups that run later are wrapped in page.runWhenAdded.
 */
package com.talrato.placey.ui.newsfeed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.talrato.placey.R
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.newsfeed.vh.NewBaseViewHolder
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.AppToast
import com.talrato.placey.widget.AutoResizeEditText
import com.talrato.placey.widget.CircleImageView
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.PostApi
import org.parceler.Parcels

/**
 * BroadcastReceiver for news feed events.
 */
class NewsFeedBroadcastReceiver(private val page: NewNewsFeedPage) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ev.GeoinfoCollected" -> {
                if (!page.isRefreshPending) {
                    page.queryInstreamSuggest()
                }
            }
            "ev.FeedUpdated" -> {
                // The "data" extra holds a Parceler-wrapped Post and must unwrap to a non-null
                // Post for the cast to succeed.
                val post = Parcels.unwrap<Post>(intent.getParcelableExtra("data")) as Post
                val action = intent.getStringExtra("action")
                // Every match in every group is updated, so a post listed in two groups is updated
                // twice. A match at post 2 of group 1 sends indexes 2 and 1, and action!! then
                // requires the "action" extra.
                for (fi in page.feedInfos) {
                    for (p in fi.postList) {
                        val postList = fi.postList
                        if (p.id == post.id)
                            page.feedAdapter.updatePostAction(
                                action!!,
                                post,
                                postList.indexOf(p),
                                page.feedInfos.indexOf(fi)
                            )
                    }
                }
            }
            "ev.FollowStatusChanged" -> {
                val user = Parcels.unwrap<User>(intent.getParcelableExtra("data")) as User
                for (i in 0 until page.feedInfos.size) {
                    val fi = page.feedInfos[i]
                    // Empty groups are skipped because ownership is read from the first post.
                    if (fi.postList.isEmpty()) {
                        continue
                    }
                    val p = fi.postList[0]
                    // The first post's owner decides for the whole group, and every post in it
                    // then takes the new followStatus.
                    if (p.owner == user) {
                        for (post in fi.postList)
                            post.owner!!.followStatus = user.followStatus
                        // Only a row found by the group's owner key is redrawn; without one, only
                        // the data changes.
                        val holder = page.feedAdapter.findHolderByKey(page.feedAdapter.getPostOwnerKey(fi)) as NewBaseViewHolder<*>?
                        holder?.apply {
                            val followButton = itemView.findViewById<AutoResizeEditText>(R.id.followButton)
                            updateFollowButton(followButton, user.isFollowing, user.isFollowRequested)
                            // A private account being followed hides the button, not following
                            // shows it, and a followed public account keeps its current
                            // visibility.
                            if (user.isPrivate && user.isFollowing)
                                itemView.findViewById<View>(R.id.followButton).visibility = View.GONE
                            else if (!user.isFollowing)
                                itemView.findViewById<View>(R.id.followButton).visibility = View.VISIBLE
                        }
                        page.feedAdapter.feedInfos = page.feedInfos
                    }
                }
            }
            "ev.HashtagFollowStatusChanged" -> {
                val info = Parcels.unwrap<HashtagInfo>(intent.getParcelableExtra("data")) as HashtagInfo
                for (i in 0 until page.feedInfos.size) {
                    val fi = page.feedInfos[i]
                    if (fi.postList.isEmpty()) {
                        continue
                    }
                    // Groups are matched on hashtag text; a group without hashtag_info is skipped
                    // whenever info.text is non-null.
                    if (fi.hashtag_info?.text != info.text)
                        continue
                    fi.hashtag_info?.isFollowing = info.isFollowing

                    val holder = page.feedAdapter.findHolderByKey(page.feedAdapter.getPostOwnerKey(fi)) as NewBaseViewHolder<*>?
                    holder?.apply {
                        val followButton = itemView.findViewById<AutoResizeEditText>(R.id.followButton)
                        // Hashtags have no follow-request state, so false is passed, and following
                        // hides the button.
                        updateFollowButton(followButton, info.isFollowing, false)
                        if (info.isFollowing)
                            itemView.findViewById<View>(R.id.followButton).visibility = View.GONE
                        else
                            itemView.findViewById<View>(R.id.followButton).visibility = View.VISIBLE
                    }
                    page.feedAdapter.feedInfos = page.feedInfos
                }
            }
            "ev.InvalidateProfileHeadshot" -> page.runWhenAdded {
                UserUtils.loadProfileHeadshot(
                    page.requireContext(),
                    UserConfig.getUser(),
                    page.requireView().findViewById<View>(R.id.userIcon) as CircleImageView,
                    null
                )
            }
            "ev.NewMessageReceived",
            "ev.ConversationUpdated",
            "ev.MessageRequestReceived",
            "ev.MessageRequestUpdated" -> {
                // While a refresh is pending, only the DM dot is refreshed instead of reloading
                // the DM page.
                if (!page.isRefreshPending)
                    page.reloadDmPage()
                else
                    page.refreshDmDot()
            }
            "ev.ShowroomPostChanged" -> {
                // The uncollected toast shows only when the page is visible, its current post has
                // the broadcast's post id, and the action is not ACTION_ADD.
                if (page.isVisible && page.mCurrentPost != null && intent.getStringExtra("action") != "ACTION_ADD") {
                    if (page.mCurrentPost!!.id == intent.getStringExtra("BUNDLE_KEY_POST_ID")) {
                        val toast = AppToast.make(page.activity, R.string.post_uncollected_toast)
                        toast.setIcon(R.drawable.add_talrato_to_album_dia_icon)
                        toast.show()
                    }
                }
                // After 500 ms the current post is read again, so the post current at that moment
                // decides the fetch; null stops here.
                page.postDelayedAction({
                    val cp = page.mCurrentPost ?: return@postDelayedAction
                    PostApi.getPost(cp.id, cp.cmpId)
                        .then(object : ApiCallback<Post>() {
                            override fun onCompleted(formerPost: Post) {
                                // Only the collect flag is copied from the fetched post onto the
                                // current one, which is then pushed with action "collect" to each
                                // matching feed position.
                                cp.isCollect = formerPost.isCollect
                                page.runWhenAdded {
                                    for (fi in page.feedInfos) {
                                        for (p in fi.postList) {
                                            val postList = fi.postList
                                            if (p.id == cp.id)
                                                page.feedAdapter.updatePostAction(
                                                    "collect",
                                                    cp,
                                                    postList.indexOf(p),
                                                    page.feedInfos.indexOf(fi)
                                                )
                                        }
                                    }
                                }
                            }
                        })
                }, 500)
            }
            "ev.RefreshFollowing" -> {
                if (!page.isRefreshPending)
                    page.loadAccountFeed()
            }
            "ev.ShowHomeBadge" -> {
                // A missing show_badge extra counts as false and hides the dot.
                val userIconDot = page.requireView().findViewById<ImageView>(R.id.userIconDot)
                if (intent.getBooleanExtra("show_badge", false))
                    userIconDot.visibility = View.VISIBLE
                else
                    userIconDot.visibility = View.GONE
            }
        }
    }
}
