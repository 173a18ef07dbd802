/*
 * Shows one user's posts on a map as points of interest, with avatars disabled and clustering off.
 * The location provider fetches up to 100 of the user's posts inside the queried bounds and splits
 * them into majors and minors. A `CompletionBarrier` hands the finished result back only after
 * that request completes. Tapping a video bubble loads the user's posts at that place and opens a
 * single-timeline presenter, and closing it animates back toward the bubble. `show` must set
 * `mUser` before the page starts, because every callback reads it.
 */
package com.talrato.placey.map

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.stream.Stream
import com.talrato.app.log.Logger
import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.map.widget.BaseVideoView
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Geo
import com.talrato.sdk.Pagination
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.collect.Lists

/**
 * [JourneyMapPage] shows the poi of a certain user on the map
 */
class JourneyMapPage : BaseMapPage2() {
    override fun createClusterConfig(): ClusterConfig {
        // never render items as clusters (points and avatars alike)
        return ClusterConfig(maxClusterZoom = 0f)
    }

    override fun createLocationProvider(): LocationProvider {
        return object : LocationProvider(this) {
            override fun onQueryTiles(bounds: LatLngBounds, callback: LocationProvider.LocationCallback<LocationProvider.LocationResult>) {
                // For the signed-in user, the cached `mUser` is replaced with the current one from
                // `UserConfig`, so the query uses up-to-date user data.
                if (mUser.isMe) {
                    // update with latest
                    mUser = UserConfig.getUser()
                }
                Logger.info(TAG, "onQueryTiles { user: " + mUser.id + " }")
                val resultBuilder = LocationProvider.LocationResult.LocationResultBuilder()
                // The count of 1 matches the single request below: one `countDown` fires the
                // completion callback. The builder is therefore delivered only after majors and
                // minors have been set.
                val latch = CompletionBarrier(1)
                latch.setOnComplete(object : Callback {
                    override fun call() {
                        callback.accept(resultBuilder.build())
                    }
                })
                Geo.getUserPosts(bounds, mUser.id, null, Pagination.create<Long>(100)).then(object : ApiCallback<List<Post>>() {
                    override fun onCompleted(posts: List<Post>) {
                        val list = posts.map { FeedUtils.toPointOfInterest(it) }
                        val major = ArrayList<PointOfInterest>()
                        val minor = ArrayList<PointOfInterest>(Lists.newArrayList<PointOfInterest>())
                        // Posts are split in response order. For example, with limit() = 5 and 12
                        // posts, the first 5 become majors and the remaining 7 become minors.
                        for (i in list.indices) {
                            if (major.size < limit()) {
                                major.add(list[i])
                            } else {
                                minor.add(list[i])
                            }
                        }

                        Logger.info(TAG, "onQueryTiles major -> " + major.size)
                        // Each minor point is passed to `PoiLogConsumer` for debug logging.
                        Stream.of(minor).forEach(PoiLogConsumer)
                        resultBuilder.setMajors(major)
                        resultBuilder.setMinors(minor)
                        latch.countDown()
                    }
                })
            }
        }
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        // The screen name depends on two flags, business account and own profile, which gives four
        // possible names.
        if (mUser.isBiz) {
            Analytics.trackScreen(if (mUser.isMe) "BP_JourneyMapMain" else "OBP_JourneyMap_Main")
        } else {
            Analytics.trackScreen(if (mUser.isMe) "Profile_JourneyMap_Main" else "OthersProfile_JourneyMap_Main")
        }

        actionBar?.setTitle(mUser.uid)

        // Major video views are ordered newest post first.
        majorVideoViewManager?.poiComparator = PoiRecencyComparator
    }

    /**
     * Focus requests are ignored on this page.
     */
    override fun setFocusEnabled(enable: Boolean) {
    }

    override fun isAvatarEnabled(): Boolean {
        return false
    }

    override fun createPresenter(source: List<PointOfInterest>, adsList: List<AdsPost>): PostCubePresenter<String, Int> {
        // The presenter is built from the ids of the source points, in the same order as the
        // source list.
        return PostCubePresenters.openWithUser(this, mUser, source.map { it.id }, adsList)
    }

