/*
 * Shows events from the event manager as a pull-to-refresh, load-more list and sends each tap on a
 * row to the page that fits it. The newest batch comes from refreshEvents and is kept in events,
 * while further pages come from loadEvents and are only appended to NotificationAdapter, which a
 * LoadingAdapter wraps to add a loading footer. Row 0 holds a title row appended when the view is
 * created, so every reload clears rows from index 1 on. For private accounts the follow request
 * status is fetched alongside the newest events, and a CompletionBarrier renders both together.
 * onCreate must build the adapter before the view callbacks and onLoadData use it.
 */
package com.talrato.placey.ui.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrato.app.function.Callback
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.map.JourneyMapPage
import com.talrato.placey.map.SingleMapPage
import com.talrato.placey.model.Event
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.ui.common.BrowserActivity
import com.talrato.placey.ui.common.ViewAllFramysPage
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.post.EngagementsPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.post.PostInsightsPage
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.AppSwipeRefreshLayout
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.WarningView
import com.talrato.placey.widget.dialog.RoundedAppDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ApiError
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Geo
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.ShowroomApi
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.Function
import com.google.common.base.Supplier
import kotlinx.android.synthetic.main.notification_page.*
import org.parceler.Parcels
import java.util.ArrayList

class NotificationPage : LayerFragment(R.layout.notification_page), PostCubePresenter.OnPostActionListener {

    /**
     * Holds only the batch returned by the latest refreshEvents call; pages from queryMoreEvents
     * go to the adapter but not here. onBackPressed and the broadcast receiver read this list.
     */
    private var events: MutableList<Event> = ArrayList()
    /**
     * Replaced on each fetchRequestStatus callback in queryData; its count decides whether a
     * follow-request row is shown, and the same object is handed to FollowRequestsPage.
     */
    var followRequestStatus: FollowRequestStatus = FollowRequestStatus()
    /**
     * Built in onCreate, so it exists before onFragmentCreated appends the title row and before
     * any query callback touches it.
     */
    private lateinit var mAdapter: NotificationAdapter
    /**
     * Stays null until onFragmentCreated creates it, which is why every use goes through a safe
     * call.
     */
    private var warningView: WarningView? = null
    /**
     * Set to false once a load-more page comes back empty, which makes queryMoreEvents return at
     * once; pull-to-refresh and onLoadData set it back to true.
     */
    private var hasMoreEvents = true

