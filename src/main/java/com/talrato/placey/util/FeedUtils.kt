/*
 * Loads post and sticker images into image views through a chain of fallbacks, picks which proxied
 * video URL a post should play, and opens post feeds in a layer fragment. Small-cover loads fall
 * back to the full cover, which falls back to the preview snapshot. Each stage builds an
 * ImageLoader request from a source URL and a local cache path from FileSystem; the URL comes from
 * DisplayResources, or is a storage sticker URL keyed by post id when that is empty. Each
 * small-cover load raises the shared pendingLoads counter, and its callback lowers it again; a
 * count of 20 tears down the ImageLoader. Feed opening fetches one page through the presenter and
 * opens it only while the fragment is still added and resumed.
 */
package com.talrato.placey.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.danikula.videocache.m
import com.talrato.app.function.Callback
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.Action
import com.talrato.bitblast.Target
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.channel.MethodChannelVideoUtil
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.post.DisplayResources
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.post.PostPage
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.PostApi
import com.talrato.sdk.StorageClient
import com.google.android.gms.maps.model.LatLngBounds
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger

@Suppress("UNUSED") object FeedUtils {
  /**
   * Log tag passed to the tagged Logger calls below.
   */
  val TAG = FeedUtils::class.java.simpleName

  /**
   * Orders posts by createdAt, largest first. For posts created at 5 and 9, compare(post5, post9)
   * returns 1, so the post created at 9 sorts ahead. Equal times return 0, so a stable sort keeps
   * their input order.
   */
  private val NEWEST_FIRST = object : Comparator<Post> {
    override fun compare(o1: Post, o2: Post): Int {
      return when {
        o2.createdAt < o1.createdAt -> -1
        o2.createdAt == o1.createdAt -> 0
        else -> 1
      }
    }
  }

  /**
   * Deletes the post's cached cover file when it exists and its last-modified time is at or before
   * the fixed cutoff in milliseconds, so a later load does not find that file in place. The
   * exists() check keeps the 0 that lastModified() returns for a missing file from passing the
   * cutoff test. Each cover loader that has a post id calls this first.
   */
  private fun deleteWrongCoverCache(postId: String) {
    val coverFile = FileSystem.getVideoCoverById(postId)
    if (coverFile.exists() && coverFile.lastModified() <= 1619049600000L) {
      Logger.info("[deleteWrongCoverCache] => postId: $postId, fileName: ${coverFile.name}, fileLastModified: ${coverFile.lastModified()}")
      coverFile.delete()
    }
  }

  /**
   * Loads the full-size cover. The URL is cover_url, or the sticker cover stk/<id>_c.jpg when
   * cover_url is empty. The cache is the thumbnail file keyed by that URL, or the by-id cover
   * file. With no cover_url and no postId, both are empty strings. On failure it moves on to
   * loadVideoSnapshot with the same callback, so the caller's onError is reached only if the
   * snapshot also fails.
   */
  @JvmStatic fun loadVideoCover(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView, callback: Action.Callback?) {
    if (postId != null) {
      deleteWrongCoverCache(postId)
    }
    val coverUrl = getVideoCoverPath(displayResources)
    val url = coverUrl.ifEmpty { if (postId != null) getStickerCoverPath(context, postId) else "" }
    val cache = if (coverUrl.isNotEmpty()) {
      FileSystem.getThumbnailFromUrl(coverUrl).path
    } else if (postId != null) {
      FileSystem.getVideoCoverById(postId).path
    } else {
      ""
    }
    val request = ImageLoader.with(context)
    request.from(url)
    request.to(cache)
    request.placeholder(R.drawable.rect_gray_bg)
    request.into(view, object : Action.Callback {
      override fun onSuccess() {
        callback?.onSuccess()
        // Both analytics events fire on every successful load, whichever screen asked for it.
        Analytics.track("Showroom_grid")
        Analytics.track("Save_Collections_Grid")
      }

      override fun onError() {
        Logger.info("[loadVideoCover] onError")
        loadVideoSnapshot(context, displayResources, postId, view, callback)
      }
    })
  }

