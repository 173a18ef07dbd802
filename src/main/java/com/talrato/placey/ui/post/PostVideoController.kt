/*
 * Drives video playback for one feed page using a shared pool of players, where the focus player
 * shows the current post and the next player is prepared with the following one. bind must run
 * first, because almost every member reads the lateinit page. The TextureView callbacks create and
 * drop the VideoSurface that playVideo attaches to the focus player. playVideo either restarts a
 * player already holding this video or resets it and prepares it asynchronously. The listeners
 * from setPlayerListeners then start playback, loop or advance on completion, and trigger
 * preloading on the first rendered frame, while named holds gate pausing and resuming.
 */
package com.talrato.placey.ui.post

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.danikula.videocache.m
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.model.post.Post
import com.talrato.placey.service.file.FileDownloader
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.post.player.TalratoPlayers
import com.talrato.placey.ui.post.player.VideoPlayer
import com.talrato.placey.ui.post.player.VideoSurface
import com.talrato.placey.ui.post.widget.VideoProgressIndicator
import com.talrato.placey.util.FeedUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.sdk.api.PostApi
import com.ksyun.media.player.IMediaPlayer
import java.io.IOException
import kotlin.math.min

/**
 * A controller class that manages video playback for a page in a feed.
 */
class PostVideoController<PageType> : TextureView.SurfaceTextureListener {

    /**
     * Reading this before bind throws UninitializedPropertyAccessException, and that includes the
     * context and progressObserver getters below.
     */
    private lateinit var page: PostPage<PageType>
    /**
     * Compared with TalratoPlayers' focus to decide whether this controller owns the focus player;
     * pause, stop and surface teardown act only when the two match.
     */
    private var pageIndex = 0
    private val context: Context?
        get() = page.context
    /**
     * Null until onSurfaceTextureAvailable and again after onSurfaceTextureDestroyed; every attach
     * uses a safe call, so playing without a surface skips attaching instead of failing.
     */
    private var surface: VideoSurface? = null
    private var looping = false
    /**
     * Reset to 0 by playVideo and stopVideo and set to the player position by pauseVideo; within
     * this class it is only read in log messages.
     */
    private var progress: Long = 0
    private val progressObserver: VideoProgressObserver
        get() = page.progressObserver

    /**
     * Checked right after each start (already loaded in playVideo, onPrepared, reload) so a start
     * racing a pause request is immediately paused with force.
     */
    var isPauseRequested = false
    /**
     * Page position of the last first-rendered frame; starting at -1 lets the first rendering at
     * position 0 still preload the next video.
     */
    var firstFramePosition = -1
        get() = field

    var isResumed = false

    val isLooping: Boolean
        get() = looping

    /**
     * Binds the video controller with a page in the feed.
     *
     * @param page the page in a feed
     * @param pageIndex the feed's index of the page
     */
    fun bind(page: PostPage<PageType>, pageIndex: Int) {
        // Replaces the page and index without touching surface or holds.
        this.page = page
        this.pageIndex = pageIndex
    }

    fun release() {
        // Releases only the surface; the shared player and the surface reference are left as they
        // are.
        surface?.release()
    }

    /**
     * Sets the video looping mode.
     *
     * @param looping true to replay the video when it completes, otherwise play only once
     */
    fun setLooping(looping: Boolean) {
        Logger.verbose(TAG, "setVideoLooping @ ${Integer.toHexString(this.hashCode())}: $looping")
        this.looping = looping
    }

