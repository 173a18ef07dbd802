/*
 * Builds PostCubePresenter instances for the different ways a post cube can be opened: over place
 * ids, places, home-map places, mixed discover items, a user's places or posts, a journey, a post
 * list, claimed places, a place collection, showrooms or tagged places. Each builder gives the
 * presenter its items (often with AdsPost entries merged in), a query strategy that turns one item
 * into a list of posts, and a "default_page" or "position" bundle argument. The presenter is
 * returned without being started, and the caller opens it through one of the open overloads. Most
 * place strategies run a callback chain: the raw list is passed on, an EntryAssignCallback stage
 * sets entry on every post, and a final stage fixes placements and puts pending Publisher uploads
 * in front. HomeMapNewLoader extends the home-map list when paging reaches the second-to-last
 * item, using a CompletionBarrier of one count that HomeMapNewCallback releases on both success
 * and error.
 */
package com.talrato.placey.ui.post

import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.app.core.CompletionBarrier
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.PlacePostList
import com.talrato.placey.model.ads.AdsPost
import com.talrato.placey.model.ads.Campaign
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.home.HomeMapPage
import com.talrato.placey.util.VideoCacheUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.ApiErrorReporter
import com.talrato.sdk.api.Geo
import android.text.TextUtils
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.Explore
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.TagPost
import com.talrato.placey.model.post.UserPosts
import com.talrato.placey.model.showroom.ShowroomInfo
import com.talrato.placey.model.story.StreamlineUserStory
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.widget.DialogBuilder
import com.talrato.sdk.ApiError
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.api.ShowroomApi
import com.google.android.gms.maps.model.LatLngBounds
import org.parceler.Parcels

/**
 * Callbacks and query strategies used when opening the post cube.
 */
object PostCubePresenters {

    /** Log tag. */
    val tag: String = PostCubePresenter.TAG

    /** Stamps each loaded post with the entry it was opened from. */
    class EntryAssignCallback(private val entry: Int?) :
        ApiCallback<List<Post>>() {
        /**
         * Sets entry on every post in place, then calls complete with the same list. entry!! is
         * checked once per post, so a null entry throws NullPointerException only when a non-empty
         * list arrives. An empty list completes normally.
         */
        override fun onCompleted(source: List<Post>) {
            source.forEach { it.entry = entry!! }
            complete(source)
        }
    }

    /**
     * Logs the value, then calls complete with a new empty list when the value is a GeoInfo and
     * with the value itself otherwise.
     */
    class PlaceIdsCallback : ApiCallback<Any>() {
        override fun onCompleted(o: Any) {
            Logger.log(tag, "openWithPlaceIds: $o")
            complete(if (o is GeoInfo) arrayListOf<Any>() else o)
        }
    }

    /**
     * Same GeoInfo-to-empty-list mapping as PlaceIdsCallback, under its own log message.
     */
    class PlacesCallback : ApiCallback<Any>() {
        override fun onCompleted(o: Any) {
            Logger.log(tag, "openWithPlaces: $o")
            complete(if (o is GeoInfo) arrayListOf<Any>() else o)
        }
    }

    /**
     * Same GeoInfo-to-empty-list mapping as PlaceIdsCallback, under its own log message.
     */
    class HomeMapCallback : ApiCallback<Any>() {
        override fun onCompleted(o: Any) {
            Logger.log(tag, "openWithPlacesOnHomeMap: $o")
            complete(if (o is GeoInfo) arrayListOf<Any>() else o)
        }
    }

    // Receives a page of geo/get_infinite_posts_by_poi: marks its posts with
    // placement "1", stores the list in the ref holder and counts down. On
    // error the failure is reported and the countdown is released as well.
    class HomeMapNewCallback(
        private val resultRef: kotlin.jvm.internal.Ref.ObjectRef<PlacePostList>,
        private val loadedCallback: CompletionBarrier,
        private val firstPlaceId: String,
        private val pageToken: String,
    ) : ApiCallback<PlacePostList>() {
        /**
         * Posts are changed in place before the list is published through resultRef, so the
         * barrier listener already sees placement "1" on every post.
         */
        override fun onCompleted(result: PlacePostList) {
            result.items.forEach { p -> p.posts.forEach { it.placement = "1" } }
            // The store comes before countDown so that the listener in HomeMapNewLoader, which
            // reads resultRef.element, finds this page instead of the empty PlacePostList it was
            // seeded with.
            resultRef.element = result
            loadedCallback.countDown()
        }

        /**
         * resultRef is left as seeded here, so the listener finds empty items and reports them as
         * empty. Without this countDown, a failed request would leave the barrier's single count
         * pending and its listener would never run.
         */
        override fun onError(e: ResponseException) {
            super.onError(e)
            e.printStackTrace()
            ApiErrorReporter.report(
                "PostCubePresenters geo/get_infinite_posts_by_poi onError e:$e " +
                    "firstPlaceId:$firstPlaceId pageToken:$pageToken"
            )
            loadedCallback.countDown()
        }
    }

    /**
     * The simple class name of this object. The tag field above holds PostCubePresenter.TAG
     * instead, and the callback classes in this object log with that one.
     */
    val TAG: String = PostCubePresenters::class.java.simpleName

    /**
     * Acts only when the fragment is added. It stores the preloaded feeds, sets entry type 11 when
     * bounds is null and 10 otherwise, then starts the presenter for result with
     * PostCubePresenter.REQUEST_CODE inside runWhenAdded. When the fragment is not added, only the
     * log line runs and the presenter is left unconfigured.
     */
    @JvmStatic
    fun <ItemType, PageType> open(fragment: LayerFragment, presenter: PostCubePresenter<ItemType, PageType>,
                                  preloadPosts: List<List<Post>>, bounds: LatLngBounds?) {
        Logger.info(TAG, "openPostCubePresenter @ $fragment > $presenter:${preloadPosts.size}, ${fragment.isAdded}")
        if (fragment.isAdded) {
            presenter.setPreloadFeeds(preloadPosts)
            presenter.setEntryType(if (bounds == null) 11 else 10)
            fragment.runWhenAdded {
                fragment.startFragmentForResult(presenter, PostCubePresenter.REQUEST_CODE, null)
            }
        }
    }

    /**
     * Like the overload above, but it also hands over the preloaded paginations next to the feeds.
     * It sets no entry type, so the presenter keeps whatever entry type it already had.
     */
    @JvmStatic
    fun <ItemType, PageType> open(fragment: LayerFragment, presenter: PostCubePresenter<ItemType, PageType>,
                                  preloadPosts: List<List<Post>>, preloadPaginations: List<Pagination<PageType>>,
                                  bounds: LatLngBounds?) {
        Logger.info(TAG, "openPostCubePresenter @ $fragment > $presenter:${preloadPosts.size}:$preloadPaginations, ${fragment.isAdded}")
        if (fragment.isAdded) {
            presenter.setPreloadFeeds(preloadPosts)
            presenter.setPreloadPaginations(preloadPaginations)
            fragment.runWhenAdded {
                fragment.startFragmentForResult(presenter, PostCubePresenter.REQUEST_CODE, null)
            }
        }
    }

