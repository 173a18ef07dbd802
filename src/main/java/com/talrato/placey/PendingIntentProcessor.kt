/*
 * Routes an incoming launch intent to a screen once the user is signed in. push stores the latest
 * non-null intent. process later logs a one-time open event, then tries handleDeepLink,
 * handleReferrer and handleGcmNotification in that order against the top fragment, and stops at
 * the first that reports success. The push type read in process is kept in a field.
 * handleGcmNotification reads it for analytics and to choose how a post notification opens.
 * Several targets load data through API callbacks and open their page only when the response
 * arrives.
 */
package com.talrato.placey

import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.SingleMapPage
import com.talrato.placey.model.Event
import com.talrato.placey.model.FollowRequestStatus
import com.talrato.placey.model.message.MessageRequestStatus
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.ui.common.BrowserActivity
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.messsage.MessagePage
import com.talrato.placey.ui.messsage.MessageRequestsPage
import com.talrato.placey.ui.notification.NotificationPage
import com.talrato.placey.ui.notification.FollowRequestsPage
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.post.PostInsightsPage
import com.talrato.placey.ui.post.PostPage
import com.talrato.placey.ui.post.utils.PostUtils
import com.talrato.placey.ui.profile.ProfilePageNew
import com.talrato.placey.ui.profile.followers.ProfileFollowersPage
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.TimeFormatter
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Geo
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.RecommendApi
import com.talrato.sdk.api.ShowroomApi
import com.talrato.sdk.api.EventApi2
import com.google.android.gms.maps.model.LatLng
import org.parceler.Parcels

/**
 * Holds at most one pending intent at a time and consumes it on the first process call that has a
 * fragment and an intent action.
 */
class PendingIntentProcessor {

    /**
     * Set by push and cleared by process only after a handling attempt. It stays pending while
     * there is no access token, no fragment or no action.
     */
    private var pendingIntent: Intent? = null

    /**
     * Type extra of the most recently tracked intent. It is not reset when the intent is consumed,
     * so the value survives into later process calls.
     */
    private var pushType: String = ""

    /**
     * A null intent is ignored, so an earlier pending intent survives. A newer non-null intent
     * replaces an unprocessed one.
     */
    fun push(intent: Intent?) {
        Logger.info(tag, "push: ${Dumps.toDebugString(intent)}")
        if (intent != null)
            pendingIntent = intent
    }

    /**
     * Returns true only when one of the three handlers reports success. Without an access token
     * nothing is tracked or cleared, so a later call after sign-in handles the same intent.
     */
    fun process(fragment: LayerFragment?): Boolean {
        Logger.info(tag, "process { top_fragment: $fragment, ${Dumps.toDebugString(pendingIntent)} }")

        if (!UserConfig.hasAccessToken()) {
            return false
        }

        pendingIntent?.let {
            // the open is tracked only once per intent
            if (it.hasExtra("type") && !it.getBooleanExtra("sent", false)) {
                pushType = it.getStringExtra("type")
                val trackingId = it.getStringExtra("tracking_id") ?: ""
                val trackingType = it.getStringExtra("tracking_type") ?: ""

                // Tracking id and tracking type default to empty strings when their extras are
                // absent.
                EventApi2.log(null, trackingType, null, null, null, null, null, null, trackingId, pushType ?: "")
                // The flag is stored on the intent itself, so it holds across process calls that
                // leave the intent pending.
                it.putExtra("sent", true)
            }
        }

        var processed = false
        // An intent without an action is neither dispatched nor cleared here.
        if (fragment != null && pendingIntent?.action != null) {
            pendingIntent?.let { intent ->
                processed = handleDeepLink(intent, fragment)
                if (!processed) {
                    processed = handleReferrer(intent, fragment)
                }
                if (!processed) {
                    processed = handleGcmNotification(intent, fragment)
                    // The open is tracked with the notification type whenever the GCM handler
                    // runs, whether or not it returned true.
                    if (intent.hasExtra("type")) Analytics.track("notif", "open", intent.getStringExtra("type"))
                }
                // Cleared after one attempt even when nothing handled it, so an unrecognised
                // intent is dropped rather than retried.
                pendingIntent = null
            }
        }

        return processed
    }

    /**
     * Tried only when handleDeepLink returned false, for example for a URI with no path or an
     * unknown host. A bare "p=" yields an empty id, which is still passed to openPostById and
     * counts as handled.
     */
    private fun handleReferrer(intent: Intent, fragment: LayerFragment): Boolean {
        // a "p=<id>" query opens the referenced post
        val data = intent.data
        if (data != null) {
            val query = data.query
            Logger.debug(tag, "onHandleReferrer:query: $query")
            // The id is everything after "p=" up to the next "&". For "p=abc&x=1" it is "abc".
            if (query?.startsWith("p=") == true) {
                val postId = query.substring(2).substringBefore('&')
                Logger.debug(tag, "onHandleReferrer { uri:$data, id: $postId }")
                PostPage.openPostById(fragment, postId)
                return true
            }
        }
        return false
    }

