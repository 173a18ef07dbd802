/*
 * Shows a post's likers as a paged list inside a post info panel and keeps their follow status
 * current. dispatchCreate builds the adapter, and onViewReady attaches it to the list and sets a
 * load listener that calls queryMoreUsers. Each completed page is added after the rows already
 * shown and decides whether further loading stays enabled. While the view is attached, a local
 * broadcast receiver updates the follow status of matching rows.
 */
package com.talrato.placey.ui.post.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.common.UserAdapter
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.post.widget.PostInfoHeaderView
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.LikeUsersApi
import com.google.common.collect.Lists
import org.parceler.Parcels

class LikedByView(context: Context) : PostInfoView(context) {

    private lateinit var mAdapter: UserAdapter
    /**
     * Passed to LikeUsersApi on every request; its hasMore() decides both whether another request
     * is sent and whether load-more stays enabled.
     */
    private val pagination: Pagination<String> = Pagination.create(30)
    private var nextCursor = ""
    /**
     * Lets the first request go out whatever hasMore() reports.
     */
    private var firstLoad = true

    private fun queryMoreUsers() {
        // no more items
        if (!pagination.hasMore() && !firstLoad) return

        // Cleared before the request and set again if it fails, so the first page can be retried.
        firstLoad = false
        LikeUsersApi.getLikedUsers(mPost.id, pagination).then(object : ApiCallback<List<User>>() {
            override fun onCompleted(users: List<User>) {
                postActionWhenAttached {
                    // Copied so a placeholder can be appended and the earlier rows put in front.
                    val list = users.toMutableList()

                    // placeholder item when no page is left but not all likes are listed
                    if (!pagination.hasMore()
                            && mAdapter.itemCount + users.size < mPost.count.favorites // listed users < total likes
                    ) list.add(User("-1", "", ""))

                    // load more only while pages remain
                    val listView = findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    listView.setLoadEnabled(pagination.hasMore())

                    // render all the items again
                    listView.setLoading(false)
                    // Earlier rows go in front of the new page: 30 shown plus a page of 12 hands
                    // the adapter 42 items, or 43 with the placeholder.
                    list.addAll(0, mAdapter.items)
                    mAdapter.replaceItems(list)
                    Analytics.logEvent("Like_list")
                }
            }

            override fun onError(e: ResponseException) {
                Logger.error(e)
                postActionWhenAttached {
                    // Restores the first-load pass so queryMoreUsers can send again even when
                    // hasMore() is false.
                    firstLoad = true
                    findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(false)
                }

                // Sent at once, outside postActionWhenAttached, with the post id as "data".
                if (PostUtils.isPostNotFound(e)) { // not found
                    LocalBroadcast.send(context, Intent("ev.PostNotFound").putExtra("data", mPost.id))
                }
            }
        })
    }

    override fun dispatchCreate() {
        super.dispatchCreate()

        // mAdapter is lateinit, so dispatchCreate has to run before onViewReady attaches it and
        // before any page arrives.
        mAdapter = UserAdapter(parentFragment,
                Lists.newArrayList(), true)
        mAdapter.setClickListener(object : UserAdapter.UserClickListener {
            override fun onUserClick(user: User) {
                // Throws if the view has no parent fragment.
                ProfilePageNew.openUser(parentFragment!!, user)
            }
        })
    }

    override fun onViewReady(view: View) {
        super.onViewReady(view)

        // Tapping the header closes the panel through the shared dismiss, which ignores taps while
        // a dismissal is running.
        findViewById<PostInfoHeaderView>(R.id.headerView).setOnClickListener {
            PostInfoView.dismiss(this@LikedByView)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = AppLinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mAdapter

        val listView = findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        listView.isEnabled = false
        listView.setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
            override fun onLoad() {
                queryMoreUsers()
            }
        })
        // The list starts in the loading state, with the load listener already in place.
        listView.setLoading(true)
    }

    override val layoutResource: Int
        get() = R.layout.post_liked_by_page

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered here and unregistered on detach, so follow changes are only applied while the
        // view is on screen.
        LocalBroadcast.register(context, broadcastReceiver, "ev.FollowStatusChanged")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcast.unregister(context, broadcastReceiver)
        // Removing the listener stops any further page requests after the view leaves the window.
        findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnLoadListener(null)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ev.FollowStatusChanged" -> {
                    // The user arrives wrapped by Parceler under "data".
                    val user = Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))
                    for (i in mAdapter.items) {
                        // Matching relies on User's equality; only the first match is updated
                        // before the loop stops, and only that row is redrawn.
                        if (i == user) {
                            i.followStatus = user.followStatus
                            mAdapter.notifyItemChanged(mAdapter.indexOfItem(i))
                            break
                        }
                    }
                }
            }
        }
    }
}
