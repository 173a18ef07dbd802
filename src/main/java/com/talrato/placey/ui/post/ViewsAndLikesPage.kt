/*
 * Shows the users who liked a post, below a views-and-likes header built from the post's counts.
 * The caller must set post before the view is created, because setup reads its counts. Pages of
 * users are requested through LikeUsersApi whenever the swipe layout's load listener fires, and
 * pageToken and firstQuery decide whether a request actually runs. A broadcast receiver lives from
 * onCreate to onDestroy and updates the follow status of listed users. Each follow tap is
 * throttled by making the tapped view unclickable for a second.
 */
package com.talrato.placey.ui.post

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrato.app.function.Callback
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.ui.common.UserAdapter
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.LikeUsersApi
import com.google.common.collect.Lists
import org.parceler.Parcels

class ViewsAndLikesPage : LayerFragment(R.layout.views_and_likes_page, false) {
    companion object {
        private val TAG = ViewsAndLikesPage::class.java.simpleName
    }

    private lateinit var adapter: UserAdapter
    /**
     * Shared across every loadUsers call; only its hasMore result is read here, after each
     * response, to decide whether the list has ended.
     */
    private val pagination = Pagination.create<String>(30)
    lateinit var post: Post
    /**
     * Empty means either that no page has set a token yet or that the last page was reached;
     * together with firstQuery it gates loadUsers.
     */
    private var pageToken: String = ""
    private var firstQuery: Boolean = true

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        initActionBar()
        Analytics.logScreen(activity, "Post_Views/Likes_View")
        // Follow taps log an analytics event, with an ad variant when the post's campaign is
        // active, and then run the superclass action.
        adapter = object : UserAdapter(this, Lists.newArrayList()) {
            override fun handleActionClick(actionView: View?) {
                ClickLock.tryLock(actionView, object : Callback {
                    override fun call() {
                        if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                            Analytics.logEvent("AdPost_ViewsLikes_UserFollow")
                        } else {
                            Analytics.logEvent("Post_ViewsLikes_UserFollow")
                        }
                    }
                })
                super.handleActionClick(actionView)
                // block repeated taps for a second
                if (actionView!!.isClickable) {
                    actionView.isClickable = false
                    // ViewRestorer sets clickable back to true after 1000 ms.
                    actionView.postDelayed(ViewRestorer(actionView), 1000)
                }
            }
        }
        adapter.setClickListener(object : UserAdapter.UserClickListener {
            override fun onUserClick(user: User) {
                if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                    Analytics.logEvent("AdPost_ViewsLikes_UserClick")
                } else {
                    Analytics.logEvent("Post_ViewsLikes_UserClick")
                }
                ProfilePageNew.openUser(this@ViewsAndLikesPage, user)
            }
        })
        // A post reporting 0 views is shown as 1 view; any larger count passes through unchanged.
        adapter.setViewsCount(post.count.views.coerceAtLeast(1))
        adapter.setLikesCount(post.count.favorites)
        // Two rows with negative ids sit at positions 0 and 1, ahead of all fetched users; the
        // likes check in loadUsers subtracts these 2.
        adapter.addItemAt(0, User("-3", "", ""))
        val likedBy = getString(R.string.liked_by)
        adapter.addItemAt(1, User("-2", likedBy, ""))

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = AppLinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        val swipeRefreshLayout = requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Pull-to-refresh stays off, and this load listener is the only caller of loadUsers in
        // this class.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
            override fun onLoad() {
                loadUsers()
            }
        })
        swipeRefreshLayout.setLoading(true)
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.hide()
        toolbar.clearMenu()
        toolbar.setNavigationEnabled(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It is registered in onCreate and removed in onDestroy, so the receiver outlives view
        // recreation; it reads adapter, which onFragmentCreated sets.
        registerAlwaysReceiver(followStatusReceiver, "ev.FollowStatusChanged")
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(followStatusReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initActionBar() {
        val actionBar = requireView().findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.views_and_likes)
        actionBar.setButtonClickListener(0, object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    private fun loadUsers() {
        Logger.debug(TAG, "mPageToken $pageToken bFirstQuery $firstQuery")
        // After the first request, an empty token ends the call with the spinner stopped and no
        // request made.
        if (pageToken == "") {
            if (!firstQuery) {
                val swipeRefauseLayout = requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipeRefauseLayout.setLoading(false)
                return
            }
        }
        // This is cleared before the request, so any later call with an empty token ends early
        // unless the request fails before any page has arrived.
        firstQuery = false
        // pageToken is not passed to the query; it only serves as the gate above and in onError.
        LikeUsersApi.query(post.id, pagination).then(object : ApiCallback<List<User>>() {
            override fun onCompleted(users: List<User>) {
                runWhenAdded {
                    // This is a copy, so the own-profile row and the placeholder can be added
                    // without touching the API result.
                    val newUsers = users.toMutableList()
                    if (post.isFavorite) {
                        // add the user's own profile to the top of the likes list
                        if (!newUsers.any { it == UserConfig.getUser() } &&
                                !adapter.items.any { it == UserConfig.getUser() }) {
                            newUsers.add(0, UserConfig.getUser())
                        }
                    }
                    if (newUsers.isNotEmpty()) {
                        // The token becomes the id of the first user in this batch, which is the
                        // own profile when that profile was just prepended.
                        pageToken = newUsers.first().id
                    }
                    // On the last page the token is cleared, so the next load call returns early
                    // because firstQuery is already false.
                    if (!pagination.hasMore()) {
                        pageToken = ""
                        // placeholder row when fewer users than likes were returned
                        if (adapter.items.count() - 2 + newUsers.size < post.count.favorites) {
                            val placeholder = User("-1", "", "")
                            newUsers.add(placeholder)
                        }
                    }
                    requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                            .setLoadEnabled(pagination.hasMore())
                    requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(false)
                    adapter.appendItems(newUsers)
                    Analytics.logEvent("Like_list")
                }
            }

            override fun onError(ex: ResponseException) {
                Logger.error(ex)
                // If no page ever set a token, firstQuery is restored so a later load can retry;
                // once a token exists, the next call requests again anyway.
                if (pageToken == "") {
                    firstQuery = true
                }
                runWhenAdded {
                    requireView().findViewById<AppSwipeRefreshLayout>(R.id.swipeRefreshLayout).setLoading(false)
                }
                // A post-not-found error is broadcast with the post id as data, and this happens
                // outside runWhenAdded.
                if (PostUtils.isPostNotFound(ex)) {
                    LocalBroadcast.send(context, Intent("ev.PostNotFound").putExtra("data", post.id))
                }
            }
        })
    }

    private val followStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("ev.FollowStatusChanged" == intent.action) {
                // The changed user arrives as a Parcels-wrapped User in the data extra.
                val user = Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))
                // Only the first matching user is updated and redrawn.
                for (u in adapter.items) {
                    if (u == user) {
                        u.followStatus = user.followStatus
                        // indexOf returns the first item equal to u, which is u's own position
                        // because the loop stops at the first match.
                        adapter.notifyItemChanged(adapter.items.indexOf(u))
                        break
                    }
                }
            }
        }
    }
}