    private fun handleDeepLink(intent: Intent, fragment: LayerFragment): Boolean {
        val data = intent.data
        if (data != null) {
            // The first path character is dropped as the leading slash, so "/abc" gives the id
            // "abc". An empty path gives an empty id and a false result.
            val id = if (!TextUtils.isEmpty(data.path)) data.path!!.substring(1) else ""
            Logger.debug(tag, "onHandleDeepLink { uri:$data, id: $id }")
            if (TextUtils.isEmpty(id))
                return false

            // The host picks the page. A host not listed here returns false, which lets the
            // referrer handler try the URI.
            when (data.host) {
                "pst" -> {
                    PostPage.openPostById(fragment, id)
                    return true
                }

                "pfl" -> {
                    val user = User(id)
                    ProfilePageNew.openUser(fragment, user)
                    return true
                }

                "geo" -> {
                    SingleMapPage.openById(fragment, id)
                    return true
                }

                "ntf/0" -> {
                    PostPage.openPostById(fragment, id)
                    return true
                }

                "ntf/1" -> {
                    PostPage.openPostById(fragment, id)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Dispatches on intent.action. Branches that return true report the intent as handled.
     * Branches without a return still do their navigation but end at the final false: the two
     * browser actions, event, insight, campaign/refund, followers, follow request, nearby and
     * message request.
     */
    private fun handleGcmNotification(intent: Intent, fragment: LayerFragment): Boolean {
        Logger.debug(tag, "onHandleGcmNotification: ${Dumps.toDebugString(intent)}")
        when (intent.action) {
            "action_open_browser" -> {
                val url = intent.getStringExtra("url")
                // Nothing launches when the fragment has no activity.
                fragment.getActivity()?.apply {
                    BrowserActivity.launchUrl(this, url, "")
                }
            }
            "action_open_biz_browser" -> {
                val url = intent.getStringExtra("url")
                fragment.getActivity()?.apply {
                    BizBrowserActivity.launch(this, url)
                }
            }

            "action_event" -> NotificationPage.show(fragment)

            "action_post" -> {
                if ("likes" == pushType) Analytics.logEvent("Push_LikeReturn")
                val post = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))
                // Push type "9998" shows recommended posts anchored at this post through
                // PostListCallback. "2001" and "2002" show related posts through
                // PostListFallbackCallback. Any other type opens the post directly, passing cmpId
                // only when it is non-empty.
                if (pushType == "9998") {
                    Analytics.logEvent("Push_24hNotifReturn")
                    RecommendApi.getRecommendedPosts(post.postId).then(PostListCallback(fragment, post))

                } else if (pushType == "2001" || pushType == "2002") {
                    RecommendApi.getRelatedPosts(post.postId).then(PostListFallbackCallback(post, fragment))

                } else {
                    if (post != null) {
                        if (post.cmpId.isNotEmpty()) {
                            PostPage.openPost(fragment, post, cmpId = post.cmpId)
                        } else {
                            PostPage.openPost(fragment, post)
                        }
                    }
                }
                // Reported as handled at once, even while a recommended or related post list is
                // still loading.
                return true
            }

            "action_notif_map" -> {
                val event = Parcels.unwrap<Event>(intent.getParcelableExtra("data"))
                SingleMapPage.openById(fragment, event.placeId)
                return true
            }

            "action_collection_post" -> {
                val info = Parcels.unwrap<ShowroomInfo>(intent.getParcelableExtra("data"))
                openCollectionPostPage(fragment, info)
                return true
            }

            "action_location_info" -> {
                val event = Parcels.unwrap<Event>(intent.getParcelableExtra("data"))
                openLocationInfoPage(fragment, event)
                return true
            }

            "action_insight" -> {
                val post = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))
                // The indicator is shown before the request and hidden in both callbacks. On
                // error, the not-found dialog appears only when PostUtils classifies the error as
                // a missing post.
                LoadingIndicator.show(fragment.getContext())

                PostApi.getInsights(post.id, post.cmpId).then(object : ApiCallback<Post>() {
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
                            val feedNotExists = DialogBuilder.create(fragment.getContext())
                            feedNotExists.setMessage(R.string.feed_not_found)
                            feedNotExists.setCancelable(true)
                            feedNotExists.build()
                            fragment.showPopup(feedNotExists)
                        }
                    }

                })
            }

            "action_campaign", "action_refund" -> {
            }