    /**
     * Play the video for a feed.
     *
     * @param post a video-typed feed
     */
    fun playVideo(post: Post) {
        val id = post.id
        // Runs before the resumed check, so the indicator gets the new id even when playback is
        // then skipped.
        page.requireView().findViewById<VideoProgressIndicator>(R.id.progressIndicator).setId(id)

        Logger.verbose(
            TAG, "* " +
                    "PLAY_VIDEO (0x${Integer.toHexString(this.hashCode())}) " +
                    "page: $pageIndex, position: ${page.position}, " +
                    "resumed: ${page.isActivelyResumed()}, " +
                    "surface: ${surface} *****"
        )

        // A page that is not actively resumed returns here, before any player, progress or
        // observer state changes.
        if (!page.isActivelyResumed()) return
        progress = 0

        // Only handed to progressObserver.start and logged; it does not affect which URL is chosen
        // below.
        val useHightResolutionUrl = FeedUtils.canUseHighResolution(context!!, post.displayResources)

        // Passed to progressObserver.start; it is set to null when the video is already cached or
        // already loaded in the player, so only fresh loads carry a timestamp.
        var launchStartTime: Long? = System.currentTimeMillis()
        val cachedName = m.d(id)
        var url: String

        // for ads and suggested users, play the placeholder video
        if (post.campaign.isAdsTextAsset() || post.isSuggestUserPost) {
            url = FeedUtils.getDownloadedVideoPath(context!!, "empty")
        }
        // for regular post
        else {
            // A cached video keeps the URL from getVideoPath below but drops the launch timestamp.
            if (FeedUtils.isVideoCached(context!!, post.displayResources)) {
                launchStartTime = null
            }
            url = FeedUtils.getVideoPath(context!!, post.displayResources, true)
        }

        // Shared across pages, so changing its source or listeners affects whichever page held it
        // before.
        val player = TalratoPlayers.getInstance().focusPlayer
        // Any one match counts as the same video: the exact URL, a source containing the post id,
        // or a source ending in cachedName. For example, a player loaded from a cache path ending
        // in cachedName still matches even though url is a different string, and is reused without
        // a reset.
        val sameVideo = player.dataSource == url
                || player.dataSource?.contains(id) == true
                || player.dataSource?.endsWith(cachedName) == true

        Logger.verbose(
            TAG, "--> PLAY_VIDEO (0x${Integer.toHexString(this.hashCode())}) " +
                    "page: $pageIndex, position: ${page.position}, id: $id,\n" +
                    "surface: $surface/${surface?.isValid == true},\n" +
                    "player_position: ${TalratoPlayers.getInstance().playerPosition},\n" +
                    "data_source: ${player.dataSource},\n" +
                    "remote: ${VideoDownloader.getVideoUrl(context!!, id)},\n" +
                    "url: $url,\n" +
                    "cached_name: $cachedName,\n" +
                    "identical: $sameVideo }"
        )

        try {
            if (sameVideo) {
                Logger.info(
                    TAG, "*** PLAY_VIDEO: video already loaded. first_frame_ready: ${player.isFirstFrameReady}, " +
                            "is_preparing: ${player.isPreparing}, " +
                            "is_prepared: ${player.isPrepared}"
                )
                launchStartTime = null
                setPlayerListeners(player, post)
                surface?.attach(player)
                player.isMute = post._isMute

                // Not yet prepared: load only if no prepare is already running, to avoid a second
                // prepare on the same player; otherwise rewind to 0 and start.
                if (!player.isFirstFrameReady && !player.isPrepared) {
                    if (!player.isPreparing) player.load(url, false)
                } else {
                    player.seekTo(0)
                    player.start()

                    if (isPauseRequested) {
                        Logger.debug(TAG, "pauseVideo 1")
                        pauseVideo(true)
                    }
                }
            } else {
                Logger.info(TAG, "*** PLAY_VIDEO: play streaming video { page: $pageIndex, id: $id }")
                Logger.debug(TAG, "testResolution start")
                // Stop and reset return the player to idle so a new data source can be set;
                // listeners and surface are attached again afterwards.
                player.stop()
                player.reset()
                setPlayerListeners(player, post)
                surface?.attach(player)
                player.setDataSource(url)
                player.isMute = post._isMute
                // With autoPlay off, playback starts only in the onPrepared listener, which checks
                // visibility and isPauseRequested first.
                player.autoPlay = false
                player.prepareAsync()
            }
        } catch (e: Exception) {
            // Any exception is only printed; the posted duration and observer start below still
            // run.
            e.printStackTrace()
        }
        Logger.debug(TAG, "useHightResolutionUrl:${useHightResolutionUrl} useHighResolution:${AppConfig.getInstance(context!!).useHighResolution()} isFast():${m.i()}")

        // Posted to the page, so the duration is read later; for a fresh prepare, onPrepared sets
        // the duration again once it is known.
        page.postAction {
            page.setDuration(player.duration)
            progressObserver.start(id, launchStartTime, useHightResolutionUrl)
        }
    }