    override fun openPoiPresenter(focusedItem: PointOfInterest, items: List<PointOfInterest>,
                             geoInfoCallback: Consumer<GeoInfo>?, poiCallback: Consumer<PointOfInterest>?,
                             closeCallback: Callback?, dismissCallback: Callback?) {
        val presenter = createPresenter(items, getAdsPosts())
        // The "poi" tag is not handled in `onClosePresenter`, so closing this presenter falls
        // through to the superclass.
        presenter.arguments?.putString("view_source", "poi")
        FeedUtils.openPresenter(this, presenter, getVisibleBounds(),
                Callback { poiCallback?.accept(focusedItem) }, closeCallback, dismissCallback)
    }

    override fun onBubbleClicked(view: BaseVideoView?, loop: Boolean) {
        // A bubble that is already loading ignores taps, which prevents duplicate requests from
        // rapid clicks.
        if (view == null || view.isLoading()) return
        view.setLoading(true)

        val userGeo = view.userGeo!!
        val user = userGeo.user
        // A bare `Post` carrying only the id of `postMin` marks the post the timeline should open
        // on.
        val post = Post()
        post.id = view.userGeo!!.postMin.id

        Logger.debug("[onAvatarClick] user -> " + user.id)

        // Playback pauses during the request and resumes on both success and error.
        view.pause()
        Geo.getUserPlacePosts(user.id, userGeo.place.id, Pagination.create<Long>(100))
                .then(object : ApiCallback<List<Post>>() {
                    override fun onCompleted(posts: List<Post>) {
                        runWhenAdded {
                            view.play()

                            Logger.debug("[onAvatarClick] current feed -> " + post.id)
                            Stream.of(posts).forEach(PostLogConsumer.AVATAR_CLICK_LOG)

                            // The bubble's on-screen rectangle is stored as "view_rect" so that
                            // `onClosePresenter` can close toward its center.
                            val rect = Rect()
                            view.getGlobalVisibleRect(rect)
                            val presenter = PostCubePresenters.openWithUserPostsSingleTimeline(this@JourneyMapPage, user, posts, post)
                            presenter.arguments?.putString("view_source", "poi_user")
                            presenter.arguments?.putParcelable("view_rect", rect)
                            topFragment?.run { FeedUtils.openPresenter(this, presenter, null, null, null, null) }

                            // The loading flag is cleared 500 ms after opening, so taps stay
                            // blocked until then.
                            postDelayedAction({ view.setLoading(false) }, 500)
                        }
                    }

                    // On error, playback resumes and the loading flag clears at once, so the
                    // bubble can be tapped again.
                    override fun onError(e: ResponseException) {
                        super.onError(e)
                        view.play()
                        view.setLoading(false)
                    }
                })

        // This event is logged when the tap starts, whatever the outcome of the request.
        Analytics.logEvent("HomeMapAvatar", "Viewvideo")
    }

    override fun onClosePresenter(presenter: PostCubePresenter<*, *>?, viewSource: String, data: Bundle) {
        Logger.debug("onClosePresenter [$this] $viewSource")

        when (viewSource) {
            "poi_user" -> {
                restoreMap()
                presenter?.run {
                    val rect = arguments?.getParcelable<Rect>("view_rect")
                    rect?.run { closeWithTarget(this@JourneyMapPage, centerX(), centerY()) }
                }
            }
            else -> super.onClosePresenter(presenter, viewSource, data)
        }
    }

    override fun getMapStyleRes(): Int {
        return R.raw.no_poi_map_style
    }

    companion object {
        private val TAG = JourneyMapPage::class.java.simpleName

        fun show(host: LayerFragment, userProfile: UserProfile, position: LatLng? = null, showBottomNav: Boolean = true) {
            Logger.info(TAG, "show: $userProfile")
            // With no explicit position, the page centers on the profile's last place.
            val target = position ?: userProfile.lastPlace.position
            val page = JourneyMapPage()
            page.isBottomNavigationShown = showBottomNav
            // `mUser` is `lateinit`, so it must be set before the fragment starts; reading it
            // earlier would throw.
            page.mUser = userProfile.user
            host.startFragment(page, bundleOf("position" to target, "zoom" to 14.5f))
        }
    }

    /**
     * Assigned only by `show`, and replaced in `onQueryTiles` when the user is the signed-in one.
     */
    private lateinit var mUser: User
}