            "action_location_post" -> {
                val showMap = intent.getBooleanExtra("show_map", false)
                val event = Parcels.unwrap<Event>(intent.getParcelableExtra("data"))
                openLocationPostPage(fragment, showMap, event)
                return true
            }

            "action_hashtag" -> {
                val hashtag = intent.getStringExtra("data")
                val position = intent.getParcelableExtra<LatLng>("position")
                openHashtagPage(fragment, hashtag, position)
                return true
            }

            "action_discover" -> {
                // The position is forwarded, together with a fixed zoom of 14.5f, to the activity
                // that handles the "open_discover_page" action.
                val position = intent.getParcelableExtra<Parcelable>("position") as Parcelable
                fragment.startActivitySafely(Intent("open_discover_page").putExtra("position", position).putExtra("zoom", 14.5f))
                return true
            }

            "action_profile" -> {
                if ("follows" == pushType) Analytics.logEvent("Push_FollowReturn")

                // Without a "data" extra, the signed-in user's own profile opens.
                val user = if (intent.hasExtra("data")) Parcels.unwrap<User>(intent.getParcelableExtra("data")) else UserConfig.getUser()
                ProfilePageNew.openUser(fragment, user)
                return true
            }

            "action_journey" -> {
                val user = Parcels.unwrap<User>(intent.getParcelableExtra("data"))
                openJourneyPage(fragment, user)
                return true
            }

            "action_followers" -> {
                Analytics.logEvent("Push_FollowReturn")
                val user = Parcels.unwrap<User>(intent.getParcelableExtra("data"))
                ProfileFollowersPage.openByUser(fragment, user)
            }