    /**
     * The pages are the place ids with the ads merged in at their positions. An ad page shows the
     * ad's post directly. A place page requests that place's posts, marks active campaign posts
     * with adsPlacement, and puts pending uploads first. Every failure resolves the page with an
     * empty list.
     */
    @JvmStatic
    fun openWithPlaceIds(fragment: LayerFragment, bounds: LatLngBounds?, items: List<String>,
                         defaultItem: String, adsList: List<AdsPost>,
                         adsPlacement: String): PostCubePresenter<String, String> {
        Logger.info(TAG, "openWithPlaceIds { default: $defaultItem, items: ${items.size} }")
        Logger.info(TAG, "openWithPlaceIds getInstreamAds: ${adsList.size}")
        val presenter = PostCubePresenter<String, String>()
        // item is either a place id from items or an AdsPost from adsList. The page and pagination
        // come from the presenter on each call.
        presenter.setQueryStrategy(items, adsList) { _, item, pagination, callback ->
            if (item is AdsPost) {
                Logger.info(TAG, "[openWithPlaceIds] item is AdsPost -> $item")
                // An ad page needs no request: it resolves at once with the single post carried by
                // the ad.
                callback(listOf(item.post))
            } else {
                Logger.info(TAG, "[openWithPlaceIds] item else -> $item")
                // item is cast to String here, so an item that is neither an AdsPost nor a String
                // throws ClassCastException. bounds may be null and is passed on unchanged.
                Geo.getPlacePosts(bounds, item as String, pagination)
                    .then(object : ApiCallback<List<Post>>() {
                        // Calls complete with the server list unchanged. The next stage,
                        // createPostsFilterHandler() with its default ordinal 0, then sets entry 0
                        // on every post.
                        override fun onCompleted(result: List<Post>) {
                            complete(result)
                        }
                    })
                    .then(createPostsFilterHandler())
                    .then(object : ApiCallback<List<Post>>() {
                        override fun onCompleted(result: List<Post>) {
                            for (post in result) {
                                val original: Any = item
                                if (original is Post && post.id == original.id) {
                                    post.cmpId = original.cmpId
                                    post.cmpOwner = original.cmpOwner
                                    post.cmpStatus = original.cmpStatus
                                    post.adId = original.adId
                                }
                                // Posts whose campaign status equals Campaign.STATUS_ACTIVE take
                                // the caller's adsPlacement. Every other post keeps the placement
                                // it came with.
                                if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                                    post.placement = adsPlacement
                                }
                            }
                            // posts still being published to this place come first
                            val posts = Publisher.getInstance(fragment.requireContext()).listTasks()
                                .filter { it.post.geo.id == item }
                                .map { it.post }
                                .sortedWith(FeedUtils.getNewestFirstComparator())
                                .toMutableList()
                            // Pending uploads, sorted by FeedUtils.getNewestFirstComparator(), precede
                            // the server results.
                            posts.addAll(result)
                            // With two pending uploads for this place and five server posts, the
                            // page receives seven posts: the two pending ones (newest first) and
                            // then the five in server order.
                            callback(posts)
                        }

                        override fun onError(e: ResponseException) {
                            Logger.warn(TAG, "onError:: $e, ${fragment.hasRootView()}")
                            val error = e.getEvent<Any?>()
                            // Error code 33 and every other error resolve the page, with an empty
                            // list.
                            if (error is ApiError && error.code == ApiError.NO_POST_FOR_POI) {
                                callback(emptyList())
                            } else {
                                callback(emptyList())
                            }
                        }
                    })
            }
        }

        // Because the index is taken over the merged list, it exceeds items.indexOf(defaultItem)
        // by the number of ads placed before the default item. It is -1 when defaultItem is
        // absent.
        BundleArgs.get(presenter).putInt("default_page", defaultPageWithAds(items, adsList, defaultItem))