    /**
     * Preloads next video for seamless playback
     */
    private fun preloadNextVideo() {
        // Called from the rendering-start listener, only when the page position moves past
        // firstFramePosition.
        val player = TalratoPlayers.getInstance().nextPlayer

        Logger.debug(TAG, "preloadNextVideo { page: $pageIndex, id: ${player.id}, player_position: ${TalratoPlayers.getInstance().positionOf(player)} } ")
        // The next player is detached and reset before the range check, so it holds nothing when
        // there is no post to preload.
        player.surface = null
        player.stop()
        player.reset()

        // Example: 10 items and pageLimit 8 give end 7; from current position 5, position 6 is
        // preloaded, while from 6 the position 7 equals end and returns.
        val end = min(page.items.size, page.pageLimit) - 1
        val position = page.position + 1

        Logger.debug(TAG, "preloadNextVideo { page: $pageIndex, items: ${page.items.size}, max: ${page.pageLimit}, end: $end, position: $position, current: ${page.position} }")

        if (position >= end)
            return

        val nextPost = page.items[position]
        val id = nextPost.id

        // download the thumbnail if it is missing
        val thumbnail = FileSystem.getSnapshotCacheFile(nextPost.displayResources)
        // The thumbnail download is queued only when the cache file is missing, before the video
        // itself is prepared.
        if (!thumbnail.exists()) {
            val thumbnailURL = nextPost.displayResources.thumbnail_url
            Logger.debug(TAG, "preloadNextVideo { page: $pageIndex, position: $position, feed: $id: download thumbnail from $thumbnailURL }")
            val downloader = FileDownloader.getOrCreate(context!!)
            downloader.enqueueDownload("photo", thumbnailURL, thumbnail)
        }

        val uri = FeedUtils.getVideoPath(context!!, nextPost.displayResources)

        Logger.debug(TAG, "preloadNextVideo { page: $pageIndex, position: $position, feed: $id,\n" +
                "player_position: ${TalratoPlayers.getInstance().positionOf(player)},\n" +
                "path: ${player.dataSource},\n" +
                "path: $uri }")
        // Returns without preparing again when the player already holds this path.
        if (uri == player.dataSource) {
            Logger.info(TAG, "preloadNextVideo: video already loaded { page: $pageIndex, video: $id, id: ${player.id}, path: ${player.dataSource}")
            return
        }

        // Only rewinds when prepared; autoPlay is off, so the next video waits prepared until
        // playVideo starts it.
        player.setOnPreparedListener {
            Logger.debug(TAG, "preloadNextVideo: onPrepared { page: $pageIndex, video: $id, id: ${player.id}, path: ${player.dataSource}")
            player.seekWithFlag(0, true)
        }
        // The preload info and error listeners only log and return false.
        player.setOnInfoListener { mp, what, extra ->
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                Logger.debug(TAG, "preloadNextVideo: MEDIA_INFO_VIDEO_RENDERING_START { page: $pageIndex, position: $position, video: $id, id: ${player.id}, path: ${player.dataSource}")
            }
            false
        }
        player.setOnErrorListener { mp, what, extra ->
            Logger.debug(TAG, "preloadNextVideo: onError { page: $pageIndex, position: $position, what: $what, extra: $extra, video: $id, id: ${player.id}, path: ${player.dataSource}")
            false
        }