  /**
   * If any Publisher task holds an equal post that is still uploading, the sticker cover is loaded
   * into the by-id cover file with no callback, so callback is not invoked on that path. Otherwise
   * it delegates to the small-cover chain. A NullPointerException from the task scan or the loads
   * leaves the view showing the background color.
   */
  @JvmOverloads
  @JvmStatic fun loadPostCover(context: Context, post: Post, view: ImageView, callback: Action.Callback? = null) {
    deleteWrongCoverCache(post.id)
    try {
      var uploadingPost = false
      for (task in Publisher.getInstance(context).listTasks()) {
        if (task.post == post && task.isUploading) {
          uploadingPost = true
          break
        }
      }
      if (uploadingPost) {
        val request = ImageLoader.with(context)
        request.from(getStickerCoverPath(context, post.id))
        request.to(FileSystem.getVideoCoverById(post.id).path)
        request.error(R.color.backgrounds_1st)
        request.into(view)
      } else {
        loadVideoSmallCover(context, post.displayResources, post.id, view, callback)
      }
    } catch (e: NullPointerException) {
      e.printStackTrace()
      view.setImageResource(R.color.backgrounds_1st)
    }
  }

  /**
   * Tries the middle-size cover first. createNewFile() returns true only when it creates the
   * small-cover cache file, and an exception counts as new. The load goes ahead when the file is
   * new or already holds data; an existing zero-length file sends the call straight to
   * loadVideoCover. A failed load also falls back to loadVideoCover. Example: with
   * middle_cover_url empty and postId "p1", the source is stk/p1_m.jpg and the cache is the
   * sticker cover file for "p1".
   */
  @JvmOverloads
  @JvmStatic fun loadVideoSmallCover(context: Context, displayResources: DisplayResources, postId: String? = null, view: ImageView, callback: Action.Callback? = null) {
    if (postId != null) {
      deleteWrongCoverCache(postId)
    }
    val smallestCoverFile = FileSystem.getSmallCoverCacheFile(displayResources)
    val isNewFile = try {
      smallestCoverFile.createNewFile()
    } catch (e: Exception) {
      Logger.error(TAG, e.toString(), e)
      true
    }
    if (isNewFile || smallestCoverFile.length() != 0L) {
      // Clear the memory cache after every 20 loads
      val n = pendingLoads.get()
      // Trace: a read of 19 increments to 20, and the next call reads 20, destroys the loader and
      // restarts at 1. After such a reset, callbacks from loads still pending can drive the value
      // below zero, which is why a negative read is also set back to 1.
      if (n >= 20) {
        ImageLoader.destroy()
        pendingLoads.set(1)
      } else if (n < 0) {
        pendingLoads.set(1)
      } else {
        pendingLoads.incrementAndGet()
      }
      val coverUrl = getVideoSmallCoverPath(displayResources)
      val url = coverUrl.ifEmpty { if (postId != null) getStickerMiddlePath(context, postId) else "" }
      // The cache path pairs with the source URL: the small-cover file only when middle_cover_url
      // is set, otherwise the by-id sticker cover file, or "" without a postId.
      val cache = if (coverUrl.isEmpty()) if (postId != null) FileSystem.getStickerCoverFile(postId).path else "" else smallestCoverFile.path
      val request = ImageLoader.with(context)
      request.from(url)
      request.to(cache)
      request.placeholder(R.drawable.rect_gray_bg)
      request.into(view, object : Action.Callback {
        override fun onSuccess() {
          // Every finished load, success or error, lowers pendingLoads by one, and the log shows
          // the count after that decrement.
          Logger.info("[loadVideoSmallCover] onSuccess ${pendingLoads.decrementAndGet()}")
          callback?.onSuccess()
          Analytics.track("Showroom_grid")
          Analytics.track("Save_Collections_Grid")
        }

        override fun onError() {
          Logger.info("[loadVideoSmallCover] onError ${pendingLoads.decrementAndGet()}")
          loadVideoCover(context, displayResources, postId, view, callback)
        }
      })
    } else {
      loadVideoCover(context, displayResources, postId, view, callback)
    }
  }

  /**
   * Small-cover load with no post id and no callback, so an empty middle_cover_url leaves both
   * source and cache empty.
   */
  @JvmStatic fun loadVideoSmallCoverSimple(context: Context, res: DisplayResources, iv: ImageView) {
    loadVideoSmallCover(context, res, null, iv)
  }

  /**
   * Snapshot stage, the last in the cover chain. It loads preview_url, or stk/<id>.jpg, and
   * reports both success and failure to the callback.
   */
  @JvmStatic fun loadVideoSnapshot(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView, callback: Action.Callback?) {
    loadSnapshotFromUrl(context, displayResources.preview_url, postId, view, callback)
  }