        return presenter
    }

    /**
     * Same flow as openWithPlaceIds, but items may also hold ready Post objects. A Post item is
     * shown as a single-post page without a request, and plain strings are still loaded as place
     * ids with bounds and pagination.
     */
    @JvmStatic
    fun openWithPlaces(fragment: LayerFragment, bounds: LatLngBounds?, items: List<Any>,
                       defaultItem: Any, adsList: List<AdsPost>,
                       adsPlacement: String): PostCubePresenter<Any, String> {
        Logger.info(TAG, "openWithPlaces { default: $defaultItem, items: ${items.size} }")
        Logger.info(TAG, "openWithPlaces getInstreamAds: ${adsList.size}")
        val presenter = PostCubePresenter<Any, String>()
        presenter.setQueryStrategy(items, adsList) { _, item, pagination, callback ->
            if (item is Post) {
                Logger.info(TAG, "[openWithPlaces] item is post -> $item")
                callback(listOf(item))
            } else if (item is AdsPost) {
                Logger.info(TAG, "[openWithPlaces] item is AdsPost -> $item")
                callback(listOf(item.post))
            } else {
                Logger.info(TAG, "[openWithPlaces] item else -> $item")
                // Any item that is not a Post, an AdsPost or a String fails this cast.
                Geo.getPlacePosts(bounds, item as String, pagination)
                    .then(object : ApiCallback<List<Post>>() {
                        override fun onCompleted(result: List<Post>) {
                            complete(result)
                        }
                    })
                    .then(createPostsFilterHandler())
                    .then(object : ApiCallback<List<Post>>() {
                        override fun onCompleted(result: List<Post>) {
                            for (post in result) {
                                val original: Any = item
                                if (original is Post && post.id == original.id) {
                                    post.cmpId = original.cmpId
                                    post.cmpOwner = original.cmpOwner
                                    post.cmpStatus = original.cmpStatus
                                    post.adId = original.adId
                                }
                                if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                                    post.placement = adsPlacement
                                }
                            }
                            // posts still being published to this place come first
                            val posts = Publisher.getInstance(fragment.requireContext()).listTasks()
                                .filter { it.post.geo.id == item }
                                .map { it.post }
                                .sortedWith(FeedUtils.getNewestFirstComparator())
                                .toMutableList()
                            // As in openWithPlaceIds, the pending uploads for this place stay in
                            // front of the server results.
                            posts.addAll(result)
                            callback(posts)
                        }

                        override fun onError(e: ResponseException) {
                            Logger.warn(TAG, "onError:: $e, ${fragment.hasRootView()}")
                            val error = e.getEvent<Any?>()
                            // Error code 33 and every other error resolve the page, with an empty
                            // list.
                            if (error is ApiError && error.code == ApiError.NO_POST_FOR_POI) {
                                callback(emptyList())
                            } else {
                                callback(emptyList())
                            }
                        }
                    })
            }
        }

        BundleArgs.get(presenter).putInt("default_page", defaultPageWithAds(items, adsList, defaultItem))

        return presenter
    }

    /**
     * Differs from openWithPlaces in how a place is loaded. Geo.getPlaceFeeds takes only the place
     * id, with no bounds or pagination, and the entry set on the loaded posts is chosen per item
     * instead of the default 0.
     */
    @JvmStatic
    fun openWithPlacesOnHomeMap(fragment: LayerFragment, bounds: LatLngBounds?, items: List<String>,
                                defaultItem: String, adsList: List<AdsPost>,
                                adsPlacement: String): PostCubePresenter<String, String> {
        Logger.info(TAG, "openWithPlacesOnHomeMap { default: $defaultItem, items: ${items.size} }")
        Logger.info(TAG, "openWithPlacesOnHomeMap getInstreamAds: ${adsList.size}")
        val presenter = PostCubePresenter<String, String>()
        presenter.setQueryStrategy(items, adsList) { _, item, _, callback ->
            val entry = if (item is Post) item.entry else if (item is AdsPost) item.post.entry else 3
            if (item is Post) {
                callback(listOf(item))
            } else if (item is AdsPost) {
                callback(listOf(item.post))
            } else {
                // The pagination argument is discarded by this strategy (the lambda names it _),
                // so no paging state is sent with the request.
                Geo.getPlaceFeeds(item as String)
                    .then(object : ApiCallback<List<Post>>() {
                        // Passes the server list on unchanged. createPostsFilterHandler(entry)
                        // then stamps each post with the entry computed above for this item.
                        override fun onCompleted(result: List<Post>) {
                            complete(result)
                        }
                    })
                    .then(createPostsFilterHandler(entry))
                    .then(object : ApiCallback<List<Post>>() {
                        override fun onCompleted(result: List<Post>) {
                            for (post in result) {
                                val original: Any = item
                                if (original is Post && post.id == original.id) {
                                    post.cmpId = original.cmpId
                                    post.cmpOwner = original.cmpOwner
                                    post.cmpStatus = original.cmpStatus
                                    post.adId = original.adId
                                }
                                if (post.cmpStatus == Campaign.STATUS_ACTIVE) {
                                    post.placement = adsPlacement
                                }
                            }
                            // posts still being published to this place come first
                            val posts = Publisher.getInstance(fragment.requireContext()).listTasks()
                                .filter { it.post.geo.id == item }
                                .map { it.post }
                                .sortedWith(FeedUtils.getNewestFirstComparator())
                                .toMutableList()
                            posts.addAll(result)
                            callback(posts)
                        }

                        override fun onError(e: ResponseException) {
                            Logger.warn(TAG, "onError:: $e, ${fragment.hasRootView()}")
                            val error = e.getEvent<Any?>()
                            // Error code 33 and every other error resolve the page, with an empty
                            // list.
                            if (error is ApiError && error.code == ApiError.NO_POST_FOR_POI) {
                                callback(emptyList())
                            } else {
                                callback(emptyList())
                            }
                        }
                    })
            }
        }
        // This index is taken over items with the ads merged in at their positions.
        BundleArgs.get(presenter).putInt("default_page", defaultPageWithAds(items, adsList, defaultItem))
        return presenter
    }

    /**
     * Sets up a presenter over PlacePost items whose pages need no request of their own.
     * HomeMapNewLoader hands each item's posts to the callback and fetches more places when paging
     * reaches the second-to-last item. The method also sets the suggested users and their
     * position, fills a thumbnail id for a text ad on the default page, and moves the map camera
     * when a page is selected.
     */
    @JvmStatic
    fun openWithPlacesOnHomeMapNew(fragment: LayerFragment, items: List<PlacePost>,
                                   defaultItem: PlacePost, adsList: List<AdsPost>,
                                   adsPlacement: String,
                                   firstTimePageToken: String,
                                   suggestUsers: List<UserPosts>? = emptyList(),
                                   suggestPosition: Int? = 0): PostCubePresenter<PlacePost, String> {
        Logger.info(TAG, "openWithPlacesOnHomeMap { default: $defaultItem, items: ${items.size} }")
        Logger.info(TAG, "openWithPlacesOnHomeMap getInstreamAds: ${adsList.size}")
        val presenter = PostCubePresenter<PlacePost, String>()
        // Both suggestion parameters have non-null defaults, so only an explicit null skips the
        // matching setter.
        if (null != suggestPosition) {
            presenter.setSuggestPosition(suggestPosition)
        }
        if (null != suggestUsers) {
            presenter.setSuggestUsers(suggestUsers)
        }
        // The presenter is marked finished and preloading is switched off before the strategy is
        // set. New places reach it only through the addItems call in HomeMapNewLoader.
        presenter.setFinished(true)
        presenter.setPreloadEnabled(false)
        // A new HomeMapNewLoader is built on every call. It keeps nothing between calls, since its
        // only fields are the fragment and this presenter. item!! throws on a null item.
        presenter.setQueryStrategy(items, adsList) { page, item, pagination, callback ->
            HomeMapNewLoader(fragment, presenter).loadPlacePosts(page, item!!, pagination, callback)
        }

        // A plain indexOf over items. The ads are not merged into this index, unlike the place
        // builders that use defaultPageWithAds.
        val defaultPosition = items.indexOf(defaultItem)
        BundleArgs.get(presenter).putInt("default_page", defaultPosition)

        // text ads take the thumbnail of a neighbouring place's first post
        val post = defaultItem.posts
        // Applies only when the default place's first post is a text ad inside a campaign. The id
        // is taken from the previous place's first post when that place has posts, otherwise from
        // the next place's first post, otherwise it is empty. Example: default at index 2, place 1
        // empty, place 3 with posts gives place 3's first post id.
        if (post.isNotEmpty() && post[0].campaign.inCampaign() && post[0].campaign.isTextAds()) {
            val postThumbnailId = if (defaultPosition > 0 && items[defaultPosition - 1].posts.isNotEmpty()) {
                items[defaultPosition - 1].posts[0].postId
            } else if (defaultPosition < items.size - 1) {
                if (items[defaultPosition + 1].posts.isNotEmpty()) {
                    items[defaultPosition + 1].posts[0].postId
                } else {
                    ""
                }
            } else {
                ""
            }

            // The campaign object of the default place's first post is changed in place, so the
            // caller's defaultItem carries the id too.
            post[0].campaign.postThumbnailId = postThumbnailId
        }

        presenter.setPageSelectedListener(object : PostCubePresenter.OnPostPageSelectedListener {
            override fun onPostPageSelected(page: Int) {
                // page is 1-based against the swipe list: page 1 reads entry 0, and page 0 or
                // anything past the list size is ignored.
                if (page <= 0 || page > presenter.getSwipeList().size)
                    return

                val it = presenter.getSwipeList()[page - 1]

                // An ad moves the map only when its place has a valid position. A place moves it
                // unless its first post is a suggested-user post, and a place without posts still
                // moves it. The move is sent as an ev.ChangeMapCamera intent with the position
                // extra.
                if (it is AdsPost && it.post.geo.place.hasValidPosition()) {
                    val change = Intent("ev.ChangeMapCamera")
                        .putExtra("position", (it.post.geo.place.position))
                    fragment.startActivitySafely(change)
                } else if (it is PlacePost && (it.posts.isEmpty() || !it.posts[0].isSuggestUserPost)) {
                    val change = Intent("ev.ChangeMapCamera")
                        .putExtra("position", (it.placeInfo.position))
                    fragment.startActivitySafely(change)
                }
            }
        })
        return presenter
    }

    /**
     * Builds a presenter over mixed discover items, each turned into a post request by its type.
     * The ads are merged in before the default position is looked up. When outSuggestUsers is
     * given, it gets an empty entry at each ad position so that it stays index-aligned with the
     * merged list. The strategy is installed only once the fragment is added.
     */
    @JvmStatic
    fun openWithRecommendedDiscoverItems(fragment: LayerFragment, bounds: LatLngBounds? = null,
                                         recommendedItems: List<Any>, curItem: Any, adsList: List<AdsPost>,
                                         outSuggestUsers: ArrayList<List<Post>>?,
                                         feedPlacement: String = "13"): PostCubePresenter<*, *> {
        // ads are inserted at their positions, with an empty suggestion list for each
        val merged = ArrayList<Any>().apply { this.addAll(recommendedItems) }
        // Same merge as in defaultPageWithAds, done here because the merged list itself becomes
        // the presenter's items. ArrayList.add(pos, …) on outSuggestUsers throws
        // IndexOutOfBoundsException if that list holds fewer than pos entries.
        for ((idx, ad) in adsList.withIndex()) {
            val pos = ad.position + idx
            if (pos > merged.size)
                break
            merged.add(pos, ad)
            outSuggestUsers?.add(pos, listOf())
        }
        // -1 when curItem is not in the merged list. That value is stored as default_page
        // unchanged.
        val defaultPosition = merged.indexOf(curItem)

        // Logging only. The fields printed depend on the item's type, and a type not listed logs
        // nothing.
        when (curItem) {
            is ShowroomInfo -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { index: $defaultPosition, showroom_name: ${curItem.getSrmN()}, items: $merged }")
            is StreamlineUserStory -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { default: $curItem, user: ${curItem.user} items: ${merged.size} }")
            is TagPost -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { index: $defaultPosition, tag: ${curItem.tag}, items: ${merged.size} }")
            is HashtagInfo -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { index: $defaultPosition, tag: ${curItem.text}, items: ${merged.size} }")
            is GeoInfo -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { default: $curItem, items: ${merged.size} }")
            is Explore -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { curItem: $curItem, items: ${merged.size} }")
            is AdsPost -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { curItem: $curItem, items: ${merged.size} }")
            is HashtagInfo -> Logger.info(TAG, "openWithRecommendedPlacesAndTags { curItem: $curItem, items: ${merged.size} }")
        }
        val presenter = PostCubePresenter<Any, Any>()
        // Both providers resolve each item by its type.
        presenter.setTitleProvider { DiscoverTitleResolver.discoverTitle(it as Any) }
        presenter.setIconProvider { DiscoverIconResolver.iconFor(it as Any) }
        // Until the fragment is added, the presenter has neither items nor a strategy. The
        // default_page argument below is written right away either way.
        fragment.runWhenAdded {
            presenter.setQueryStrategy(merged, emptyList()) { page, item, pagination, callback ->
                pagination.setSize(20)
                // request is typed ApiCallback<*> because the branches produce different results,
                // and the chain below treats each of them as yielding a List<Post>. An item type
                // not matched by any branch falls to the final cast to GeoInfo and throws
                // ClassCastException.
                val request: ApiCallback<*> = when (item) {
                    is ShowroomInfo -> if (bounds != null) {
                        Geo.getShowroomPosts(bounds, item)
                    } else {
                        ShowroomApi.getShowroomPosts(item.owner.id, item.srmId, item.type,
                            pagination as Pagination<String>)
                    }
                    is StreamlineUserStory -> Geo.getUserPosts(bounds, item.user!!.id, item.latestPost.id,
                        pagination as Pagination<Int>)
                    is TagPost -> if (bounds != null) {
                        Geo.getHashtagPostsInBounds(item.tag, bounds, pagination as Pagination<Int>)
                    } else {
                        Geo.getHashtagPosts(item.tag, pagination as Pagination<Int>)
                    }
                    is HashtagInfo -> Geo.getHashtagPosts(item.text, pagination as Pagination<Int>)
                    is AdsPost -> PostApi.getPost(item.post.id, item.post.cmpId).then(object : ApiCallback<Post>() {
                        // The ad's post is fetched again, and the ad's campaign id, ad id, status,
                        // owner, message, action type and business url are copied onto the fresh
                        // post, with placement set to feedPlacement. A null result completes as a
                        // one-element list holding null.
                        override fun onCompleted(result: Post?) {
                            result?.cmpId = item.post.cmpId
                            result?.adId = item.post.adId
                            result?.placement = feedPlacement
                            result?.cmpStatus = item.post.cmpStatus
                            result?.cmpOwner = item.post.cmpOwner
                            result?.msg = item.post.msg
                            result?.actionType = item.post.actionType
                            result?.bizUrl = item.post.bizUrl
                            complete(listOf(result))
                        }
                    })
                    is Post -> Geo.getPlacePosts(bounds, item.geo.place.id, pagination)
                    is Explore -> when (item.type) {
                        // Explore type 1 loads the user's posts from its post. Type 3 fetches the
                        // ad's post again like the AdsPost branch and also copies the ad's
                        // campaign. Any other type loads the posts of its place.
                        1 -> {
                            val userPost = item.userPost
                            Geo.getUserPosts(null, userPost.user.id, userPost.post.id, pagination as Pagination<Int>)
                        }
                        3 -> PostApi.getPost(item.ads.postId, item.ads.cmpId).then(object : ApiCallback<Post>() {
                            override fun onCompleted(result: Post?) {
                                result?.cmpId = item.ads.cmpId
                                result?.adId = item.ads.adId
                                result?.placement = feedPlacement
                                result?.campaign = item.ads.campaign
                                result?.cmpStatus = item.ads.cmpStatus
                                result?.cmpOwner = item.ads.cmpOwner
                                result?.msg = item.ads.msg
                                result?.actionType = item.ads.actionType
                                result?.bizUrl = item.ads.bizUrl
                                complete(listOf(result))
                            }
                        })
                        else -> Geo.getPlacePosts(bounds, item.poi.place.id, pagination)
                    }
                    else -> Geo.getPlacePosts(bounds, (item as GeoInfo).place.id, pagination)
                }
                // The filter stage sets entry 0 on every post. Its flag is true only for GeoInfo,
                // TagPost and HashtagInfo items, and createSequencePostsFilterHandler only logs
                // that flag.
                request
                    .then(object : ApiCallback<List<Post>>() {
                        override fun onCompleted(result: List<Post>) {
                            complete(result)
                        }
                    })
                    .then(createSequencePostsFilterHandler(0,
                        item is GeoInfo || item is TagPost || item is HashtagInfo))
                    .then(object : ApiCallback<List<Post>>() {
                        override fun onCompleted(result: List<Post>) {
                            for (post in result) {
                                // A placement already sent by the server is kept, and
                                // feedPlacement fills only empty ones. Ad posts already hold
                                // feedPlacement from the fetch stage above.
                                if (post.placement.isEmpty()) {
                                    post.placement = feedPlacement
                                }
                            }
                            // Only GeoInfo items prepend pending uploads, and the uploads are
                            // matched by comparing place objects with ==, not by id.
                            if (item is GeoInfo) {
                                val geo = if (item is GeoInfo) item else (item as AdsPost).post.geo
                                val place = geo.place
                                // posts still being published to this place come first
                                val posts = Publisher.getInstance(fragment.requireContext()).listTasks()
                                    .filter { place == it.post.geo.place }
                                    .map { it.post }
                                    .sortedWith(FeedUtils.getNewestFirstComparator())
                                    .toMutableList()
                                posts.addAll(result)
                                callback(posts)
                            } else {
                                callback(result)
                            }
                        }

                        override fun onError(e: ResponseException) {
                            Logger.warn(TAG, "onError:: $e, ${fragment.hasRootView()}")
                            val error = e.getEvent<Any?>()
                            // Codes 33 and 34 both resolve with an empty list and show a dialog
                            // only while the page is visible to the user. Other errors resolve
                            // with an empty list too.
                            if (error is ApiError) {
                                when (error.code) {
                                    ApiError.NO_POST_FOR_POI -> {
                                        if (page.userVisibleHint) {
                                            val dialog = DialogBuilder.create(page.context)
                                            dialog.setMessage(R.string.no_videos_for_location)
                                            dialog.addOkButton()
                                            page.showDialog(dialog.build())
                                        }
                                        callback(emptyList())
                                    }
                                    ApiError.NO_POST_FOR_TAG -> {
                                        if (page.userVisibleHint) {
                                            val dialog = DialogBuilder.create(page.context)
                                            dialog.setMessage(R.string.feed_not_found)
                                            dialog.addOkButton()
                                            dialog.dismissOnClick()
                                            page.showDialog(dialog.build())
                                        }
                                        callback(emptyList())
                                    }
                                    else -> callback(emptyList())
                                }
                            } else {
                                callback(emptyList())
                            }
                        }
                    })
            }
        }
        // Taken from the merged list above, so it already counts the ads inserted before curItem.
        BundleArgs.get(presenter).putInt("default_page", defaultPosition)
        return presenter
    }

    /**
     * Pages are the user's place ids plus ads. Each place page pages through the user's posts at
     * that place, with an Int offset kept in the pagination. The presenter is returned without a
     * default page argument.
     */
    @JvmStatic
    fun openWithUser(fragment: LayerFragment, user: User, items: List<String>, adsList: List<AdsPost>):
            PostCubePresenter<String, Int> {
        Logger.info(TAG, "openWithUser { user: ${user.id}, items: ${items.size} }")
        val presenter = PostCubePresenter<String, Int>()
        presenter.setQueryStrategy(items, adsList) { page, item, pagination, callback ->
            if (item is String) {
                Geo.getUserPlacePosts(user.id, item, pagination).then(object : ApiCallback<List<Post>>() {
                    override fun onCompleted(result: List<Post>) {
                        // A null pagination value marks the first request for this item. The
                        // offset then grows by the number of results: starting from 0, a page of
                        // 12 sets it to 12 and the next page of 12 sets it to 24.
                        val isFirstPage = pagination.get() == null
                        pagination.set(pagination.get(0) + result.size)
                        pagination.invalidateHasMore(result.size)
                        val posts = result.toMutableList()
                        // on the first page of the own profile, posts still being published come first
                        if (user.isMe && isFirstPage) {
                            val pending = Publisher.getInstance(fragment.requireContext()).listTasks()
                                .filter { it.post.geo.id == item }
                                .map { it.post }
                            posts.addAll(0, pending.sortedWith(FeedUtils.getNewestFirstComparator()))
                        }
                        callback(posts)
                    }

                    // Both branches resolve the page with an empty list. Only NO_POST_FOR_POI on a
                    // page the user can see also shows the not-found dialog, which closes on
                    // click.
                    override fun onError(e: ResponseException) {
                        val error = e.getEvent<Any?>()
                        if (error is ApiError && error.code == ApiError.NO_POST_FOR_POI) {
                            if (page.userVisibleHint) {
                                val dialog = DialogBuilder.create(page.context)
                                dialog.setMessage(R.string.feed_not_found)
                                dialog.addOkButton()
                                dialog.dismissOnClick()
                                page.showDialog(dialog.build())
                            }
                            callback(emptyList())
                        } else {
                            callback(emptyList())
                        }
                    }
                })
            } else if (item is AdsPost) {
                // The ad's campaign is copied onto its post in place, and the post is then shown
                // alone.
                val post = item.post
                post.campaign = item.campaign
                callback(listOf(post))
            }
        }
        BundleArgs.get(presenter)

        return presenter
    }

    /**
     * Shows a list of posts that is already loaded, as a single page. The only item is the user,
     * and the strategy hands over a copy of posts without any request. position is the index of
     * the first post whose id matches defaultPost.id, or 0 when none matches, and max_videos is
     * Integer.MAX_VALUE.
     */
    @JvmStatic
    fun openWithUserPostsSingleTimeline(fragment: LayerFragment, user: User, posts: List<Post>, defaultPost: Post):
            PostCubePresenter<*, *> {
        Logger.info(TAG, "openWithUserPostsSingleTimeline { user: ${user.id} }")

        // Stays 0 when no id matches. TextUtils.equals treats two null ids as equal, so a null
        // defaultPost.id matches the first post that has a null id.
        var defaultPosition = 0
        for (post in posts) {
            if (TextUtils.equals(post.id, defaultPost.id)) {
                defaultPosition = posts.indexOf(post)
                break
            }
        }

        val presenter = PostCubePresenter<User, Int>()
        presenter.setQueryStrategy(listOf(user), emptyList()) { _, _, _, callback ->
            callback(posts.toMutableList())
        }
        val args = BundleArgs.get(presenter)
        args.putInt("position", defaultPosition)
        args.putInt("max_videos", Integer.MAX_VALUE)

        return presenter
    }

    /**
     * Builds the same presenter, strategy and arguments as openWithUserPostsSingleTimeline,
     * logging under its own name.
     */
    @JvmStatic
    fun openWithUserPosts(fragment: LayerFragment, user: User, posts: List<Post>, defaultPost: Post):
            PostCubePresenter<*, *> {
        Logger.info(TAG, "openWithUserPosts { user: ${user.id} }")

        var defaultPosition = 0
        for (post in posts) {
            if (TextUtils.equals(post.id, defaultPost.id)) {
                defaultPosition = posts.indexOf(post)
                break
            }
        }

        val presenter = PostCubePresenter<User, Int>()
        presenter.setQueryStrategy(listOf(user), emptyList()) { _, _, _, callback ->
            callback(posts.toMutableList())
        }
        val args = BundleArgs.get(presenter)
        args.putInt("position", defaultPosition)
        args.putInt("max_videos", Integer.MAX_VALUE)

        return presenter
    }

    /**
     * A single page keyed by the given post. The strategy fetches the user's journey posts for
     * that post, sets entry 2 on each of them and passes at most the first 20. An empty result
     * shows a not-found dialog instead.
     */
    @JvmStatic
    fun openJourneyFeeds(fragment: LayerFragment, post: Post, user: User):
            PostCubePresenter<*, *> {
        val presenter = PostCubePresenter<Post, Int>()
        val items = mutableListOf<Post>()
        items.add(post)
        presenter.setQueryStrategy(items, emptyList()) { _, _, _, callback ->
            ProfileApi.getJourneyPosts(user.id, post.id).then(object : ApiCallback<List<Post>>() {
                override fun onCompleted(result: List<Post>) {
                    if (result.isEmpty()) {
                        val dialog = DialogBuilder.create(fragment.context)
                        dialog.setMessage(R.string.feed_not_found)
                        dialog.addOkButton()
                        dialog.dismissOnClick()
                        // The empty list is delivered only when the dialog is dismissed, so the
                        // page stays unresolved while the dialog is open.
                        dialog.setOnDismissListener { callback(emptyList()) }
                        fragment.showDialog(dialog.build())
                    } else {
                        for (journeyPost in result) {
                            journeyPost.entry = 2
                        }
                        // take(20) on a result of 35 posts hands over the first 20 and drops the
                        // other 15. A result of 20 or fewer passes whole.
                        callback(result.take(20))
                    }
                }
            })
        }

        BundleArgs.get(presenter).putInt("position", 0)
        return presenter
    }

    /**
     * Each page is one post from items, handed over unchanged by PostItemWrapper. default_page is
     * the plain index of defaultItem, or -1 when it is absent. The screen is logged to Analytics
     * under screenName while the presenter is built, not when it is shown.
     */
    @JvmStatic
    fun openWithPostList(fragment: LayerFragment, items: List<Post>, defaultItem: Post,
                         screenName: String = "Post_Notification_View"): PostCubePresenter<Post, String> {
        Logger.info(TAG, "openWithPostList { default: $defaultItem, items: ${items.size} }")

        val presenter = PostCubePresenter<Post, String>()
        presenter.setQueryStrategy(items, emptyList()) { page, item, pagination, callback ->
            PostItemWrapper.wrapPostItem(page, item!!, pagination, callback)
        }

        val defaultPosition = items.indexOf(defaultItem)
        BundleArgs.get(presenter).putInt("default_page", defaultPosition)

        Analytics.logScreen(fragment.activity, screenName)
        return presenter
    }

    /**
     * Pages are claimed place ids loaded by ClaimedPlacesLoader. No ads are merged in, so
     * default_page is the plain index of defaultItem in items.
     */
    @JvmStatic
    fun openWithClaimedPlaces(fragment: LayerFragment, items: List<String>, defaultItem: String):
            PostCubePresenter<String, String> {
        Logger.info(TAG, "openWithClaimedPlaces { default: $defaultItem, items: ${items.size} }")

        val presenter = PostCubePresenter<String, String>()
        presenter.setQueryStrategy(items, emptyList()) { page, item, pagination, callback ->
            ClaimedPlacesLoader.loadClaimedPosts(page, item!!, pagination, callback)
        }

        val defaultPosition = items.indexOf(defaultItem)
        BundleArgs.get(presenter).putInt("default_page", defaultPosition)

        return presenter
    }

    /**
     * Each place id page loads that place's posts in the given showroom collection. Reading
     * items[0] in the log throws IndexOutOfBoundsException on an empty list before anything is
     * built.
     */
    @JvmStatic
    fun openWithPlaceAndCollection(fragment: LayerFragment, items: List<String>, showroomInfo: ShowroomInfo):
            PostCubePresenter<String, Int> {
        Logger.info(TAG, "openWithPlaceAndCollection { plcId: ${items[0]}, items: ${items.size}, showroomInfo: $showroomInfo }")

        val presenter = PostCubePresenter<String, Int>()
        presenter.setQueryStrategy(items, emptyList()) { _, item, _, callback ->
            Geo.getPlaceCollectionPosts(item as String, showroomInfo).then(object : ApiCallback<List<Post>>() {
                override fun onCompleted(result: List<Post>) {
                    callback(result)
                }
            })
        }

        BundleArgs.get(presenter)

        return presenter
    }

    /**
     * Pages are showrooms. The title and the showroom stored in UserPrefs start from
     * defaultShowroomInfo and follow the selected page afterwards. The default showroom's owner is
     * stored as the parcelled user argument, and default_page is the showroom's plain index.
     */
    @JvmStatic
    fun openWithShowroomInfos(fragment: LayerFragment, showroomInfos: List<ShowroomInfo>,
                              defaultShowroomInfo: ShowroomInfo): PostCubePresenter<*, *> {
        val defaultPosition = showroomInfos.indexOf(defaultShowroomInfo)
        Logger.info(TAG, "openWithShowroomInfos { showroomInfos: $showroomInfos }")

        val presenter = PostCubePresenter<ShowroomInfo, String>()
        presenter.setTitleProvider { defaultShowroomInfo.getSrmN() }

        // Written once while building. The page listener below overwrites it on every page
        // selection.
        UserPrefs.getInstance(fragment.requireContext()).showroomInfo = defaultShowroomInfo

        presenter.setQueryStrategy(showroomInfos, emptyList()) { page, item, pagination, callback ->
            ShowroomPostsLoader(page, item!!, pagination, callback)
        }

        val args = BundleArgs.get(presenter)
        args.putParcelable("user", Parcels.wrap(defaultShowroomInfo.owner))
        args.putInt("default_page", defaultPosition)

        presenter.setPageSelectedListener(object : PostCubePresenter.OnPostPageSelectedListener {
            override fun onPostPageSelected(page: Int) {
                // The current index must lie between 1 and showroomInfos.size, because the list is
                // read at currentIndex - 1.
                val currentShowroomInfo = showroomInfos[presenter.currentIndex - 1]
                UserPrefs.getInstance(fragment.requireContext()).showroomInfo = currentShowroomInfo
                // Each selection replaces the title provider with one that returns the name of the
                // showroom just selected.
                presenter.setTitleProvider { currentShowroomInfo.getSrmN() }
                Logger.info(TAG, "  - openWithShowroomInfos:  currentShowroomInfo: $currentShowroomInfo")
            }
        })

        return presenter
    }

    /**
     * Type 1 is titled by the user's uid, type 2 by the place name, type 3 by the ad's place name,
     * and any other type gets an empty title. DiscoverTitleResolver calls this for Explore items.
     */
    internal fun titleOf(post: Explore): String {
        return when (post.type) {
            1 -> post.userPost.user.uid
            2 -> post.poi.name
            3 -> post.ads.geo.name
            else -> ""
        }
    }

    /**
     * Type 1 gets the ic_at icon, and every other type gets the pin icon.
     */
    internal fun iconOf(post: Explore): Int =
            if (post.type == 1) R.drawable.ic_at else R.drawable.ic_pin_f

    /**
     * The returned stage removes no posts; it only sets entry on each one. A null ordinal
     * therefore throws once a non-empty list reaches it.
     */
    fun createPostsFilterHandler(ordinal: Int? = 0): ApiCallback<List<Post>> {
        return createSequencePostsFilterHandler(ordinal, true)
    }

    /**
     * filter only reaches the log. Every call returns a new EntryAssignCallback(ordinal), so each
     * request chain gets its own stage.
     */
    fun createSequencePostsFilterHandler(ordinal: Int?, filter: Boolean): ApiCallback<List<Post>> {
        Logger.debug("[createSequencePostsFilterHandler] filter -> $filter")
        return EntryAssignCallback(ordinal)
    }

    /**
     * The posts tagged tag at each of the places (place ids), one page per place, ads among them at
     * their positions; it opens at defaultItem's page.
     */
    @JvmStatic
    fun createTagPresenter(fragment: LayerFragment, tag: String, items: List<String>, defaultItem: String,
                           adsList: List<AdsPost>): PostCubePresenter<String, Int> {
        Logger.info(TAG, "createTagPresenter { tag: $tag, default: $defaultItem, items: ${items.size} }")
        val presenter = PostCubePresenter<String, Int>()
        // Unlike the place builders, loaded posts go to the callback unchanged: no entry is set,
        // no placement is changed and no pending uploads are added.
        presenter.setQueryStrategy(items, adsList) { _, item, pagination, callback ->
            if (item is AdsPost) {
                callback(listOf(item.post))
            } else {
                Geo.getHashtagPlacePosts(tag, item as String, pagination).then(object : ApiCallback<List<Post>>() {
                    override fun onCompleted(result: List<Post>) {
                        callback(result)
                    }
                })
            }
        }
        BundleArgs.get(presenter).putInt("default_page", defaultPageWithAds(items, adsList, defaultItem))
        return presenter
    }

    /**
     * The index of defaultItem once the ads are inserted among the items at their positions (-1 when
     * defaultItem is not among the items). Each ad.position counts original items only, so idx adds one
     * for every ad already inserted: items [A, B, C] with ads at positions 1 and 2 give pos 1 then
     * 2 + 1 = 3, so the merged list is [A, ad0, B, ad1, C]. pos equal to the merged size appends at the
     * end; the first ad beyond that stops the loop, and no later ad is inserted.
     */
    private fun defaultPageWithAds(items: List<Any>, adsList: List<AdsPost>, defaultItem: Any): Int {
        val merged = mutableListOf<Any>().apply { this.addAll(items) }
        for ((idx, ad) in adsList.withIndex()) {
            val pos = ad.position + idx
            if (pos > merged.size)
                break

            merged.add(pos, ad)
        }
        // indexOf uses equals, so when items hold duplicates the first match in the merged list
        // wins.
        return merged.indexOf(defaultItem)
    }
}