    /**
     * Creates the adapter with an empty list and a listener whose callbacks turn row taps into
     * navigation, dialogs or API calls; most network-backed callbacks show LoadingIndicator first
     * and hide it in both the success and error paths.
     */
    private fun onCreateAdapter(): NotificationAdapter {
        val adapter = NotificationAdapter(this, ArrayList())
        adapter.setListener(object : NotificationAdapter.Listener {
            override fun onUserClick(user: User) {
                ProfilePageNew.openUser(this@NotificationPage, user)
            }

            override fun onPlaceFeedClick(event: Event) {
                // Opens a paged post list for the event's place, with PlaceFeedLoader fetching
                // each page by placeId.
                ViewAllFramysPage.open(
                    this@NotificationPage,
                    "GeoInfo_AllFramys",
                    event.placeId,
                    null,
                    PlaceFeedLoader
                )
            }

            override fun onPostClick(event: Event) {
                // Posts whose createdAt is later than the value TimeFormatter.daysAgo(-3) returns
                // open through EventPages; older ones open the post by id with a parsed start time
                // and seek time.
                if (event.postMin.createdAt > TimeFormatter.daysAgo(-3)) {
                    EventPages.open(this@NotificationPage, event)
                } else {
                    var eventTime: Long = 0
                    var videoSeekTime: Long = 0
                    // The tag is split and its first two parts read as eventTime and
                    // videoSeekTime. A parse failure is caught and only printed, so whatever was
                    // set before the failure is kept: parts "1200" and "x" give eventTime 1200 and
                    // videoSeekTime 0.
                    if (event.tag.isNotEmpty()) {
                        try {
                            eventTime = event.splitTag()[0].toLong()
                            videoSeekTime = event.splitTag()[1].toLong()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    openPostVideoById(
                        postId = event.postMin.id,
                        fromMarker = true,
                        eventTime = eventTime,
                        videoSeekTime = videoSeekTime
                    )
                }
            }

            override fun onLocationInfoClick(event: Event) {
                openPlaceVideosPage(event, false) { post ->
                    if (post.createdAt > TimeFormatter.daysAgo(-3)) {
                        EventPages.open(this@NotificationPage, event)
                    } else {
                        PostPage.openPost(this@NotificationPage, post, placeId = event.placeId)
                    }
                }
            }

            // Asks for confirmation; on OK the event is dismissed through the event manager, the
            // row is removed from the adapter, and the empty-state view is refreshed in case only
            // the title row is left.
            override fun onDeleteClick(event: Event) {
                val builder = DialogBuilder.create(context)
                builder.setMessage(R.string.delete)
                builder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                        ServiceRegistry.getInstance(context).eventManager.dismissEvent(event)
                        mAdapter.removeItem(event)
                        warningView?.refresh()
                        warningView?.visibility = View.VISIBLE
                    }
                })
                builder.create()
                builder.show()
            }

            // Fetches one post of the event's place. The result is either a GeoInfo, which opens
            // the single map page, or a list of posts whose first entry opens through EventPages
            // or PostPage by the same createdAt check as onPostClick.
            override fun onShareOrLocationInfoClick(event: Event) {
                LoadingIndicator.show(context)
                val placeId: String = event.placeId
                Geo.postsOfPlace(null, placeId, Pagination.create<String>(1))
                    .then(object : ApiCallback<Any>() {
                        override fun onCompleted(source: Any) {
                            LoadingIndicator.hide()
                            // runWhenAdded keeps the navigation from running after the fragment
                            // has left its host while the request was in flight.
                            runWhenAdded {
                                if (source is GeoInfo) {
                                    openSingleMapPage(source)
                                } else {
                                    val feeds = source as List<Post>
                                    val post = feeds.first()
                                    if (post.createdAt > TimeFormatter.daysAgo(-3)) {
                                        EventPages.open(this@NotificationPage, event)
                                    } else {
                                        PostPage.openPost(this@NotificationPage, post, placeId = event.placeId)
                                    }
                                }
                            }
                        }

                        override fun onError(e: ResponseException) {
                            super.onError(e)
                            LoadingIndicator.hide()
                            e.printStackTrace()
                        }
                    })
            }

            // Uses activity!!, so it expects the fragment to be attached when the row is tapped.
            override fun onTermsClick() {
                BrowserActivity.launchUrl(
                    activity!!,
                    getString(R.string.url_talrato_rules),
                    getString(R.string.terms_of_use)
                )
            }

            override fun onMilestoneClick(event: Event) {
                openProfile(event)
            }

            // Same place lookup as onLocationInfoClick, but a found post always opens in PostPage,
            // and fromMap decides whether a place without posts opens the map or shows a not-found
            // dialog.
            override fun onShowLocationPostClick(event: Event, fromMap: Boolean) {
                openPlaceVideosPage(event, fromMap) { post ->
                    PostPage.openPost(this@NotificationPage, post, placeId = event.placeId)
                }
            }

            override fun onUserAvatarClick(event: Event) {
                // Uses the first user of the event and the event's position.
                openJourneyMap(event.users[0], event.position)
            }

            // Checks with the server that the collection is still available before opening it: an
            // empty result shows a toast, otherwise a presenter is opened for just this showroom.
            override fun openCollectionPostPage(showroomInfo: ShowroomInfo) {
                LoadingIndicator.show(context)
                ShowroomApi.getShowrooms(listOf(showroomInfo))
                    .then(object : ApiCallback<List<ShowroomInfo>>() {
                        override fun onCompleted(showroomInfos: List<ShowroomInfo>) {
                            LoadingIndicator.hide()
                            if (showroomInfos.isEmpty()) {
                                ToastUtils.show(context, R.string.collection_not_available)
                            } else {
                                runWhenAdded {
                                    val presenter = PostCubePresenters.openWithShowroomInfos(
                                        this@NotificationPage,
                                        listOf(showroomInfo),
                                        showroomInfo
                                    )
                                    val arg = presenter.arguments
                                    if (arg != null) {
                                        // The view_source value is the same one onPostAction
                                        // compares against, which is how the presenter gets closed
                                        // again.
                                        arg.putString("view_source", "event_saved_collection")
                                        arg.putParcelable("profile_showroom_source", Parcels.wrap(showroomInfo))
                                    }
                                    FeedUtils.openPresenter(this@NotificationPage, presenter, ArrayList(), null)
                                }
                            }
                        }

                        override fun onError(e: ResponseException) {
                            super.onError(e)
                            LoadingIndicator.hide()
                            // The not-found dialog appears only when the showroom has no uploading
                            // posts; otherwise the error just hides the loading indicator.
                            if (showroomInfo.getUploadingPosts().size == 0) {
                                val builder = DialogBuilder.create(context)
                                builder.setMessage(R.string.feed_not_found)
                                builder.create()
                                builder.dismissOnClick()
                                showPopup(builder)
                            }
                        }
                    })
            }

            override fun onMapClick(event: Event) {
                openDiscoverPage(event.position)
            }

            override fun onHashtagClick(event: Event) {
                openHashtagPage(event)
            }

            // Shows the event's argument text as the dialog message.
            override fun onMessageClick(event: Event) {
                val builder = DialogBuilder.create(context)
                builder.create()
                builder.setMessage(event.argument)
                builder.show()
            }

            // Shows a dialog about insights upgrading whose only button dismisses it.
            override fun onUpgradingClick(event: Event) {
                val dialog = RoundedAppDialog(context!!)
                dialog.setDescription(R.string.insights_upgrading)
                dialog.setPositiveButton(R.string.ok, object : Callback {
                    override fun call() {
                        dialog.dismiss()
                    }
                })
                showDialog(dialog)
            }

            // The fragment is captured once so the inner callback can reach it. The post is
            // fetched with the event's campaign id; on success the insights page opens, and a
            // post-not-found error shows a dialog, while other errors only hide the indicator.
            override fun openInsightsPage(event: Event) {
                val fragment: NotificationPage = this@NotificationPage
                LoadingIndicator.show(fragment.context)
                PostApi.getPost(event.postMin.id, event.campaignId)
                    .then(object : ApiCallback<Post>() {
                        override fun onCompleted(result: Post) {
                            fragment.runWhenAdded {
                                LoadingIndicator.hide()
                                PostInsightsPage.open(fragment, result)
                            }
                        }

                        override fun onError(e: ResponseException) {
                            super.onError(e)
                            LoadingIndicator.hide()
                            if (PostUtils.isPostNotFound(e)) {
                                val builder = DialogBuilder.create(fragment.context)
                                builder.setMessage(R.string.feed_not_found)
                                builder.create()
                                builder.dismissOnClick()
                                fragment.showPopup(builder)
                            }
                        }
                    })
            }

            // Same tag parsing as onPostClick, but the caller decides fromMarker, which controls
            // whether the parsed times are passed on.
            override fun onPostVideoClick(event: Event, fromMarker: Boolean) {
                var eventTime: Long = 0
                var videoSeekTime: Long = 0
                if (event.tag.isNotEmpty()) {
                    try {
                        eventTime = event.splitTag()[0].toLong()
                        videoSeekTime = event.splitTag()[1].toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                openPostVideoById(
                    postId = event.postMin.id,
                    fromMarker = fromMarker,
                    eventTime = eventTime,
                    videoSeekTime = videoSeekTime
                )
            }

            // Logs two analytics events and opens the follow requests page; its result comes back
            // through deliverResult under FollowRequestsPage.pageKey.
            override fun onFollowRequestClick() {
                Logger.debug(TAG, "onFollowRequestClick FollowRequestsPage")
                Analytics.logEvent("Notification_FollowRequestsClick")
                Analytics.logEvent("Profile", "FollowRequest")
                FollowRequestsPage.show(this@NotificationPage, followRequestStatus)
            }

            override fun onUpgradeClick(event: Event) {
                startFragment(UpgradeAccountFragment(), null)
            }

            // Loads the post by id with an empty campaign id before opening engagements;
            // sourceFrom is 1 when the tap came from the map and 0 otherwise. Only success is
            // handled here.
            override fun openEngagementsPage(postId: String, fromMap: Boolean) {
                PostApi.getPost(postId, "").then(object : ApiCallback<Post>() {
                    override fun onCompleted(post: Post) {
                        val sourceFrom = if (fromMap) 1 else 0
                        runWhenAdded {
                            EngagementsPage.launch(this@NotificationPage, post, sourceFrom)
                        }
                    }
                })
            }

            override fun onBizUrlClick(url: String, fromMap: Boolean) {
                // The activity check keeps requireActivity from throwing when the fragment is
                // detached.
                if (activity != null) {
                    BizBrowserActivity.launch(requireActivity(), url, fromMap)
                }
            }

            // Parses the tag the same way as onPostVideoClick, then opens the post with the
            // event's campaign id through openPostFromEvent.
            override fun onEventPostClick(event: Event, fromMarker: Boolean) {
                var eventTime: Long = 0
                var videoSeekTime: Long = 0
                if (event.tag.isNotEmpty()) {
                    try {
                        eventTime = event.splitTag()[0].toLong()
                        videoSeekTime = event.splitTag()[1].toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                openPostFromEvent(event, fromMarker, eventTime, videoSeekTime)
            }
        })
        return adapter
    }

    /**
     * Does nothing when offline. Otherwise starts an activity for the "open_discover_page" action
     * with the event position and a zoom of 14.5, through startActivitySafely.
     */
    private fun openDiscoverPage(position: LatLng) {
        if (!NetworkUtils.isConnected(context)) {
            return
        }
        val intent = Intent("open_discover_page")
        intent.putExtra("position", position)
        intent.putExtra("zoom", 14.5f)
        startActivitySafely(intent)
    }

    private fun openHashtagPage(event: Event) {
        HashtagPage.launch(this, event.argument, HashtagPage.Source.Notification, null)
    }

    /**
     * Offline taps are ignored. Otherwise it first loads one post of the user, then the user's
     * profile, sets the profile's lastPlace to that post's place and shows the journey map. An
     * error whose event is an ApiError shows a dialog naming the user's uid; other errors are only
     * printed.
     */
    private fun openJourneyMap(user: User, position: LatLng) {
        if (!NetworkUtils.isConnected(context)) {
            return
        }
        Geo.postsOfUser(user.id, Pagination.create<String>(1))
            .then(object : ApiCallback<List<Post>>() {
                override fun onCompleted(posts: List<Post>) {
                    DeviceManager.fetchProfile(user)
                        .then(object : ApiCallback<UserProfile>() {
                            override fun onCompleted(userProfile: UserProfile) {
                                userProfile.lastPlace = posts.first().geo.place
                                JourneyMapPage.show(this@NotificationPage, userProfile)
                            }
                        })
                }

                override fun onError(e: ResponseException) {
                    e.printStackTrace()
                    if (e.getEvent<ApiError?>() is ApiError) {
                        val builder = DialogBuilder.create(context)
                        builder.setMessage(getString(R.string.no_videos_for_someone, user.uid))
                        builder.create()
                        showPopup(builder)
                    }
                }
            })
    }

    /**
     * Follower milestones open the first user's followers list; any other category opens a profile
     * only when the event has exactly one user, so multi-user events do nothing here.
     */
    private fun openProfile(event: Event) {
        if (event.category == Event.Category.MILESTONE_FOLLOWERS) {
            ProfileFollowersPage.openByUser(this, event.users[0])
        } else {
            if (event.users.size == 1) {
                ProfilePageNew.openUser(this@NotificationPage, event.users[0])
            }
        }
    }

    /**
     * Shared by the location taps: loads one post of the event's place and hands it to handler,
     * unless the post id is one FeedUtils.isSantaSticker matches, in which case that post's geo
     * opens on the map. Offline calls return silently and errors are only printed.
     */
    private fun openPlaceVideosPage(event: Event, fromMap: Boolean, handler: (Post) -> Unit) {
        if (!NetworkUtils.isConnected(context)) {
            return
        }

        val placeId: String = event.placeId
        Geo.postsOfPlace(null, placeId, Pagination.create<String>(1))
            .then(object : ApiCallback<Any>() {
                override fun onCompleted(source: Any) {
                    runWhenAdded {
                        // A GeoInfo result means the place lookup returned place data instead of a
                        // post list; it opens the map only when the tap came from the map.
                        if (source is GeoInfo) {
                            if (fromMap) {
                                openSingleMapPage(source)
                            } else {
                                val builder = DialogBuilder.create(context)
                                builder.setMessage(R.string.feed_not_found)
                                builder.create()
                                builder.dismissOnClick()
                                builder.show()
                            }
                        } else {
                            val feeds = source as List<Post>
                            val post = feeds.first()
                            if (FeedUtils.isSantaSticker(post.id)) {
                                openSingleMapPage(post.geo)
                            } else {
                                handler(post)
                            }
                        }
                    }
                }

                override fun onError(e: ResponseException) {
                    e.printStackTrace()
                }
            })
    }

    /**
     * NetworkUtils.checkConnection decides whether the map page is shown.
     */
    private fun openSingleMapPage(geo: GeoInfo) {
        NetworkUtils.checkConnection(context) {
            SingleMapPage.showInfo(this@NotificationPage, geo)
        }
    }

    /**
     * Notification_VideoClick is logged on every call, Post_Notification_View only when online.
     * Start and seek times reach PostPage only when fromMarker is true; nothing opens when
     * offline.
     */
    private fun openPostVideoById(postId: String, fromMarker: Boolean, eventTime: Long, videoSeekTime: Long) {
        Analytics.logEvent("Notification_VideoClick")
        if (NetworkUtils.isConnected(context)) {
            Analytics.logEvent("Post_Notification_View")
            if (fromMarker) {
                PostPage.openPost(this, Post(postId), eventTime = eventTime, seekTime = videoSeekTime)
            } else {
                PostPage.openPost(this, Post(postId))
            }
        }
    }

    /**
     * Like openPostVideoById but also passes the event's campaign id and does not log
     * Notification_VideoClick.
     */
    private fun openPostFromEvent(event: Event, fromMarker: Boolean, eventTime: Long, videoSeekTime: Long) {
        if (NetworkUtils.isConnected(context)) {
            Analytics.logEvent("Post_Notification_View")
            if (fromMarker) {
                PostPage.openPost(this, Post(event.postMin.id), cmpId = event.campaignId, eventTime = eventTime, seekTime = videoSeekTime)
            } else {
                PostPage.openPost(this, Post(event.postMin.id), cmpId = event.campaignId)
            }
        }
    }

    /**
     * loadEvents supplies the next page and refreshEvents the newest batch; both hand their list
     * to the callback.
     */
    private fun loadMoreEvents(callback: (List<Event>) -> Unit) {
        ServiceRegistry.getInstance(context).eventManager.loadEvents(callback)
    }

    private fun loadLatestEvents(callback: (List<Event>) -> Unit) {
        ServiceRegistry.getInstance(context).eventManager.refreshEvents(callback)
    }

    /**
     * Public accounts only need events, so the rows are rendered directly in queryNewEvents.
     * Private accounts also need the follow request status, and the two requests may finish in any
     * order.
     */
    private fun queryData() {
        if (!UserConfig.isPrivate()) {
            queryNewEvents(null)
            return
        }

        // completes once both the follow request status and the newest events have arrived
        val task = CompletionBarrier(2)
        task.addListener(
            object : Callback {
                override fun call() {
                    runWhenAdded {
                        // Clears everything after the title row before rebuilding, so a
                        // pull-to-refresh cannot leave old rows behind.
                        mAdapter.removeRange(1, mAdapter.itemCount)
                        // The follow-request row goes right after the title and before the events;
                        // with no pending requests the loading wave is stopped instead.
                        if (followRequestStatus.count > 0) {
                            mAdapter.appendItem(Event(Event.Category.REQUEST_FOLLOWER))
                        } else {
                            refreshRecyclerView()
                        }

                        mAdapter.appendItems(events)
                        swipeRefreshLayout.isRefreshing = false
                        warningView?.refresh()
                        warningView?.visibility = View.VISIBLE
                        // A first load of fewer than 15 events is followed by a request for
                        // another page once these rows are in place.
                        if (events.size < 15) {
                            queryMoreEvents()
                        }
                    }
                }
            }
        )

        Logger.debug(TAG, "NotificationPage queryData")
        // This callback and queryNewEvents each complete one of the barrier's two slots; the
        // listener runs only after both.
        ServiceRegistry.getInstance(context).requestManager.fetchRequestStatus { status ->
            followRequestStatus = status
            task.complete()
        }
        queryNewEvents(task)
    }

    /**
     * Called by the list's load listener and after a short first load. Every path ends the
     * footer's loading state, and an empty page marks the list as fully loaded.
     */
    private fun queryMoreEvents() {
        Logger.debug(TAG, "queryMoreEvents current size:" + events.size)
        if (!NetworkUtils.isConnected(context) || !hasMoreEvents) {
            swipeRefreshLayout.setLoading(false)
            return
        }
        loadMoreEvents { moreEvents ->
            checkUpgradeEvent(moreEvents)
            runWhenAdded {
                if (moreEvents.isEmpty()) {
                    hasMoreEvents = false
                }
                swipeRefreshLayout.setLoading(false)
                // Pages are appended to the adapter only, so events keeps holding the newest
                // batch.
                mAdapter.appendItems(moreEvents)
                warningView?.refresh()
                warningView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Offline, it stops the refresh spinner, shows the empty-state view and stops the loading wave
     * without requesting anything. Online, it replaces events with the newest batch and either
     * renders it or completes the barrier task, depending on whether queryData passed one.
     */
    private fun queryNewEvents(task: CompletionBarrier?) {
        Logger.debug(TAG, "queryNewEvents current size:" + events.size)
        if (!NetworkUtils.isConnected(context)) {
            swipeRefreshLayout.isRefreshing = false
            warningView?.refresh()
            warningView?.visibility = View.VISIBLE
            refreshRecyclerView()
            return
        }
        swipeRefreshLayout.isRefreshing = true
        loadLatestEvents { newEvents ->
            checkUpgradeEvent(newEvents)
            events.clear()
            events.addAll(newEvents)
            // With no task the rows are rendered here. With a task, the CompletionBarrier callback
            // renders them after the follow request status also arrives.
            if (task == null) {
                runWhenAdded {
                    mAdapter.removeRange(1, mAdapter.itemCount)
                    if (newEvents.isNotEmpty()) {
                        mAdapter.appendItems(newEvents)
                    } else {
                        refreshRecyclerView()
                    }
                    swipeRefreshLayout.isRefreshing = false
                    warningView?.refresh()
                    warningView?.visibility = View.VISIBLE
                }
            } else {
                task.complete()
            }
            // Without a task, a first load of fewer than 15 events is followed at once by a
            // request for another page.
            if (task == null && events.size < 15) {
                queryMoreEvents()
            }
        }
    }

    /**
     * Logs the upgrade-shown analytics event at most once per batch, stopping at the first event
     * whose view type is UPGRADE.
     */
    private fun checkUpgradeEvent(moreEvents: List<Event>) {
        for (event in moreEvents) {
            if (event.category.type == Event.ViewType.UPGRADE) {
                Analytics.logEvent("Notification_UpgradeOA_Show")
                break
            }
        }
    }

    /**
     * Only stops the loading wave of the wrapping adapter; the cast allows a null adapter, in
     * which case nothing happens.
     */
    private fun refreshRecyclerView() {
        val adapter = recyclerView.adapter as AppRecyclerView.LoadingWaveAdapter<*>?
        if (adapter != null) {
            adapter.stopLoading()
        }
    }

    /**
     * Marks the first event of the newest batch as read before leaving; with no events nothing is
     * marked.
     */
    override fun onBackPressed(): Boolean {
        if (events.size > 0) {
            ServiceRegistry.getInstance(context).eventManager.markAsRead(events[0])
        }
        return super.onBackPressed()
    }

    /**
     * Builds the empty-state view, the title row, the list and the refresh handlers. It relies on
     * mAdapter from onCreate and on the layout's recyclerView, swipeRefreshLayout and actionBar.
     */
    override fun onFragmentCreated(
        root: View,
        savedInstanceState: Bundle?
    ) {
        super.onFragmentCreated(root, savedInstanceState)
        setScreenName("Notification_View")
        Analytics.logScreen("Activity_list")
        Analytics.logScreen("Challenge")
        ProfileApi.prefetch()
        warningView = WarningView(context)
        warningView!!.setContent(R.drawable.pic_no_activity_pic, R.string.no_activity, R.string.no_activity_desc)
        warningView!!.setContainer(rootView)
        // The empty-state view counts as needed while the adapter holds fewer than 2 items, that
        // is, only the title row or nothing.
        warningView!!.setShowCondition(Supplier { mAdapter.getItems().size < 2 })
        // The empty-state view is placed DisplayUtils.dpToPx(200) from the top.
        warningView!!.setMarginSupplier(TopMarginSupplier)
        // This title row is index 0 that every removeRange(1, ...) call keeps.
        mAdapter.appendItem(Event(Event.Category.NOTIFICATION_TITLE))

        actionBar.setButtonClickListener(
            0,
            View.OnClickListener { onBackPressed() }
        )

        recyclerView.layoutManager = AppLinearLayoutManager(recyclerView.context)
        recyclerView.itemAnimator = HiddenItemAnimator()
        recyclerView.adapter = LoadingAdapter(recyclerView, recyclerView.context, mAdapter, this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val offset: Int = layoutManager.findFirstVisibleItemPosition()
                // The toolbar title appears once the first visible position is past 0, meaning the
                // title row has scrolled out of view.
                actionBar.setTitleVisible(offset > 0)
            }
        })

        swipeRefreshLayout.run {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // Hides the empty-state view, resumes the loading wave, re-enables paging and
                // clears all rows but the title before queryData loads fresh data.
                override fun onRefresh() {
                    Logger.debug(TAG, "onRefresh")
                    runWhenAdded {
                        warningView?.visibility = View.GONE
                        val adapter = recyclerView.adapter as AppRecyclerView.LoadingWaveAdapter<*>?
                        if (adapter != null) {
                            adapter.resumeLoading()
                        }
                        hasMoreEvents = true
                        mAdapter.removeRange(1, mAdapter.itemCount)
                        reset()
                        queryData()
                    }
                }
            })
            setOnLoadListener(object : AppSwipeRefreshLayout.OnLoadListener {
                override fun onLoad() {
                    Logger.debug(TAG, "onLoading")
                    queryMoreEvents()
                }
            })
        }
        // The receiver handles both actions below; network changes toggle load-more and a user
        // refresh can drop an upgrade event.
        registerAlwaysReceiver(broadcastReceiver, "ev.NetworkStateChanged", "ev.UserRefresh")
    }

    /**
     * Handles only results from the follow requests page that carry data; other request codes just
     * get the base handling.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)
        Logger.debug(
            TAG, "onFragmentResult " +
                    "requestCode:" + requestCode + " " +
                    "resultCode:" + resultCode + " " +
                    "RC_OPEN:" + FollowRequestsPage.pageKey
        )
        if (requestCode == FollowRequestsPage.pageKey && data != null) {
            val timestamp = data.getLong("timestamp")
            context?.let {
                // The stored timestamp only moves forward: with 500 stored, a returned 400 leaves
                // 500, while 700 replaces it.
                if (timestamp > UserPrefs.getInstance(it).getLong("notification_follow_request_view:timestamp", 0)) {
                    UserPrefs.getInstance(it).edit().putLong(
                        "notification_follow_request_view:timestamp",
                        timestamp
                    ).apply()
                }
            }

            // With no pending requests left, the follow-request row is taken out before the list
            // is redrawn.
            if (followRequestStatus.count == 0) {
                mAdapter.removeItem(Event(Event.Category.REQUEST_FOLLOWER))
            }
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        Analytics.logEvent("Notification_Main")
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.hide()
        toolbar.clearMenu()
    }

    /**
     * Closes the collection presenter opened from openCollectionPostPage, recognised by its
     * view_source.
     */
    override fun onPostAction(
        presenter: PostCubePresenter<*, *>,
        viewSource: String,
        data: Bundle
    ) {
        if ("event_saved_collection" == viewSource) {
            presenter.closeWithView(this, view)
        }
    }

    /**
     * Resets paging before starting the first query; setLoadCompleted is called right away, while
     * the data is still loading asynchronously.
     */
    override fun onLoadData() {
        super.onLoadData()
        Logger.debug(TAG, "onLoadPage queryData")
        hasMoreEvents = true
        queryData()
        setLoadCompleted(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = onCreateAdapter()
    }

    /**
     * Ignores broadcasts that arrive while the fragment is not added, since the handlers touch
     * views and lists.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (!isAdded) {
                return
            }
            val action = intent.action ?: return
            when (action) {
                "ev.UserRefresh" -> {
                    // When the user refresh reports an upgrade, only the first UPGRADE-type event
                    // is removed from events; the loop stops there, so the shrinking list is never
                    // indexed past its end. Adapter rows are not changed here.
                    if (intent.hasExtra("upgrade_biz") && intent.getBooleanExtra("upgrade_biz", false)) {
                        val size = events.size
                        for (i in 0 until size) {
                            val item = events[i]
                            Logger.debug(TAG, "")
                            if (item.category.type == Event.ViewType.UPGRADE) {
                                events.removeAt(i)
                                break
                            }
                        }
                    }
                }

                "ev.NetworkStateChanged" -> {
                    // A missing extra counts as disconnected, which turns off load-more.
                    val connected = intent.getBooleanExtra("connected", false)
                    swipeRefreshLayout.setLoadEnabled(connected)
                }
            }
        }
    }

    /**
     * Pages posts of a place for the view-all page. A GeoInfo result or any error yields an empty
     * list; a post list first moves the pagination boundary by post id and is then passed on.
     */
    private object PlaceFeedLoader : ViewAllFramysPage.ItemLoader<String, String> {
        override fun load(target: String, pagination: Pagination<String>, cb: (List<Post>) -> Unit) {
            Geo.postsOfPlace(null, target, pagination).then(object : ApiCallback<Any>() {
                override fun onCompleted(source: Any) {
                    if (source is GeoInfo) {
                        cb.invoke(ArrayList())
                    } else {
                        val photos = source as List<Post>
                        pagination.updateBoundary(photos, PostIdMapper)
                        cb.invoke(photos)
                    }
                }

                override fun onError(e: ResponseException) {
                    super.onError(e)
                    cb.invoke(ArrayList())
                }
            })
        }
    }


    /**
     * Wraps the notification adapter with one footer row using the notification loading layout,
     * with a load-more threshold of 1.
     */
    private class LoadingAdapter
        (
        parentView: RecyclerView, context: Context?,
        adapter: RecyclerView.Adapter<AppRecyclerView.ItemViewHolder>, fragment: NotificationPage
    ) :
        AppRecyclerView.LoadingWaveAdapter<AppRecyclerView.ItemViewHolder>(context, adapter) {
        override fun getLoadMoreThreshold(): Int {
            return 1
        }

        override fun getFooterCount(): Int {
            return 1
        }

        override fun getLoadingLayoutId(): Int {
            return R.layout.notification_item_loading
        }
    }

    /**
     * Gives updateBoundary the post id to page by; a null post maps to null.
     */
    private object PostIdMapper : Function<Post, String> {
        override fun apply(post: Post?): String? {
            return post?.id
        }
    }

    // collapses the loading footer instead of animating its move
    private class HiddenItemAnimator : DefaultItemAnimator() {
        /**
         * Returning false tells RecyclerView no move animation was scheduled for the footer; all
         * other holders get the default move animation.
         */
        override fun animateMove(
            holder: RecyclerView.ViewHolder,
            fromX: Int,
            fromY: Int,
            toX: Int,
            toY: Int
        ): Boolean {
            if (holder is AppRecyclerView.LoadingWaveAdapter.WaveViewHolder) {
                holder.itemView.visibility = View.GONE
                holder.itemView.layoutParams.width = 0
                holder.itemView.layoutParams.height = 0
                return false
            }
            return super.animateMove(holder, fromX, fromY, toX, toY)
        }
    }

    /**
     * Passed to the warning view's setMarginSupplier in onFragmentCreated.
     */
    private object TopMarginSupplier : Supplier<Int> {
        override fun get(): Int {
            return DisplayUtils.dpToPx(200)
        }
    }

    companion object {
        /**
         * Used as the tag of every debug log here.
         */
        private val TAG = NotificationPage::class.java.simpleName

        /**
         * The bottom navigation flag is set on the new page before it is started from the given
         * fragment.
         */
        fun show(fragment: LayerFragment) {
            val child =
                NotificationPage()
            child.isBottomNavigationShown = true
            fragment.startFragment(child)
        }
    }
}
