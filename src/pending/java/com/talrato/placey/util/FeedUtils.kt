package com.talrato.placey.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.danikula.videocache.m
import com.talrato.app.func.Callback
import com.talrato.app.func.Consumer
import com.talrato.app.log.AppLogger
import com.talrato.bitblast.BitmapUtils
import com.talrato.bitblast.ImageLoader
import com.talrato.bitblast.ImageLoader2
import com.talrato.bitblast.ImageTarget
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileUtils
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.config.AppConfig
import com.talrato.placey.map.model.PointOfInterest
import com.talrato.placey.model.post.DisplayResources
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.publish.Publisher
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.hashtag.HashtagPage
import com.talrato.placey.ui.post.PostCubePresenter
import com.talrato.placey.ui.post.PostCubePresenters
import com.talrato.placey.ui.post.PostOpener
import com.talrato.placey.ui.post.PostPage
import com.talrato.sdk.Pagination
import com.talrato.sdk.api.ApiUtils
import com.talrato.sdk.StorageClient
import com.google.android.gms.maps.model.LatLngBounds
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger

@Suppress("UNUSED") object FeedUtils {
  val TAG = FeedUtils::class.java.simpleName

  /**
   * Sorts larger createdAt first. For example, a post created at 200 comes before one created at
   * 100. Equal values keep their relative order under a stable sort.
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

  private fun deleteWrongCoverCache(postId: String) {
    val coverFile = FileUtils.postCoverFile(postId)
    // Cover files last modified at or before this fixed millisecond cutoff are deleted so the next
    // request fetches a new copy. Files modified after it are kept.
    if (coverFile.exists() && coverFile.lastModified() <= 1619049600000L) {
      AppLogger.info("[deleteWrongCoverCache] => postId: $postId, fileName: ${coverFile.name}, fileLastModified: ${coverFile.lastModified()}")
      coverFile.delete()
    }
  }

  @JvmStatic fun loadVideoCover(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView, callback: ImageLoader2.LoadCallback?) {
    if (postId != null) {
      deleteWrongCoverCache(postId)
    }
    val coverUrl = getVideoCoverPath(displayResources)
    // An empty cover_url falls back to the sticker cover path. With no postId either, the url is
    // the empty string.
    val url = coverUrl.ifEmpty { if (postId != null) getStickerCoverPath(context, postId) else "" }
    // The cache path follows the same source as the url, so a sticker cover is never cached under
    // the cover_url key.
    val cache = if (coverUrl.isNotEmpty()) {
      FileUtils.cacheFileForUrl(coverUrl).path
    } else if (postId != null) {
      FileUtils.postCoverFile(postId).path
    } else {
      ""
    }
    val request = ImageLoader.newRequest(context)
    request.url(url)
    request.cachePath(cache)
    request.placeholder(R.drawable.rect_gray_bg)
    request.intoWithCallback(view, object : ImageLoader2.LoadCallback {
      override fun onSuccess() {
        callback?.onSuccess()
        track("Showroom_grid")
        track("Save_Collections_Grid")
      }

      override fun onError() {
        AppLogger.info("[loadVideoCover] onError")
        // On error this falls through to the snapshot (preview_url). Only that last step reports
        // onError to the caller.
        loadVideoSnapshot(context, displayResources, postId, view, callback)
      }
    })
  }

  @JvmStatic fun loadPostCover(context: Context, post: Post, view: ImageView, callback: ImageLoader2.LoadCallback? = null) {
    deleteWrongCoverCache(post.id)
    try {
      var uploadingPost = false
      // A post with a publisher task still uploading loads its cover from the sticker storage path
      // instead of its display resources.
      for (task in Publisher.getInstance(context).listTasks()) {
        if (task.post == post && task.isUploading()) {
          uploadingPost = true
          break
        }
      }
      if (uploadingPost) {
        val request = ImageLoader.newRequest(context)
        request.url(getStickerCoverPath(context, post.id))
        request.cachePath(FileUtils.postCoverFile(post.id).path)
        request.error(R.color.backgrounds_1st)
        request.noFade()
        request.into(view)
      } else {
        loadVideoSmallCover(context, post.displayResources, post.id, view, callback)
      }
    } catch (e: NullPointerException) {
      e.printStackTrace()
      view.setImageResource(R.color.backgrounds_1st)
    }
  }

  @JvmStatic fun loadVideoSmallCover(context: Context, displayResources: DisplayResources, postId: String? = null, view: ImageView, callback: ImageLoader2.LoadCallback? = null) {
    if (postId != null) {
      deleteWrongCoverCache(postId)
    }
    val smallestCoverFile = FileUtils.videoSmallCoverFile(displayResources)
    // If createNewFile throws, the file is treated as new, so the small-cover load is still tried.
    val isNewFile = try {
      smallestCoverFile.createNewFile()
    } catch (e: Exception) {
      AppLogger.error(TAG, e.toString(), e)
      true
    }
    // An existing zero-length small cover file skips straight to the full cover. A new file or one
    // with content goes through the small-cover request.
    if (isNewFile || smallestCoverFile.length() != 0L) {
      // Clear the memory cache after every 20 loads
      val n = pendingLoads.get()
      // The counter is shared by every small-cover load. At 20 or more the memory cache is cleared
      // and the count restarts at 1. A negative count, from more decrements than increments, is
      // also reset to 1.
      if (n >= 20) {
        ImageLoader.clearMemory()
        pendingLoads.set(1)
      } else if (n < 0) {
        pendingLoads.set(1)
      } else {
        pendingLoads.incrementAndGet()
      }
      val coverUrl = getVideoSmallCoverPath(displayResources)
      val url = coverUrl.ifEmpty { if (postId != null) getStickerMiddlePath(context, postId) else "" }
      // The cache path follows the url's source. That is the sticker cover file when
      // middle_cover_url is empty, and the small cover file otherwise.
      val cache = if (coverUrl.isEmpty()) if (postId != null) FileUtils.stickerCoverFile(postId).path else "" else smallestCoverFile.path
      val request = ImageLoader.newRequest(context)
      request.url(url)
      request.cachePath(cache)
      request.placeholder(R.drawable.rect_gray_bg)
      request.intoWithCallback(view, object : ImageLoader2.LoadCallback {
        override fun onSuccess() {
          // Each finished load, success or error, decrements the shared counter started above.
          AppLogger.info("[loadVideoSmallCover] onSuccess ${pendingLoads.decrementAndGet()}")
          callback?.onSuccess()
          track("Showroom_grid")
          track("Save_Collections_Grid")
        }

        override fun onError() {
          AppLogger.info("[loadVideoSmallCover] onError ${pendingLoads.decrementAndGet()}")
          // Fallback order is small cover, then full cover, then snapshot. The caller's onError
          // fires only when the snapshot also fails.
          loadVideoCover(context, displayResources, postId, view, callback)
        }
      })
    } else {
      // With an empty small cover file, loading starts directly at the full cover.
      loadVideoCover(context, displayResources, postId, view, callback)
    }
  }

  @JvmStatic fun loadVideoSmallCoverSimple(context: Context, res: DisplayResources, iv: ImageView) {
    loadVideoSmallCover(context, res, null, iv)
  }

  @JvmStatic fun loadVideoSnapshot(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView, callback: ImageLoader2.LoadCallback?) {
    loadSnapshotFromUrl(context, displayResources.preview_url, postId, view, callback)
  }

  @JvmStatic fun loadSnapshotWithCallback(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView, callback: ImageLoader2.LoadCallback?) {
    loadVideoSnapshot(context, displayResources, postId, view, callback)
  }

  @JvmStatic fun loadSnapshotFromUrl(context: Context, url: String, postId: String?, view: ImageView, callback: ImageLoader2.LoadCallback?) {
    val loadUrl = url.ifEmpty { if (postId != null) getStickerPath(context, postId) else "" }
    val cache = if (url.isNotEmpty()) FileUtils.cacheFileForUrl(url).path else if (postId != null) FileUtils.snapshotFile(postId).path else ""
    val request = ImageLoader.newRequest(context)
    request.url(loadUrl)
    request.cachePath(cache)
    request.placeholder(R.drawable.rect_gray_bg)
    request.error(R.color.backgrounds_1st)
    request.intoWithCallback(view, object : ImageLoader2.LoadCallback {
      override fun onSuccess() {
        callback?.onSuccess()
        track("Showroom_grid")
        track("Save_Collections_Grid")
      }

      // Failure still sends both tracking events, the same as success.
      override fun onError() {
        AppLogger.info("[loadVideoSnapshot] onError")
        callback?.onError()
        track("Showroom_grid")
        track("Save_Collections_Grid")
      }
    })
  }

  // Sticker
  @JvmStatic fun loadStickerSnapshot(context: Context, id: String, view: ImageView, callback: ImageLoader2.LoadCallback?) {
    loadSnapshotFromUrl(context, StorageClient.forContext(context).storage().resolvePath("stk/$id.jpg"), id, view, callback)
  }

  @JvmStatic fun loadSnapshotAndReveal(displayResources: DisplayResources, postId: String?, view: ImageView) {
    // The view stays hidden until the load ends, and it is shown again on success or error.
    view.visibility = View.INVISIBLE
    loadVideoSnapshot(view.context, displayResources, postId, view, object : ImageLoader2.LoadCallback {
      override fun onSuccess() {
        view.visibility = View.VISIBLE
      }

      override fun onError() {
        view.visibility = View.VISIBLE
      }
    })
  }

  @JvmStatic fun loadThumbnail(context: Context, displayResources: DisplayResources, postId: String? = null, view: ImageView, callback: ImageLoader2.LoadCallback? = null) {
    val thumbnailUrl = getVideoThumbnailPath(displayResources)
    val url = thumbnailUrl.ifEmpty { if (postId != null) getStickerThumbnailPath(context, postId) else "" }
    val cache = if (thumbnailUrl.isNotEmpty()) FileUtils.cacheFileForUrl(thumbnailUrl).path else if (postId != null) FileUtils.thumbnailFile(postId).path else ""
    val request = ImageLoader.newRequest(context)
    request.url(url)
    request.cachePath(cache)
    request.placeholder(android.R.color.transparent)
    request.error(R.color.backgrounds_1st)
    request.noFade()
    request.intoWithCallback(view, callback)
  }

  @JvmStatic fun loadThumbnailSimple(context: Context, res: DisplayResources, iv: ImageView) {
    loadThumbnail(context, res, null, iv)
  }

  @JvmStatic fun loadThumbnailBitmap(context: Context, displayResources: DisplayResources, postId: String?, view: ImageView) {
    val thumbnailUrl = getVideoThumbnailPath(displayResources)
    val url = thumbnailUrl.ifEmpty { if (postId != null) getStickerThumbnailPath(context, postId) else "" }
    val cache = if (thumbnailUrl.isNotEmpty()) FileUtils.cacheFileForUrl(thumbnailUrl).path else if (postId != null) FileUtils.thumbnailFile(postId).path else ""
    val request = ImageLoader.newRequest(context)
    request.url(url)
    request.cachePath(cache)
    request.placeholder(android.R.color.transparent)
    request.error(R.color.backgrounds_1st)
    request.intoTarget(object : ImageTarget<Bitmap> {
      override fun onPrepareLoad(placeholderDrawable: Drawable) {
        view.setImageDrawable(placeholderDrawable)
      }

      override fun onBitmapLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
        // Only bitmaps loaded from disk fade in. Others are set at once.
        if (ImageLoader.LoadedFrom.DISK == from) {
          BitmapUtils.fadeIn(view, bitmap)
        } else {
          view.setImageBitmap(bitmap)
        }
      }

      override fun onBitmapFailed(errorDrawable: Drawable) {
        view.setImageDrawable(errorDrawable)
      }
    })
  }

  @JvmStatic fun loadThumbnailAndReveal(displayResources: DisplayResources, postId: String?, view: ImageView) {
    view.visibility = View.INVISIBLE
    loadThumbnail(view.context, displayResources, postId, view, object : ImageLoader2.LoadCallback {
      override fun onSuccess() {
        view.visibility = View.VISIBLE
      }

      override fun onError() {
        view.visibility = View.VISIBLE
      }
    })
  }

  @JvmStatic fun loadPostCoverSimple(context: Context, post: Post, iv: ImageView) {
    loadPostCover(context, post, iv)
  }

  @JvmStatic fun loadPostVideoCoverSimple(context: Context, post: Post, iv: ImageView) {
    loadPostCoverWithFallback(context, post, iv)
  }

  @JvmStatic fun loadPostCoverWithFallback(context: Context, post: Post, view: ImageView, onResult: ((Boolean) -> Unit)? = null) {
    try {
      var uploadingPost = false
      for (task in Publisher.getInstance(context).listTasks()) {
        // Same upload check as loadPostCover: posts still uploading use the sticker cover path.
        if (task.post == post && task.isUploading()) {
          uploadingPost = true
          break
        }
      }
      if (uploadingPost) {
        val request = ImageLoader.newRequest(context)
        request.url(getStickerCoverPath(context, post.id))
        request.cachePath(FileUtils.postCoverFile(post.id).path)
        request.error(R.color.backgrounds_1st)
        request.noFade()
        request.into(view)
      } else {
        val request = ImageLoader.newRequest(context)
        request.url(getVideoCoverPath(post.displayResources))
        request.cachePath(FileUtils.videoCoverFile(post.displayResources).path)
        request.noFade()
        request.intoWithCallback(view, object : ImageLoader2.LoadCallback {
          override fun onSuccess() {
            // onResult is only ever invoked with true, on success of the cover_url load.
            onResult?.invoke(true)
            track("All_Videos_grid")
          }

          override fun onError() {
            // If the cover_url load fails, the snapshot (preview_url) is loaded into the view with
            // its own cache file. The error color shows if that fails too.
            val fallbackRequest = ImageLoader.newRequest(context)
            fallbackRequest.url(getVideoSnapshotPath(post.displayResources))
            fallbackRequest.cachePath(FileUtils.snapshotCacheFile(post.displayResources).path)
            fallbackRequest.error(R.color.backgrounds_1st)
            fallbackRequest.noFade()
            fallbackRequest.into(view)
            track("All_Videos_grid")
          }
        })
      }
    } catch (e: NullPointerException) {
      e.printStackTrace()
      view.setImageResource(R.color.backgrounds_1st)
    }
  }

  @JvmStatic fun loadStickerThumbnail(context: Context, id: String, view: ImageView, callback: ImageLoader2.LoadCallback? = null) {
    // An empty id shows the background color without starting a request.
    if (!TextUtils.isEmpty(id)) {
      val request = ImageLoader.newRequest(context)
      request.url(getStickerThumbnailPath(context, id))
      request.cachePath(FileUtils.thumbnailFile(id).path)
      request.placeholder(android.R.color.transparent)
      request.error(R.color.backgrounds_1st)
      request.noFade()
      request.intoWithCallback(view, callback)
    } else {
      view.setImageResource(R.color.backgrounds_1st)
    }
  }

  @JvmStatic fun loadStickerThumbnailSimple(context: Context, stickerId: String, iv: ImageView) {
    loadStickerThumbnail(context, stickerId, iv)
  }

  // Post
  @JvmStatic fun getNewestFirstComparator(): Comparator<Post> = NEWEST_FIRST

  @JvmStatic fun <T, P> openPresenter(fragment: LayerFragment, presenter: PostCubePresenter<T, P>, bounds: LatLngBounds? = null,
                                      onOpening: Callback? = null, onOpen: Callback? = null, onEmpty: Callback? = null) {
    AppLogger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}:$presenter, ${presenter.arguments.dump()}")
    // When offline it returns before onOpening, so none of the callbacks run.
    if (!fragment.context.isConnected()) return
    onOpening?.call()
    presenter.queryFirstItem(object : PostPage.PostsCallback {
      override fun onPostsLoaded(pagination: Pagination, items: List<*>) {
        AppLogger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}: resumed: ${fragment.isActivelyResumed()}, added: ${fragment.isAdded}, items: ${items.size}")
        // A result arriving after the fragment is detached is dropped, and no callback runs.
        if (!fragment.isAdded) return
        if (items.isNotEmpty()) {
          val itemsSet = ArrayList<List<Any>>()
          itemsSet.add(items as List<out Any>)
          val paginations = ArrayList<Pagination>()
          paginations.add(pagination)
          // onOpen runs whenever the posted action executes. The presenter itself opens only if
          // the fragment is actively resumed at that moment.
          fragment.postAction {
            AppLogger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}, top: $this")
            onOpen?.call()
            if (fragment.isActivelyResumed()) {
              PostCubePresenters.openPostCubePresenterWithPaginations(fragment, presenter, itemsSet, paginations, bounds)
            }
          }
        } else {
          AppLogger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName} >> no_more_items")
          // An empty first page calls onOpen and then onEmpty once the fragment is added.
          fragment.runWhenAdded { onOpen?.call(); onEmpty?.call() }
        }
      }
    })
  }

  @JvmStatic fun <T, P> openPresenter(fragment: LayerFragment, presenter: PostCubePresenter<T, P>, feedsByPage: List<List<Post>>, bounds: LatLngBounds? = null) {
    AppLogger.debug(TAG, "openPresenter:: ${fragment.javaClass.simpleName}:$presenter, ${presenter.arguments.dump()}")
    if (fragment.context.isConnected()) {
      PostCubePresenters.openPostCubePresenter(fragment, presenter, feedsByPage, bounds)
    }
  }

  @JvmStatic fun openPostFromUrl(fragment: LayerFragment, encoded: String, onOpen: Consumer<Boolean>?) {
    // The encoded value is URL-decoded as UTF-8 before it becomes the Post argument.
    PostOpener.open(fragment, Post(URLDecoder.decode(encoded, "UTF-8")), onOpen)
  }

  /**
   * 選出自上至下時，時長不會超過上限的影片
   */
  @JvmStatic fun selectPostsWithinSegmentLimit(posts: List<Post>, maxSegmentSeconds: Int): List<Post> {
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

  @JvmStatic fun canUseHighResolution(context: Context, displayResources: DisplayResources): Boolean {
    val proxyCache = ApplicationLoader.getProxyCache(context)
    // `&&` binds tighter than `||`, so this is isCached(video_url) || (p(video_url) && m.i()).
    val isHighResolutionCached = proxyCache.isCached(displayResources.video_url) || proxyCache.p(displayResources.video_url) && m.i()
    // High resolution is used if it is already cached, or if the setting allows it and m.i() is
    // true.
    val isHighResolution = isHighResolutionCached || AppConfig.settings.get(context).useHighResolution() && m.i()
    AppLogger.debug(TAG, "testResolution willUseHighResolution:$isHighResolution isHighResolutionCached:$isHighResolutionCached useHighResolution:${AppConfig.settings.get(context).useHighResolution()} isFast:${m.i()}")
    return isHighResolution
  }

  @JvmStatic fun getVideoPath(context: Context, displayResources: DisplayResources, isDummy: Boolean = false): String {
    val isHighResolution = canUseHighResolution(context, displayResources)
    // A null low_video_url becomes the empty string before the proxy lookup.
    val url = if (isHighResolution) displayResources.video_url else (if (displayResources.low_video_url != null) displayResources.low_video_url else "")
    try {
      val proxyUrl = ApplicationLoader.getProxyCache(context).getProxyUrl(url)
      AppLogger.verbose(TAG, "getVideoPath> willUseHighResolution:${isHighResolution} url:$url proxy: $proxyUrl --> ${FileUtils.describeCacheFile(url)}")
      AppLogger.verbose(TAG, "getVideoPath> video_url:${displayResources.video_url} low_video_url:${displayResources.low_video_url}")
      return proxyUrl
    } finally {
      if (isDummy) {
        ApiUtils.releaseUrl(url)
      }
    }
  }

  @JvmStatic fun getDownloadedVideoPath(context: Context, id: String): String {
    val url = VideoDownloader.resolveVideoUrl(context, id)
    val cached = ApplicationLoader.getProxyCache(context).isCached(url)
    val proxyUrl = ApplicationLoader.getProxyCache(context).getProxyUrl(url)
    AppLogger.verbose(TAG, "getVideoPath> id:$id url:$url cached: $cached, proxy: $proxyUrl --> ${FileUtils.describeCacheFile(url)}")
    return proxyUrl
  }

  @JvmStatic fun getProxyUrl2(context: Context, url: String): String {
    return ApplicationLoader.getProxyCache(context).getProxyUrl(url)
  }

  @JvmStatic fun isVideoCached(context: Context, displayResources: DisplayResources): Boolean {
    val proxyCache = ApplicationLoader.getProxyCache(context)
    val isHighResolutionCached = proxyCache.isCached(displayResources.video_url) || proxyCache.p(displayResources.video_url) && m.i()
    // Returns true if either the high- or the low-resolution video qualifies. The low-resolution
    // check uses the same `||`/`&&` grouping as above.
    val isCached = isHighResolutionCached || proxyCache.isCached(if (displayResources.low_video_url != null) displayResources.low_video_url else "") || proxyCache.p(displayResources.low_video_url) && m.i()
    AppLogger.debug(TAG, "testResolution isVideoCached isCached:$isCached")
    return isCached
  }

  @JvmStatic fun getStickerPath(context: Context, id: String): String {
    return StorageClient.forContext(context).storage().resolvePath("stk/$id.jpg")
  }

  @JvmStatic fun getStickerMiddlePath(context: Context, id: String): String {
    return StorageClient.forContext(context).storage().resolvePath("stk/${id}_m.jpg")
  }

  @JvmStatic fun getStickerThumbnailPath(context: Context, id: String): String {
    return StorageClient.forContext(context).storage().resolvePath("stk/${id}_n.jpg")
  }

  @JvmStatic fun getStickerCoverPath(context: Context, id: String): String {
    return StorageClient.forContext(context).storage().resolvePath("stk/${id}_c.jpg")
  }

  @JvmStatic fun getVideoCoverPath(displayResources: DisplayResources): String {
    AppLogger.debug(TAG, "getVideoCoverPath ${displayResources.cover_url}")
    return displayResources.cover_url
  }

  @JvmStatic fun getVideoSmallCoverPath(displayResources: DisplayResources): String {
    AppLogger.debug(TAG, "getVideoSmallCoverPath ${displayResources.middle_cover_url}")
    return displayResources.middle_cover_url
  }

  @JvmStatic fun getVideoSnapshotPath(displayResources: DisplayResources): String {
    AppLogger.debug(TAG, "getVideoSnapshotPath ${displayResources.preview_url}")
    return displayResources.preview_url
  }

  @JvmStatic fun getVideoThumbnailPath(displayResources: DisplayResources): String {
    AppLogger.debug(TAG, "getVideoThumbnailPath ${displayResources.thumbnail_url}")
    return displayResources.thumbnail_url
  }

  @JvmStatic fun isSantaSticker(id: String): Boolean {
    // Both ids must match exactly. isSimpleSticker below matches by prefix instead.
    return "santa~" == id || "gift~" == id
  }

  @JvmStatic fun isSimpleSticker(id: String): Boolean {
    return id.startsWith("simple_santa~") || id.startsWith("simple_gift~")
  }

  @JvmStatic fun toPointOfInterest(post: Post): PointOfInterest {
    // Copies only id, description and createdAt into the PointOfInterest's existing post, plus
    // place and owner.
    val poi = PointOfInterest()
    poi.place = post.geo.place
    val miniPost = poi.post
    miniPost.id = post.id
    miniPost.description = post.description
    miniPost.createdAt = post.createdAt
    poi.user = post.owner
    return poi
  }

  @JvmStatic fun openHashtag(fragment: LayerFragment, tag: String) {
    PageNavigator.showHashtag(fragment, tag, HashtagPage.Source.Search)
  }

  /**
   * This is a single counter for every small-cover load in the process. It is atomic because load
   * callbacks may run apart from the calling thread.
   */
  @JvmStatic val pendingLoads = AtomicInteger(0)
}