/**
 * Hands a single post item to the callback as a one-element list.
 */
object PostItemWrapper {
    /**
     * page and pagination are not read. item must be a Post, or the cast throws
     * ClassCastException.
     */
    fun wrapPostItem(
        page: PostFeedPage<*>,
        item: Any,
        pagination: Pagination<String>,
        callback: (List<Post>) -> Unit,
    ) {
        val post = item as com.talrato.placey.model.post.Post
        callback(listOf(post))
    }
}

/** Loads the posts of a claimed place, given its id or an ad pointing at it. */
object ClaimedPlacesLoader {
    /**
     * A String is used as the place id, an AdsPost contributes the place id of its post, and any
     * other item gives an empty id. The request is sent without bounds.
     */
    fun loadClaimedPosts(
        page: PostFeedPage<*>,
        item: Any,
        pagination: Pagination<String>,
        callback: (List<Post>) -> Unit,
    ) {
        val geoId = when (item) {
            is String -> item
            is com.talrato.placey.model.ads.AdsPost -> item.post.geo.id
            else -> ""
        }
        com.talrato.sdk.api.Geo.getClaimedPlacePosts(null, geoId, pagination).then(ClaimedPlacesCallback(callback))
    }
}

class ClaimedPlacesCallback(private val callback: (List<Post>) -> Unit) :
    ApiCallback<List<Post>>() {
    /**
     * The completed list goes straight to the page callback, unchanged.
     */
    override fun onCompleted(source: List<Post>) { callback(source) }
}