  /**
   * Same as loadVideoSnapshot, kept as a separate entry point.
   */
  @JvmStatic fun loadSnapshotWithCallback(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView, callback: Action.Callback?) {
    loadVideoSnapshot(context, displayResources, postId, view, callback)
  }

  /**
   * An empty url falls back to the plain sticker image. The cache is the thumbnail file keyed by
   * url, or the by-id snapshot file. An error image is set, and both analytics events fire on
   * failure as well as success.
   */
  @JvmStatic fun loadSnapshotFromUrl(context: Context, url: String, postId: String?, view: ImageView, callback: Action.Callback?) {
    val loadUrl = url.ifEmpty { if (postId != null) getStickerPath(context, postId) else "" }
    val cache = if (url.isNotEmpty()) FileSystem.getThumbnailFromUrl(url).path else if (postId != null) FileSystem.getVideoSnapshotById(postId).path else ""
    val request = ImageLoader.with(context)
    request.from(loadUrl)
    request.to(cache)
    request.placeholder(R.drawable.rect_gray_bg)
    request.error(R.color.backgrounds_1st)
    request.into(view, object : Action.Callback {
      override fun onSuccess() {
        callback?.onSuccess()
        Analytics.track("Showroom_grid")
        Analytics.track("Save_Collections_Grid")
      }

      override fun onError() {
        Logger.info("[loadVideoSnapshot] onError")
        callback?.onError()
        Analytics.track("Showroom_grid")
        Analytics.track("Save_Collections_Grid")
      }
    })
  }

  // Sticker
  @JvmStatic fun loadStickerSnapshot(context: Context, id: String, view: ImageView, callback: Action.Callback?) {
    // When the storage URL is non-empty, loadSnapshotFromUrl caches by that URL rather than in the
    // by-id snapshot file.
    loadSnapshotFromUrl(context, StorageClient.getInstance(context).getStorage().getUrl("stk/$id.jpg"), id, view, callback)
  }

  /**
   * Keeps the view invisible until the snapshot load ends either way, so the placeholder is not
   * shown while loading.
   */
  @JvmStatic fun loadSnapshotAndReveal(displayResources: DisplayResources, postId: String?, view: ImageView) {
    view.visibility = View.INVISIBLE
    loadVideoSnapshot(view.context, displayResources, postId, view, object : Action.Callback {
      override fun onSuccess() {
        view.visibility = View.VISIBLE
      }

      override fun onError() {
        view.visibility = View.VISIBLE
      }
    })
  }

  /**
   * Loads the small thumbnail: thumbnail_url or stk/<id>_n.jpg, cached by URL or in the by-id
   * thumbnail file, with a transparent placeholder. The callback goes to the loader as is, with no
   * fallback stage.
   */
  @JvmOverloads
  @JvmStatic fun loadThumbnail(context: Context, displayResources: DisplayResources, postId: String? = null, view: ImageView, callback: Action.Callback? = null) {
    val thumbnailUrl = getVideoThumbnailPath(displayResources)
    val url = thumbnailUrl.ifEmpty { if (postId != null) getStickerThumbnailPath(context, postId) else "" }
    val cache = if (thumbnailUrl.isNotEmpty()) FileSystem.getThumbnailFromUrl(thumbnailUrl).path else if (postId != null) FileSystem.getVideoThumbnailById(postId).path else ""
    val request = ImageLoader.with(context)
    request.from(url)
    request.to(cache)
    request.placeholder(android.R.color.transparent)
    request.error(R.color.backgrounds_1st)
    request.into(view, callback)
  }

  /**
   * Thumbnail load without a post id or callback.
   */
  @JvmStatic fun loadThumbnailSimple(context: Context, res: DisplayResources, iv: ImageView) {
    loadThumbnail(context, res, null, iv)
  }