        try {
            player.setAutoPlay(false)
            player.setDataSource(uri)
            player.prepareAsync()
            Logger.debug(TAG, "preloadNextVideo { page: $pageIndex, position: $position, video: $id, id: ${player.id}, path: ${player.dataSource}")
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Sets the listeners for the player
     *
     * @param player the player
     * @param feed a video-typed feed
     */
    private fun setPlayerListeners(player: VideoPlayer, feed: Post) {
        // Installed on every play, so the callbacks capture this post's id and feed and replace
        // whatever the shared player ran before.
        val id = feed.id

        Logger.debug(TAG, "setPlayerListeners { id: $id, player: ${ TalratoPlayers.getInstance().positionOf(player) } }")

        player.setOnCompletionListener {
            Logger.debug(TAG, "MediaPlayer", "OnCompletion @ ${Integer.toHexString(this.hashCode())} { page: $pageIndex, id: $id, looping: ${isLooping}, visible: ${page.userVisibleHint}, resumed: ${page.isActivelyResumed()} }")

            // Only a visible page reacts to completion: looping reloads the same source and
            // restarts the observer, otherwise the page advances to the next feed.
            if (page.userVisibleHint) {
                if (isLooping) {
                    player.load(player.dataSource, false)
                }

                page.postAction {
                    if (isLooping) {
                        progressObserver.start(id)
                    } else {
                        page.loadNextFeed2()
                    }
                }
            }
        }
        player.setOnPreparedListener {
            Logger.debug(TAG, "MediaPlayer", "onPrepared { page: $pageIndex, video: $id, id:${player.id}, fragment_resumed: ${page.isActivelyResumed()}, user_visible: ${page.userVisibleHint} }")
            // A page no longer added ignores prepare, leaving the player prepared but not started.
            if (!page.isAdded)
                return@setOnPreparedListener

            if (page.userVisibleHint) {

                // Rewinds to 0 before starting, so a reused prepared player always plays from the
                // beginning.
                player.seekWithFlag(0, true)
                player.start()

                if (isPauseRequested) {
                    Logger.debug(TAG, "pauseVideo 3")
                    pauseVideo(true)
                }

                Logger.debug(TAG, "MediaPlayer", "start playing video> " +
                        "video: $id, id:${player.id}, position: ${player.position}, surface: ${player.surface}, duration: ${player.duration}, url: ${player.dataSource}")

                page.postAction {
                    page.setDuration(player.duration)
                    progressObserver.start(id)
                    page.showLoading()
                }
            }
        }

        // Declared per call, so each new set of listeners starts counting from zero.
        var bufferingCount = 0   // number of buffering periods not yet ended
        player.setOnInfoListener { mp, what, extra ->
            Logger.debug(TAG, "MediaPlayer", "onInfo { page: $pageIndex, id: ${player.id}, what: $what, extra: $extra }")
            when (what) {
                IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    Logger.info(TAG, "onInfo: MEDIA_INFO_VIDEO_RENDERING_START")
                    page.showTextureView2()
                    // Preloads only when the position moved forward; re-rendering at the same
                    // position, as on loop or reload, or at an earlier one does not preload again.
                    if (page.position > firstFramePosition) preloadNextVideo()
                    firstFramePosition = page.position
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    Logger.info(TAG, "onInfo: MEDIA_INFO_BUFFERING_START")
                    if (!isLooping)
                        // Outside looping mode, the page's hide-loading runnable is run after a
                        // 200 ms delay.
                        page.postDelayedAction({ page.hideLoadingRunnable.run() }, 200)
                    bufferingCount++
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    Logger.info(TAG, "onInfo: MEDIA_INFO_BUFFERING_END")
                    page.postAction { page.hideLoadingView() }
                    bufferingCount--
                }
                // MEDIA_INFO_RELOADED
                50001 -> {
                    Logger.info(TAG, "onInfo: MEDIA_INFO_RELOADED")
                    // Handled like onPrepared (rewind, start, honour a pending pause request),
                    // then the player is refreshed.
                    player.seekWithFlag(0, true)
                    player.start()

                    if (isPauseRequested) {
                        Logger.debug(TAG, "pauseVideo 4")
                        pauseVideo(true)
                    }

                    player.refresh()
                    Logger.debug(TAG, "MediaPlayer", "start playing video (reloaded): ${player.dataSource}, ${player.position}")
                }
            }

            false
        }
        player.setOnErrorListener { mp, what, extra ->
            Logger.error(TAG, "MediaPlayer", "onError { page: $pageIndex, what: $what, extra: $extra, feed: ${id}, path: ${player.dataSource} }")
            // A what code of -10008 marks the post broken through PostApi before the connectivity
            // check.
            if (what == -10008) {
                PostApi.markPostBroken(feed, true)
            }
            // Advances to the next feed only while the network is connected; returning false
            // leaves the error otherwise unhandled here.
            if (NetworkUtils.isConnected(context))
                page.postAction { page.loadNextFeed2() }
            false
        }
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // A new VideoSurface is created on every availability, even when the page is not resumed.
        this.surface = VideoSurface(texture)

        val feed = page.currentPost
        Logger.info(TAG, "onSurfaceTextureAvailable { page: $pageIndex, focus: ${TalratoPlayers.getInstance().focus}, feed: ${feed?.id ?: "<null>" }, fragment_resumed: ${page.isActivelyResumed()}, width:$width, height:$height }")

        if (page.isActivelyResumed()) {
            // ensure the video at the focus position is being reattached
            if (pageIndex == TalratoPlayers.getInstance().focus && feed != null) {
                val player = TalratoPlayers.getInstance().focusPlayer
                val focus = TalratoPlayers.getInstance().focus
                Logger.info(TAG, "onSurfaceTextureAvailable { page: $pageIndex, focus: $focus, path: ${player.dataSource} }")
                this.surface?.attach(player)
                if (player.dataSource == "") {
                    playVideo(feed)
                }
            }

        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        Logger.info(TAG, "onSurfaceTextureSizeChanged { width: $width, height: $height }")
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        Logger.info(TAG, "onSurfaceTextureDestroyed { page: $pageIndex, surface: ${this.surface} }")

        // Only the focus page releases its surface and stops and resets the shared player; other
        // pages just drop their reference.
        if (pageIndex == TalratoPlayers.getInstance().focus) {
            this.surface?.release()
            val player = TalratoPlayers.getInstance().focusPlayer

            player.stop()
            player.reset()
            Logger.info(TAG, "clearSurface:player:${TalratoPlayers.getInstance().playerPosition}")
        }

        this.surface = null
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }

    /**
     * Pauses the video at the current position of the player if this page has the focus.
     *
     * @param force  force pause video even if the video is visible
     */
    fun pauseVideo(force: Boolean = false) {
        val player = TalratoPlayers.getInstance().focusPlayer
        // The inner if belongs to this one: pausing needs an invisible page or force, and the
        // focus. A visible page called without force only logs.
        if (!page.userVisibleHint || force)
            if (pageIndex == TalratoPlayers.getInstance().focus) {
                progress = player.position
                player.pause()
                progressObserver.pause()
            }
        Logger.verbose(TAG, "pauseVideo { " +
                "page: $pageIndex, focus: ${TalratoPlayers.getInstance().focus}, visible: ${page.userVisibleHint}, " +
                "id: ${player.id}, progress: ${ progress }, " +
                "path: ${player.dataSource} }")
    }

    /**
     * Resumes the video of the current post if the page is visible and has the focus.
     */
    fun resumeVideo() {
        val feed = page.currentPost
        val player = TalratoPlayers.getInstance().focusPlayer
        Logger.verbose(TAG, "resumeVideo { " +
                "page: $pageIndex, focus: ${TalratoPlayers.getInstance().focus}, id: ${player.id}, progress: ${ progress }, visible: ${page.userVisibleHint}, " +
                "feed: ${feed?.id ?: "null"}, path: ${player.dataSource} }")
        // Restarts from the player's current position without seeking, and restarts the observer
        // with the id only.
        if (page.userVisibleHint) {

            if (pageIndex == TalratoPlayers.getInstance().focus && feed != null) {
                player.start()
                progressObserver.start(feed.id)
            }
        }
    }

    /**
     * Stops the video if this page has the focus.
     */
    fun stopVideo() {
        // progress is reset even when this page lacks the focus; the player is stopped only for
        // the focus page.
        progress = 0
        if (pageIndex == TalratoPlayers.getInstance().focus) {
            TalratoPlayers.getInstance().focusPlayer.stop()
            progressObserver.stop()
        }
        Logger.verbose(TAG, "stopVideo { page: $pageIndex focus: ${TalratoPlayers.getInstance().focus} }")
    }

    /**
     * Reasons that hold playback paused (a dialog is open, the pager is being swiped, the page is
     * blocked until login, the user paused); resume() plays again only once none is left.
     */
    private val holds = HashSet<String>()
    private var locked = false
    private var active = false
    private var playable = false

    /**
     * Adding a reason always pauses with force, even if it was already present. Removing one calls
     * resume only if it was present. Example: with busy and swiping on, clearing swiping leaves
     * busy and nothing plays; clearing busy then empties the set and resumes.
     */
    private fun setHold(reason: String, on: Boolean) {
        if (on) {
            holds.add(reason)
            pauseVideo(true)
        } else if (holds.remove(reason)) {
            resume()
        }
    }

    /**
     * Each setter maps to one fixed key, so repeated true calls don't stack and a single false
     * clears that reason.
     */
    fun setBusy(busy: Boolean) = setHold("busy", busy)

    fun setBlocked(blocked: Boolean) = setHold("blocked", blocked)

    fun setSwiping(swiping: Boolean) = setHold("swiping", swiping)

    fun setPaused(paused: Boolean) = setHold("paused", paused)

    fun setAppRaterShowing(showing: Boolean) = setHold("app_rater", showing)

    /** A locked controller lets the next swipe through without pausing; the lock is used once. */
    fun isLocked(): Boolean = locked

    /**
     * Only stored here and returned by isLocked.
     */
    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setPlayable(playable: Boolean) {
        this.playable = playable
    }

    /**
     * Pauses with force without adding a hold, so a later resume plays again if no hold is set.
     */
    fun pause() = pauseVideo(true)

    fun resume() {
        // Does nothing while any hold remains; otherwise resumeVideo still requires visibility and
        // focus.
        if (holds.isEmpty()) resumeVideo()
    }

    /** Drops the suggested users of the current post until new ones are bound. */
    fun clearSuggestions() {
        // Clears the list in place on the current post; does nothing when there is no current post
        // or no suggestUsers list.
        page.currentPost?.suggestUsers?.clear()
    }

    /** Shows [post] on the page's player again (after its content changed). */
    fun bindPost(post: Post) = playVideo(post)

    companion object {
        // The simple class name is the tag for every log line of this controller.
        private val TAG = PostVideoController::class.java.simpleName
    }
}