class RecommendedDiscoverCallback(
    private val item: Any?,
    private val page: PostFeedPage<*>,
    private val callback: (List<Post>) -> Unit,
) : ApiCallback<Any>() {
    /**
     * An AdsPost item completes with its own post whatever the response holds. A GeoInfo response
     * shows a not-found popup on a visible page, and the popup delivers the empty list when
     * dismissed. Any other response is completed as is.
     */
    override fun onCompleted(o: Any) {
        when {
            item is com.talrato.placey.model.ads.AdsPost -> complete(listOf(item.post))
            o is com.talrato.placey.model.poi.GeoInfo -> {
                // Empty-state popup path.
                if (page.userVisibleHint) {
                    page.showPopup(
                        com.talrato.placey.widget.DialogBuilder.create(page.context).apply {
                            setMessage(com.talrato.placey.R.string.feed_not_found)
                            addOkButton()
                            build()
                            setOnDismissListener { callback(emptyList()) }
                        },
                    )
                }
            }
            else -> complete(o)
        }
    }
}

/**
 * Title shown for a recommended discover item.
 */
object DiscoverTitleResolver {
    /**
     * The checks run in order and the first match wins. item.user!! throws for a story without a
     * user, and any type not listed gets an empty title.
     */
    fun discoverTitle(item: Any): String = when {
        item is com.talrato.placey.model.showroom.ShowroomInfo -> item.getSrmN()
        item is com.talrato.placey.model.story.StreamlineUserStory -> item.user!!.uid
        item is com.talrato.placey.model.TagPost -> item.tag
        item is com.talrato.placey.model.HashtagInfo -> item.text
        item is com.talrato.placey.model.poi.GeoInfo -> item.name
        item is com.talrato.placey.model.ads.AdsPost -> item.post.geo.name
        item is com.talrato.placey.model.Explore -> PostCubePresenters.titleOf(item)
        item is com.talrato.placey.model.HashtagInfo -> item.text
        else -> ""
    }
}

