package com.talrato.placey.ui.post

import android.content.Intent
import com.talrato.app.util.AppLogger
import com.talrato.app.util.Countdown
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.PlacePost
import com.talrato.placey.model.PlacePostList
import com.talrato.placey.model.ads.AdsPost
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

/**
 * Callbacks and query strategies used when opening the post cube.
 */
object PostCubePresenters {

    /** Log tag. */
    val tag: String = PostCubePresenter.tag

    /** Stamps each loaded post with the entry it was opened from. */
    class EntryAssignCallback(private val entry: Int?) :
        ApiCallback<List<Post>>() {
        override fun onCompleted(source: List<Post>) {
            // Throws if entry is null and the list is not empty. An empty list completes without
            // touching entry.
            source.forEach { it.entry = entry!! }
            complete(source)
        }
    }

    class PlaceIdsCallback : ApiCallback<Any>() {
        override fun onCompleted(o: Any) {
            AppLogger.log(tag, "openWithPlaceIds: $o")
            // A GeoInfo result is replaced by an empty list. Any other result passes through
            // unchanged.
            complete(if (o is GeoInfo) arrayListOf<Any>() else o)
        }
    }

    class PlacesCallback : ApiCallback<Any>() {
        override fun onCompleted(o: Any) {
            AppLogger.log(tag, "openWithPlaces: $o")
            complete(if (o is GeoInfo) arrayListOf<Any>() else o)
        }
    }

    class HomeMapCallback : ApiCallback<Any>() {
        override fun onCompleted(o: Any) {
            AppLogger.log(tag, "openWithPlacesOnHomeMap: $o")
            complete(if (o is GeoInfo) arrayListOf<Any>() else o)
        }
    }

    // Receives a page of geo/get_infinite_posts_by_poi: marks its posts with
    // placement "1", stores the list in the ref holder and counts down. On
    // error the failure is reported and the countdown is released as well.
    class HomeMapNewCallback(
        private val resultRef: kotlin.jvm.internal.Ref.ObjectRef<PlacePostList>,
        private val loadedCallback: Countdown,
        private val firstPlaceId: String,
        private val pageToken: String,
    ) : ApiCallback<PlacePostList>() {
        override fun onCompleted(result: PlacePostList) {
            // Every post of every place in the page gets placement "1" before the list is stored.
            result.items.forEach { p -> p.posts.forEach { it.placement = "1" } }
            resultRef.element = result
            loadedCallback.countDown()
        }

        override fun onError(e: ResponseException) {
            super.onError(e)
            e.printStackTrace()
            ApiErrorReporter.report(
                "PostCubePresenters geo/get_infinite_posts_by_poi onError e:$e " +
                    "firstPlaceId:$firstPlaceId pageToken:$pageToken"
            )
            // Counting down on error as well lets the waiting listener clear the looping flag and
            // hide the loading indicator.
            loadedCallback.countDown()
        }
    }
}

/**
 * Hands a single post item to the callback as a one-element list.
 */
object PostItemWrapper {
    fun wrapPostItem(
        page: PostCubePage<*>,
        item: Any,
        pagination: Pagination<String>,
        callback: (List<Post>) -> Unit,
    ) {
        // Throws ClassCastException if the item is not a Post.
        val post = item as com.talrato.placey.model.post.Post
        callback(listOf(post))
    }
}