  /**
   * Uses the same source and cache choice as loadThumbnail, but receives the bitmap through a
   * Target and sets it itself. It fades the view in only when the bitmap came from disk; other
   * sources set it without animation.
   */
  @JvmStatic fun loadThumbnailBitmap(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView) {
    val thumbnailUrl = getVideoThumbnailPath(displayResources)
    val url = thumbnailUrl.ifEmpty { if (postId != null) getStickerThumbnailPath(context, postId) else "" }
    val cache = if (thumbnailUrl.isNotEmpty()) FileSystem.getThumbnailFromUrl(thumbnailUrl).path else if (postId != null) FileSystem.getVideoThumbnailById(postId).path else ""
    val request = ImageLoader.with(context)
    request.from(url)
    request.to(cache)
    request.placeholder(android.R.color.transparent)
    request.error(R.color.backgrounds_1st)
    request.into(object : Target<Bitmap> {
      override fun onPrepareLoad(placeholderDrawable: Drawable) {
        view.setImageDrawable(placeholderDrawable)
      }

      override fun onLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
        if (ImageLoader.LoadedFrom.DISK == from) {
          view.setImageBitmap(bitmap)
          AnimationUtils2.fadeIn(view, null, null)
        } else {
          view.setImageBitmap(bitmap)
        }
      }

      override fun onFailed(errorDrawable: Drawable) {
        view.setImageDrawable(errorDrawable)
      }
    })
  }

  /**
   * Same hide-until-done pattern as loadSnapshotAndReveal, applied to the thumbnail.
   */
  @JvmStatic fun loadThumbnailAndReveal(displayResources: DisplayResources, postId: String?, view: ImageView) {
    view.visibility = View.INVISIBLE
    loadThumbnail(view.context, displayResources, postId, view, object : Action.Callback {
      override fun onSuccess() {
        view.visibility = View.VISIBLE
      }

      override fun onError() {
        view.visibility = View.VISIBLE
      }
    })
  }

  /**
   * Post cover with no callback.
   */
  @JvmStatic fun loadPostCoverSimple(context: Context, post: Post, iv: ImageView) {
    loadPostCover(context, post, iv)
  }

  /**
   * Goes through loadPostCoverWithFallback, not loadPostCover, so it skips the small-cover and
   * stale-file steps.
   */
  @JvmStatic fun loadPostVideoCoverSimple(context: Context, post: Post, iv: ImageView) {
    loadPostCoverWithFallback(context, post, iv)
  }

  /**
   * Tries cover_url, cached in the cover cache file, and on failure preview_url, cached in the
   * snapshot file with an error color. onResult is called only when the first load succeeds, with
   * true. The uploading branch, the fallback and the NullPointerException path do not call it. The
   * uploading check matches loadPostCover.
   */
  @JvmOverloads
  @JvmStatic fun loadPostCoverWithFallback(context: Context, post: Post, view: ImageView, onResult: ((Boolean) -> Unit)? = null) {
    try {
      var uploadingPost = false
      for (task in Publisher.getInstance(context).listTasks()) {
        if (task.post == post && task.isUploading) {
          uploadingPost = true
          break
        }
      }
      if (uploadingPost) {
        val request = ImageLoader.with(context)
        request.from(getStickerCoverPath(context, post.id))
        request.to(FileSystem.getVideoCoverById(post.id).path)
        request.error(R.color.backgrounds_1st)
        request.into(view)
      } else {
        val request = ImageLoader.with(context)
        request.from(getVideoCoverPath(post.displayResources))
        request.to(FileSystem.getCoverCacheFile(post.displayResources).path)
        request.into(view, object : Action.Callback {
          override fun onSuccess() {
            onResult?.invoke(true)
            Analytics.track("All_Videos_grid")
          }

          override fun onError() {
            val fallbackRequest = ImageLoader.with(context)
            fallbackRequest.from(getVideoSnapshotPath(post.displayResources))
            fallbackRequest.to(FileSystem.getSnapshotCacheFile(post.displayResources).path)
            fallbackRequest.error(R.color.backgrounds_1st)
            fallbackRequest
            fallbackRequest.into(view)
            Analytics.track("All_Videos_grid")
          }
        })
      }
    } catch (e: NullPointerException) {
      e.printStackTrace()
      view.setImageResource(R.color.backgrounds_1st)
    }
  }

  /**
   * An empty id sets the background color and loads nothing, so callback is not called.
   */
  @JvmOverloads
  @JvmStatic fun loadStickerThumbnail(context: Context, id: String, view: ImageView, callback: Action.Callback? = null) {
    if (!TextUtils.isEmpty(id)) {
      val request = ImageLoader.with(context)
      request.from(getStickerThumbnailPath(context, id))
      request.to(FileSystem.getVideoThumbnailById(id).path)
      request.placeholder(android.R.color.transparent)
      request.error(R.color.backgrounds_1st)
      request.into(view, callback)
    } else {
      view.setImageResource(R.color.backgrounds_1st)
    }
  }

  /**
   * Sticker thumbnail with no callback.
   */
  @JvmStatic fun loadStickerThumbnailSimple(context: Context, stickerId: String, iv: ImageView) {
    loadStickerThumbnail(context, stickerId, iv)
  }

  // Post
  @JvmStatic fun getNewestFirstComparator(): Comparator<Post> = NEWEST_FIRST

  /** Drops the post lists and covers kept in memory for the feeds and stops their preloads (a sign-out clears them). */
  @JvmStatic fun purgeCache(context: Context) {
    com.talrato.app.base.DataCache.getInstance().clear()
    VideoCacheUtils.shutdownAllCaching(context)
  }

  /**
   * Fetches the presenter's first page, then opens the feed with that page as its only page. When
   * offline it returns at once and calls no callback. onOpening runs before the query, and the
   * result is dropped if the fragment is no longer added. With items, onOpen runs in postAction
   * and the feed opens only if the fragment is still actively resumed. With none, onOpen and then
   * onEmpty run once the fragment is added.
   */
  @JvmOverloads
  @JvmStatic fun <T, P> openPresenter(fragment: LayerFragment, presenter: PostCubePresenter<T, P>, bounds: LatLngBounds? = null,
                                      onOpening: Callback? = null, onOpen: Callback? = null, onEmpty: Callback? = null) {
    Logger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}:$presenter, ${Dumps.dump(presenter.arguments)}")
    if (!NetworkUtils.isConnected(fragment.context)) return
    onOpening?.call()
    presenter.queryFirstItem(object : PostPage.PostsCallback<P> {
      override fun onPostsLoaded(pagination: Pagination<P>, items: List<Post>) {
        Logger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}: resumed: ${fragment.isActivelyResumed()}, added: ${fragment.isAdded}, items: ${items.size}")
        if (!fragment.isAdded) return
        if (items.isNotEmpty()) {
          val itemsSet = ArrayList<List<Post>>()
          itemsSet.add(items)
          val paginations = ArrayList<Pagination<P>>()
          paginations.add(pagination)
          fragment.postAction {
            Logger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}, top: $this")
            onOpen?.call()
            if (fragment.isActivelyResumed()) {
              PostCubePresenters.open(fragment, presenter, itemsSet, paginations, bounds)
            }
          }
        } else {
          Logger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName} >> no_more_items")
          fragment.runWhenAdded { onOpen?.call(); onEmpty?.call() }
        }
      }
    })
  }

  /**
   * Opens a feed from pages already loaded, one list per page, and only when online; no pagination
   * is passed along.
   */
  @JvmOverloads
  @JvmStatic fun <T, P> openPresenter(fragment: LayerFragment, presenter: PostCubePresenter<T, P>, feedsByPage: List<List<Post>>, bounds: LatLngBounds? = null) {
    Logger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}:$presenter, ${Dumps.dump(presenter.arguments)}")
    if (NetworkUtils.isConnected(fragment.context)) {
      PostCubePresenters.open(fragment, presenter, feedsByPage, bounds)
    }
  }

  /** Opens the user's posts (a bubble on the home map), starting at the bubble's post (else the first). */
  @JvmStatic fun openUserFeed(fragment: LayerFragment, posts: List<Post>, userGeo: com.talrato.placey.model.user.UserGeo) {
    // An empty list opens nothing. The start post is the one whose id equals userGeo.postMin.id,
    // else posts[0]. The presenter's type arguments are cast away so the generic openPresenter
    // accepts it.
    if (posts.isEmpty()) return
    val defaultPost = posts.firstOrNull { it.id == userGeo.postMin.id } ?: posts[0]
    @Suppress("UNCHECKED_CAST")
    val presenter = PostCubePresenters.openWithUserPosts(fragment, userGeo.user, posts, defaultPost) as PostCubePresenter<Any?, Any?>
    openPresenter(fragment, presenter)
  }

  /**
   * Decodes the argument as UTF-8 URL text before using it as the post key. On success, the post
   * page opens and onOpen gets true inside runWhenAdded. On failure, the base error handling runs
   * first, then onOpen gets false.
   */
  @JvmStatic fun openPostFromUrl(fragment: LayerFragment, encoded: String, onOpen: Consumer<Boolean>?) {
    PostApi.fetchPost(URLDecoder.decode(encoded, "UTF-8"), null).then(object : ApiCallback<Post>() {
      override fun onCompleted(v: Post) {
        fragment.runWhenAdded { PostPage.openPost(fragment, v); onOpen?.accept(true) }
      }

      override fun onError(e: ResponseException) {
        super.onError(e)
        onOpen?.accept(false)
      }
    })
  }

  /**
   * 選出自上至下時，時長不會超過上限的影片
   */
  @JvmStatic fun selectPostsWithinSegmentLimit(posts: List<Post>, maxSegmentSeconds: Int): List<Post> {
    // Takes posts in order while the running total of getSegmentCount() stays within
    // maxSegmentSeconds, and stops at the first post that would exceed it rather than skipping it.
    // Example: counts 3, 4, 5 with a limit of 8 give totals 3 and 7, then 7 + 5 = 12 > 8 stops,
    // returning the first two. The total is recomputed over the selected list on each pass.
    val filteredPosts = ArrayList<Post>()
    for (i in posts.indices) {
      var totalSegments = 0
      for (j in filteredPosts.indices) {
        totalSegments += filteredPosts[j].getSegmentCount()
      }
      if (totalSegments + posts[i].getSegmentCount() > maxSegmentSeconds) {
        break
      }
      filteredPosts.add(posts[i])
    }
    return filteredPosts
  }

  /**
   * Chooses high resolution in three cases: video_url is already cached; it is being cached while
   * m.i() holds; or AppConfig asks for high resolution while m.i() holds. Cache state wins over
   * the AppConfig setting.
   */
  @JvmStatic fun canUseHighResolution(context: Context, displayResources: DisplayResources): Boolean {
    val proxyCache = MethodChannelVideoUtil.getProxy(context)
    // `&&` binds tighter than `||`, so this is isCached(video_url) || (isCaching(video_url) && m.i()).
    val isHighResolutionCached = proxyCache.isCached(displayResources.video_url) || proxyCache.isCaching(displayResources.video_url) && m.i()
    val isHighResolution = isHighResolutionCached || AppConfig.getInstance(context).useHighResolution() && m.i()
    Logger.debug(TAG, "testResolution willUseHighResolution:$isHighResolution isHighResolutionCached:$isHighResolutionCached useHighResolution:${AppConfig.getInstance(context).useHighResolution()} isFast:${m.i()}")
    return isHighResolution
  }

  /**
   * Returns the proxy URL for the chosen resolution; a null low_video_url becomes "", and that is
   * what the proxy is asked for. isDummy only adds a log line in finally, so it runs whether
   * getProxyUrl returns or throws.
   */
  @JvmOverloads
  @JvmStatic fun getVideoPath(context: Context, displayResources: DisplayResources, isDummy: Boolean = false): String {
    val isHighResolution = canUseHighResolution(context, displayResources)
    val url = if (isHighResolution) displayResources.video_url else (displayResources.low_video_url ?: "")
    try {
      val proxyUrl = MethodChannelVideoUtil.getProxy(context).getProxyUrl(url)
      Logger.verbose(TAG, "getVideoPath> willUseHighResolution:${isHighResolution} url:$url proxy: $proxyUrl --> ${FileSystem.describeCacheFile(url)}")
      Logger.verbose(TAG, "getVideoPath> video_url:${displayResources.video_url} low_video_url:${displayResources.low_video_url}")
      return proxyUrl
    } finally {
      if (isDummy) {
        // The proxy (channel/MethodChannelVideoUtil) registers nothing per URL, so a dummy lookup
        // leaves nothing to release.
        Logger.verbose(TAG, "getVideoPath> dummy lookup of $url")
      }
    }
  }

  /**
   * Proxies the URL that VideoDownloader gives for the id. The cached flag is only logged and does
   * not affect the result.
   */
  @JvmStatic fun getDownloadedVideoPath(context: Context, id: String): String {
    val url = VideoDownloader.getVideoUrl(context, id)
    val cached = MethodChannelVideoUtil.getProxy(context).isCached(url)
    val proxyUrl = MethodChannelVideoUtil.getProxy(context).getProxyUrl(url)
    Logger.verbose(TAG, "getVideoPath> id:$id url:$url cached: $cached, proxy: $proxyUrl --> ${FileSystem.describeCacheFile(url)}")
    return proxyUrl
  }

  /**
   * Plain proxy lookup for any URL.
   */
  @JvmStatic fun getProxyUrl2(context: Context, url: String): String {
    return MethodChannelVideoUtil.getProxy(context).getProxyUrl(url)
  }

  /**
   * Returns true when either resolution is cached, or is being cached while m.i() holds. It
   * repeats the video_url test from canUseHighResolution and adds the same tests for
   * low_video_url.
   */
  @JvmStatic fun isVideoCached(context: Context, displayResources: DisplayResources): Boolean {
    val proxyCache = MethodChannelVideoUtil.getProxy(context)
    val isHighResolutionCached = proxyCache.isCached(displayResources.video_url) || proxyCache.isCaching(displayResources.video_url) && m.i()
    val isCached = isHighResolutionCached || proxyCache.isCached(if (displayResources.low_video_url != null) displayResources.low_video_url else "") || proxyCache.isCaching(displayResources.low_video_url) && m.i()
    Logger.debug(TAG, "testResolution isVideoCached isCached:$isCached")
    return isCached
  }

  /**
   * Sticker images live under stk/ in storage: the bare id is the full image, _m the middle cover,
   * _n the thumbnail and _c the cover, as the loaders above use them.
   */
  @JvmStatic fun getStickerPath(context: Context, id: String): String {
    return StorageClient.getInstance(context).getStorage().getUrl("stk/$id.jpg")
  }

  @JvmStatic fun getStickerMiddlePath(context: Context, id: String): String {
    return StorageClient.getInstance(context).getStorage().getUrl("stk/${id}_m.jpg")
  }

  @JvmStatic fun getStickerThumbnailPath(context: Context, id: String): String {
    return StorageClient.getInstance(context).getStorage().getUrl("stk/${id}_n.jpg")
  }

  @JvmStatic fun getStickerCoverPath(context: Context, id: String): String {
    return StorageClient.getInstance(context).getStorage().getUrl("stk/${id}_c.jpg")
  }

  /**
   * These four getters log and return the DisplayResources URL as stored. The loaders treat an
   * empty result as a cue to use the matching sticker URL instead.
   */
  @JvmStatic fun getVideoCoverPath(displayResources: DisplayResources): String {
    Logger.debug(TAG, "getVideoCoverPath ${displayResources.cover_url}")
    return displayResources.cover_url
  }

  @JvmStatic fun getVideoSmallCoverPath(displayResources: DisplayResources): String {
    Logger.debug(TAG, "getVideoSmallCoverPath ${displayResources.middle_cover_url}")
    return displayResources.middle_cover_url
  }

  @JvmStatic fun getVideoSnapshotPath(displayResources: DisplayResources): String {
    Logger.debug(TAG, "getVideoSnapshotPath ${displayResources.preview_url}")
    return displayResources.preview_url
  }

  @JvmStatic fun getVideoThumbnailPath(displayResources: DisplayResources): String {
    Logger.debug(TAG, "getVideoThumbnailPath ${displayResources.thumbnail_url}")
    return displayResources.thumbnail_url
  }

  /**
   * Matches either id exactly; the simple_ prefixed ids checked by isSimpleSticker do not count
   * here.
   */
  @JvmStatic fun isSantaSticker(id: String): Boolean {
    return "santa~" == id || "gift~" == id
  }

  /**
   * Prefix match, so any text after the tilde is accepted.
   */
  @JvmStatic fun isSimpleSticker(id: String): Boolean {
    return id.startsWith("simple_santa~") || id.startsWith("simple_gift~")
  }

  /**
   * Fills the PointOfInterest's existing post object in place with id, description and createdAt,
   * rather than assigning a new one, then sets place and user from the post.
   */
  @JvmStatic fun toPointOfInterest(post: Post): PointOfInterest {
    val poi = PointOfInterest()
    poi.place = post.geo.place
    val miniPost = poi.post
    miniPost.id = post.id
    miniPost.description = post.description
    miniPost.createdAt = post.createdAt
    poi.user = post.owner
    return poi
  }

  /**
   * Opens the hashtag page marked as coming from search, with null as the last argument.
   */
  @JvmStatic fun openHashtag(fragment: LayerFragment, tag: String) {
    HashtagPage.launch(fragment, tag, HashtagPage.Source.Search, null)
  }

  /**
   * Atomic so the loader callbacks and the small-cover calls can update it without extra locking.
   * loadVideoSmallCover raises, resets and lowers it.
   */
  @JvmStatic val pendingLoads = AtomicInteger(0)
}