/**
 * Icon shown for a recommended discover item.
 */
object DiscoverIconResolver {
    /**
     * The checks run in order. GeoInfo, AdsPost and any type not listed fall to the pin icon, and
     * Explore items use PostCubePresenters.iconOf.
     */
    fun iconFor(item: Any): Int = when {
        item is com.talrato.placey.model.showroom.ShowroomInfo -> R.drawable.ic_add_collection_f
        item is com.talrato.placey.model.story.StreamlineUserStory -> R.drawable.ic_at
        item is com.talrato.placey.model.TagPost -> R.drawable.ic_hashtag
        item is com.talrato.placey.model.HashtagInfo -> R.drawable.ic_hashtag
        item is com.talrato.placey.model.Explore -> PostCubePresenters.iconOf(item)
        item is com.talrato.placey.model.HashtagInfo -> R.drawable.ic_hashtag
        else -> R.drawable.ic_pin_f
    }
}

/**
 * Maps a post to its id.
 */
object PostIdFunction : com.google.common.base.Function<com.talrato.placey.model.post.Post?, String?> {
    /**
     * A null post maps to null, and otherwise the result is the post's id.
     */
    override fun apply(t: com.talrato.placey.model.post.Post?): String? = t?.id
}

class PlaceAndCollectionCallback(
    private val callback: (List<Post>) -> Unit,
    private val page: PostFeedPage<*>,
) : ApiCallback<List<Post>>() {
    /**
     * The completed list goes straight to the page callback, unchanged.
     */
    override fun onCompleted(source: List<Post>) { callback(source) }
    /**
     * Only NO_POST_FOR_POI resolves the page here, with an empty list, after a not-found popup
     * when the page is visible to the user.
     */
    override fun onError(e: ResponseException) {
        val error = e.getEvent<Any?>()
        if (error is com.talrato.sdk.ApiError && error.code == com.talrato.sdk.ApiError.NO_POST_FOR_POI) {
            if (page.userVisibleHint) {
                page.showPopup(
                    com.talrato.placey.widget.DialogBuilder.create(page.context).apply {
                        setMessage(com.talrato.placey.R.string.feed_not_found)
                        addOkButton()
                        build()
                    },
                )
            }
            callback(emptyList())
        }
    }
}