/** Loads the posts of a claimed place, given its id or an ad pointing at it. */
object ClaimedPlacesLoader {
    fun loadClaimedPosts(
        page: PostCubePage<*>,
        item: Any,
        pagination: Pagination<String>,
        callback: (List<Post>) -> Unit,
    ) {
        // A String item is used as the geo id itself, and an AdsPost supplies its post's geo id.
        // Any other type yields an empty id.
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
    override fun onCompleted(source: List<Post>) { callback(source) }
}

class RecommendedDiscoverCallback(
    private val item: Any?,
    private val page: PostCubePage<*>,
    private val callback: (List<Post>) -> Unit,
) : ApiCallback<Any>() {
    override fun onCompleted(o: Any) {
        when {
            // An AdsPost item takes precedence over the result and completes with the ad's own
            // post.
            item is com.talrato.placey.model.ads.AdsPost -> complete(listOf(item.post))
            o is com.talrato.placey.model.poi.GeoInfo -> {
                // Empty-state popup path.
                if (page.userVisibleHint) {
                    page.showPopup(
                        com.talrato.placey.widget.DialogBuilder.create(page.context).apply {
                            setMessage(com.talrato.placey.R.string.feed_not_found)
                            applyDefaults()
                            build()
                            // The callback receives an empty list only once the popup is
                            // dismissed.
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
object DiscoverTitleLambda {
    fun discoverTitle(item: Any): String = when {
        item is com.talrato.placey.model.showroom.ShowroomInfo -> item.srmN
        // Throws if the story's user is null.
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
     * A null post maps to a null id.
     */
    override fun apply(t: com.talrato.placey.model.post.Post?): String? = t?.id
}

class PlaceAndCollectionCallback(
    private val callback: (List<Post>) -> Unit,
    private val page: PostCubePage<*>,
) : ApiCallback<List<Post>>() {
    override fun onCompleted(source: List<Post>) { callback(source) }
    override fun onError(e: ResponseException) {
        val error = e.error()
        // Only error code 33 shows the not-found popup, and only while the page is visible. That
        // code always ends with an empty list.
        if (error is com.talrato.sdk.ApiError && error.code == 33) {
            if (page.userVisibleHint) {
                page.showPopup(
                    com.talrato.placey.widget.DialogBuilder.create(page.context).apply {
                        setMessage(com.talrato.placey.R.string.feed_not_found)
                        applyDefaults()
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
    private val presenter: DefaultPostCubePresenter,
) {
    fun loadPlacePosts(
        page: PostCubePage<*>,
        item: Any,
        pagination: Pagination<String>,
        callback: (List<Post>) -> Unit,
    ) {
        AppLogger.log(PostCubePresenters.tag, "openWithPlacesOnHomeMap setQueryStrategy")
        val hostFragment = this.hostFragment
        // A host that is not a HomeMapPage gets an empty token and first place id, so it always
        // takes the direct path below.
        val pageToken = if (hostFragment is HomeMapPage) hostFragment.pageToken else ""
        val firstPlaceId = if (hostFragment is HomeMapPage) hostFragment.firstPlaceId else ""
        // Fetches the next page only when this item is second-to-last in the presenter's items and
        // a page token exists. With 10 items, only index 8 triggers it. Otherwise the item is
        // handed over directly.
        if (presenter.items.indexOf(item) != presenter.items.size - 2 || pageToken.isEmpty()) {
            val placePost = callback
            when (item) {
                is AdsPost -> placePost(listOf(item.post))
                else -> {
                    // Every non-AdsPost item must be a PlacePost, or the cast throws. A place with
                    // no posts finishes the presenter instead of calling the callback.
                    val post = item as PlacePost
                    if (post.posts.isEmpty()) {
                        presenter.finish()
                    } else {
                        placePost(post.posts)
                    }
                }
            }
            return
        }
        LoadingIndicator.show(hostFragment.context)
        // The looping flag is set before the fetch and cleared in the countdown listener once the
        // page is applied.
        hostFragment.startActivitySafely(Intent("ev_SetPostLooping").putExtra("isLooping", true))
        // Handed to appendPlacePosts along with the new items, then passed to cachePosts.
        val postsRef = kotlin.jvm.internal.Ref.ObjectRef<List<Post>>().apply { element = arrayListOf() }
        val placePostsRef = kotlin.jvm.internal.Ref.ObjectRef<PlacePostList>().apply { element = PlacePostList() }
        // A count of one means a single countDown releases the listener. Both onCompleted and
        // onError in HomeMapNewCallback count down, so on error the listener still runs, with the
        // initial empty PlacePostList.
        val loadedCallback = Countdown(1).apply {
            addListener {
                hostFragment.postAction {
                    if (hostFragment is HomeMapPage) hostFragment.updatePageToken(placePostsRef.element.pageToken)
                    // An empty page, including the one left after an error, is reported rather
                    // than appended.
                    if (placePostsRef.element.items.isNotEmpty()) {
                        presenter.appendPlacePosts(placePostsRef.element.items, postsRef.element)
                    } else {
                        ApiErrorReporter.report(
                            "PostCubePresenters geo/get_infinite_posts_by_poi " +
                                "newPlacePosts is empty firstPlaceId:$firstPlaceId pageToken:$pageToken",
                        )
                    }
                    // The current item's posts are delivered only after the new page is appended.
                    // Any item that is not a PlacePost must be an AdsPost, or the cast throws.
                    if (item is PlacePost) callback(item.posts) else callback(listOf((item as AdsPost).post))
                    hostFragment.startActivitySafely(Intent("ev_SetPostLooping").putExtra("isLooping", false))
                    LoadingIndicator.hide()
                    val context = hostFragment.context
                    if (context != null) {
                        VideoCacheUtils.cachePosts(context, placePostsRef.element.items, com.talrato.placey.ui.post.PostCubePresenter.tag + "stream")
                        VideoCacheUtils.cachePosts(context, postsRef.element, com.talrato.placey.ui.post.PostCubePresenter.tag + "stream")
                    }
                }
            }
        }
        Geo.getInfinitePostsByPoi(firstPlaceId, pageToken)
            .then(PostCubePresenters.HomeMapNewCallback(placePostsRef, loadedCallback, firstPlaceId, pageToken))
    }
}