            "action_comment" -> {
                // Both mention spellings count as a mention return. Every other comment push
                // counts as a comment return.
                if ("montion_comments" == pushType || "mention_comments" == pushType) Analytics.logEvent("Push_MentionReturn")
                else Analytics.logEvent("Push_CommentReturn")

                val post = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))

                if (post != null) {
                    if (post.cmpId.isNotEmpty()) {
                        // Fixed zero timestamps are passed here. action_comment_reply reads them
                        // from the intent instead.
                        PostPage.openPost(fragment, post, cmpId = post.cmpId, commentAt = 0L, replyAt = 0L, showComment = true)
                    } else {
                        PostPage.openPost(fragment, post, commentAt = 0L, replyAt = 0L, showComment = true)
                    }
                }
                return true
            }

            "action_comment_reply" -> {
                Analytics.logEvent("Push_CommentReturn")
                val post = Parcels.unwrap<Post>(intent.getParcelableExtra("data"))

                if (post.cmpId.isNotEmpty()) {
                    // Both timestamps default to 0L when their extras are missing, which matches
                    // the values action_comment passes.
                    PostPage.openPost(fragment, post, cmpId = post.cmpId, commentAt = intent.getLongExtra("comment_cAt", 0L), replyAt = intent.getLongExtra("reply_cAt", 0L), showComment = true)
                } else {
                    PostPage.openPost(fragment, post, commentAt = intent.getLongExtra("comment_cAt", 0L), replyAt = intent.getLongExtra("reply_cAt", 0L), showComment = true)
                }
                return true
            }

            "action_follow_request" -> {
                Analytics.logEvent("Push_FollowReturn")
                openFollowRequestPage(fragment)
            }

            "action_message" -> {
                Analytics.logEvent("Push_MessageReturn")
                val user = Parcels.unwrap<User>(intent.getParcelableExtra<Parcelable>("data"))
                // A null unwrapped user skips navigation but still counts as handled.
                if (user != null)
                    MessagePage.openWithUser(fragment, user)
                return true
            }

            "action_nearby_popin" -> {
                // Starts the activity that handles "select_item", with the newsfeed layout id as
                // its data.
                fragment.startActivitySafely(Intent("select_item").putExtra("data", R.id.newsfeedLayout))
            }

            "action_message_request" -> {
                Analytics.logEvent("Push_MessageReturn")
                openMessageRequestPage(fragment)
            }
        }
        return false
    }

    /**
     * Checks the collection before opening it. An empty list from getShowrooms shows a toast. A
     * non-empty list opens the presenter for the original info, not the returned copies.
     */
    private fun openCollectionPostPage(fragment: LayerFragment, info: ShowroomInfo) {
        LoadingIndicator.show(fragment.getContext())
        ShowroomApi.getShowrooms(listOf(info)).then(object : ApiCallback<List<ShowroomInfo>>() {
            override fun onCompleted(infos: List<ShowroomInfo>) {
                LoadingIndicator.hide()
                if (infos.isEmpty()) {
                    ToastUtils.show(fragment.getContext(), R.string.collection_not_available)
                } else {
                    fragment.runWhenAdded { showPresenter(info) }
                }
                return
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                LoadingIndicator.hide()
                // The not-found dialog is skipped while the collection still has posts uploading.
                if (info.getUploadingPosts().size == 0) {
                    val feedNotExists = DialogBuilder.create(fragment.getContext())
                    feedNotExists.setMessage(R.string.feed_not_found)
                    feedNotExists.setCancelable(true)
                    feedNotExists.build()
                    fragment.showPopup(feedNotExists)
                }
            }

            // Tags the presenter arguments with the view source and the wrapped info before
            // FeedUtils opens it with a single empty post list.
            private fun showPresenter(info: ShowroomInfo) {
                val presenter = PostCubePresenters.openWithShowroomInfos(fragment, listOf(info), info)
                presenter.getArguments()?.putString("view_source", "event_saved_collection")
                presenter.getArguments()?.putParcelable("profile_showroom_source", Parcels.wrap(info))

                FeedUtils.openPresenter(fragment, presenter, listOf(ArrayList<Post>()))
            }


        })
    }

    private fun openJourneyPage(fragment: LayerFragment, user: User) {
    }

    private fun openFollowRequestPage(fragment: LayerFragment) {
        // The follow requests page opens only inside the callback, after the request status has
        // been fetched.
        ServiceRegistry.getInstance(fragment.context).requestManager.fetchRequestStatus { status: FollowRequestStatus ->
            Logger.debug(tag, "openFollowRequestPage FollowRequestsPage")
            FollowRequestsPage.show(fragment, status)
        }
    }

    private fun openMessageRequestPage(fragment: LayerFragment) {
        // As with follow requests, the page opens only once the message request status has loaded.
        ServiceRegistry.getInstance(fragment.context).messageManager.loadMessageRequestStatus { status: MessageRequestStatus ->
            MessageRequestsPage.open(fragment, status)
        }
    }

    private fun openHashtagPage(fragment: LayerFragment, hashtag: String, position: LatLng) {
        HashtagPage.launch(fragment, hashtag, HashtagPage.Source.Notification, null)
    }

    private fun openLocationPostPage(fragment: LayerFragment, showMap: Boolean, event: Event) {
        val placeId = event.placeId
        val pagination = Pagination.create<Long>(1)

        // The response is either a GeoInfo or a list whose first element is cast to a Post.
        Geo.getGeoInfo(null, placeId, pagination).then(object : ApiCallback<Any>() {
            override fun onCompleted(res: Any) {
                fragment.runWhenAdded {
                    if (res is GeoInfo) {
                        // With showMap the place info opens on the map. Without it, a not-found
                        // dialog is shown directly with show() rather than through
                        // fragment.showPopup.
                        if (showMap) {
                            SingleMapPage.showInfo(fragment, res)
                        } else {
                            val feedNotExists = DialogBuilder.create(fragment.getContext())
                            feedNotExists.setMessage(R.string.feed_not_found)
                            feedNotExists.setCancelable(true)
                            feedNotExists.build()
                            feedNotExists.show()
                        }

                    } else if (res is List<*>) {
                        val post = res[0] as Post

                        // Posts that FeedUtils flags by id open the map info for the post's geo
                        // instead of the post page.
                        if (FeedUtils.isSantaSticker(post.id)) {
                            SingleMapPage.showInfo(fragment, post.geo)
                        } else {
                            PostPage.openPost(fragment, post, placeId = event.placeId)
                        }
                    }
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                // Errors are only logged; no dialog or navigation follows.
                e.printStackTrace()
            }
        })
    }

    /**
     * Uses the same lookup as openLocationPostPage, but a GeoInfo always opens the map info.
     */
    private fun openLocationInfoPage(fragment: LayerFragment, event: Event) {
        val placeId = event.placeId
        val pagination = Pagination.create<Long>(1)

        Geo.getGeoInfo(null, placeId, pagination).then(object : ApiCallback<Any>() {
            override fun onCompleted(res: Any) {
                fragment.runWhenAdded {
                    if (res is GeoInfo) {
                        SingleMapPage.showInfo(fragment, res)
                    } else if (res is List<*>) {
                        val post = res[0] as Post
                        // The post's createdAt is compared with TimeFormatter.daysAgo(-3). A
                        // greater timestamp opens the place on the map; a smaller or equal one
                        // opens the post with the place id.
                        if (post.createdAt > TimeFormatter.daysAgo(-3)) {
                            SingleMapPage.openById(fragment, event.placeId)
                        } else {
                            PostPage.openPost(fragment, post, placeId = event.placeId)
                        }
                    }
                }
            }

            override fun onError(e: ResponseException) {
                super.onError(e)
                e.printStackTrace()
            }
        })
    }

    companion object {
        /**
         * The simple class name serves as the tag for every Logger call in this class.
         */
        private val tag = PendingIntentProcessor::class.java.simpleName
    }
}