/**
 * Pager:
 *   when the item is the second-to-last one and the `pageToken` is non-empty:
 *     1. sets post-looping = true
 *     2. fires a fetch of the infinite posts by place
 *     3. once the fetch is done, applies via `postAction`:
 *        - new pageToken
 *        - unless items empty, calls `presenter.appendPlacePosts(items, posts)`
 *        - routes the current item's posts (place or ads) to the callback
 *     4. clears the looping flag, hides the indicator, calls
 *        cachePosts on both lists
 *   otherwise hands the item's posts to the callback, or finishes the
 *   presenter when a place has none.
 */
class HomeMapNewLoader(
    private val hostFragment: LayerFragment,
    private val presenter: PostCubePresenter<*, *>,
) {
    /**
     * pageToken and firstPlaceId are read from the host only when it is a HomeMapPage, and are
     * empty otherwise. Only the second-to-last item with a non-empty token starts a fetch.
     * Example: with 10 items, loading index 8 with a token fetches, while index 9, or index 8 with
     * an empty token, is served from the item itself.
     */
    fun loadPlacePosts(
        page: PostFeedPage<*>,
        item: Any,
        pagination: Pagination<String>,
        callback: (List<Post>) -> Unit,
    ) {
        Logger.log(PostCubePresenters.TAG, "openWithPlacesOnHomeMap setQueryStrategy")
        val hostFragment = this.hostFragment
        val pageToken = if (hostFragment is HomeMapPage) hostFragment.getPageToken() else ""
        val firstPlaceId = if (hostFragment is HomeMapPage) hostFragment.getFirstPlaceId() else ""
        // indexOf uses equals. An item missing from the list gives -1, which equals size - 2 only
        // when the list holds exactly one item.
        if ((presenter.items as List<*>).indexOf(item) != presenter.items.size - 2 || pageToken.isEmpty()) {
            when (item) {
                is AdsPost -> callback(listOf(item.post))
                else -> {
                    val placePost = item as PlacePost
                    if (placePost.posts.isEmpty()) {
                        // A place without posts finishes the presenter instead of calling back, so
                        // this page never receives a list.
                        presenter.finish()
                    } else {
                        callback(placePost.posts)
                    }
                }
            }
            return
        }
        // The indicator and the looping flag are set before the request and reset in the barrier
        // listener, which runs after either success or failure.
        LoadingIndicator.show(hostFragment.context)
        hostFragment.startActivitySafely(Intent("ev_SetPostLooping").putExtra("isLooping", true))
        val postsRef = kotlin.jvm.internal.Ref.ObjectRef<List<Post>>().apply { element = arrayListOf() }
        // Seeded with an empty PlacePostList so that the listener finds empty items, rather than
        // no value, when the request fails.
        val placePostsRef = kotlin.jvm.internal.Ref.ObjectRef<PlacePostList>().apply { element = PlacePostList() }
        // A count of one: the single countDown in HomeMapNewCallback, whether the request succeeds
        // or fails, releases the listener.
        val loadedCallback = CompletionBarrier(1).apply {
            addListener {
                hostFragment.postAction {
                    // The new page token is saved first, so the next load of a second-to-last item
                    // requests the following page.
                    if (hostFragment is HomeMapPage) hostFragment.setPageToken(placePostsRef.element.pageToken)
                    if (placePostsRef.element.items.isNotEmpty()) {
                        // New places are appended without ads. An empty result appends nothing and
                        // is reported through ApiErrorReporter instead.
                        @Suppress("UNCHECKED_CAST")
                        (presenter as PostCubePresenter<PlacePost, String>).addItems(placePostsRef.element.items, emptyList())
                    } else {
                        ApiErrorReporter.report(
                            "PostCubePresenters geo/get_infinite_posts_by_poi " +
                                "newPlacePosts is empty firstPlaceId:$firstPlaceId pageToken:$pageToken",
                        )
                    }
                    // The current item's page is resolved only after the new places are appended.
                    // Here a PlacePost passes its posts even when empty, without finishing the
                    // presenter.
                    if (item is PlacePost) callback(item.posts) else callback(listOf((item as AdsPost).post))
                    hostFragment.startActivitySafely(Intent("ev_SetPostLooping").putExtra("isLooping", false))
                    LoadingIndicator.hide()
                    val context = hostFragment.context
                    // Caching is skipped when the fragment has no context by the time the listener
                    // runs.
                    if (context != null) {
                        VideoCacheUtils.cachePosts(context, placePostsRef.element.items, com.talrato.placey.ui.post.PostCubePresenter.TAG + "stream")
                        VideoCacheUtils.cachePosts(context, postsRef.element, com.talrato.placey.ui.post.PostCubePresenter.TAG + "stream")
                    }
                }
            }
        }
        // HomeMapNewCallback fills placePostsRef and counts down the barrier, which runs the
        // listener above.
        Geo.getInfinitePostsByPoi(firstPlaceId, pageToken)
            .then(PostCubePresenters.HomeMapNewCallback(placePostsRef, loadedCallback, firstPlaceId, pageToken))
    }
}
