/*
 * Wraps an ExoPlayer for a Flutter plugin: it queues one media source per data source string into
 * a single player and reports player state to Flutter as maps over an event channel. When every
 * item has a trimming range, a main-thread loop (run, reposted every 33 ms) enforces the ranges.
 * At each range end it jumps to the next item's start, loops back to the first, or ends playback.
 * Getters derive index, size, duration and completion from the player and the range list, and
 * sendEvent bundles them. initPlayer must run before the control methods act; until then they
 * return false or do nothing, and dispose releases the player and detaches the channel.
 */
package co.lorvilio.video_player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.math.MathUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Size
import com.google.android.exoplayer2.util.Util
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.IOException

/**
 * Value meaning no trimming position; run treats an endPosition of -1 as having no end bound and
 * stops at the item's duration instead.
 */
const val INVALID_TRIMMING_POSITION = -1

/**
 * Subclasses supply takeSnapshot. The class itself listens for load errors of the first source,
 * player events, the event channel's stream and the trimming poll loop.
 */
abstract class VideoPlayer(
    private val context: Context,
) : MediaSourceEventListener, Player.Listener, EventChannel.StreamHandler, Runnable {
    /**
     * Null before initPlayer and after dispose; each control method checks it first and bails out
     * when it is absent.
     */
    protected var exoPlayer: ExoPlayer? = null

    private var eventChannel: EventChannel? = null

    /**
     * Set on the first STATE_READY, so only that one sends "initialized" and every later ready
     * state sends "transition".
     */
    private var isInitialized: Boolean = false

    /**
     * Created only when trimming ranges apply; it schedules run on the main looper.
     */
    private var mediaHandler: Handler? = null

    private var skipForcePause: Boolean = true

    /**
     * Set by run when a trimmed last item finishes without looping, so the next play() restarts
     * from the first item; any seekTo clears it.
     */
    private var needSeekToStartPos: Boolean = false

    /**
     * Gates setSeekToDelayTime: the delay can only be changed when the player was built from
     * files.
     */
    private var isFromFile = false

    /* Holds the last event sent before an event sink was attached */
    private var hasEventSink: Boolean = false
    /**
     * Holds only the most recent event; a second event sent before any listener attaches
     * overwrites the first.
     */
    private var lossEventSink: MutableMap<String, Any?>? = null

    /**
     * Zero makes run seek at once at a range end; a positive value goes through seekToAfterDelay,
     * which waits this long before seeking and again before resuming.
     */
    private var seekToDelayTime: Long = 0


    /**
     * One entry per data source, in queue order, so its size is the item count used by isEnded and
     * hasTrimmingRanges.
     */
    private val mediaSources: MutableList<MediaSource> = mutableListOf()

    val index: Int? get() = exoPlayer?.currentMediaItemIndex

    /**
     * Display size. A 90 or 270 degree rotation swaps the sides, so a 1920x1080 stream rotated 90
     * reports 1080x1920.
     */
    val size: Size?
        get() {
            val videoFormat = exoPlayer?.videoFormat ?: return null

            return if (videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270) {
                Size(videoFormat.height, videoFormat.width)
            } else {
                Size(videoFormat.width, videoFormat.height)
            }
        }
    val position: Long? get() = exoPlayer?.currentPosition

    /**
     * For a trimmed current item this is the range's own duration, not the media length; otherwise
     * it is the player's value.
     */
    val duration: Long? get() {
        val trimmingRange = trimmingRange
        if (trimmingRange != null && trimmingRange.hasTrim) {
            return trimmingRange.duration.toLong()
        }

        return exoPlayer?.duration
    }
    val isPlaying: Boolean? get() = exoPlayer?.isPlaying
    val isLooping: Boolean? get() = exoPlayer?.run { repeatMode == Player.REPEAT_MODE_ALL }
    /**
     * Completed if the player is in STATE_ENDED, or if the last item's position reached its end
     * while paused. Null only when there is no player, because with a player the state check is
     * never null.
     */
    val isCompleted: Boolean? get() {
        val isCompletedByEvent = exoPlayer?.run {  playbackState == Player.STATE_ENDED }
        val isCompletedByPosition = isEnded
        val isPlaying = isPlaying

        if (isCompletedByEvent == null && (isCompletedByPosition == null || isPlaying == null)) {
            return null
        }

        return (isCompletedByEvent == true) || (isCompletedByPosition == true && isPlaying == false)
    }
    val volume: Float? get() = exoPlayer?.volume

    val rotationCorrection: Int? get() {
        val videoFormat = exoPlayer?.videoFormat ?: return null

        return videoFormat.rotationDegrees
    }

    /**
     * Only the last queued item can count as ended. For a trimmed item, the 100 ms tolerance means
     * an endPosition of 5000 counts as ended from 4900.
     */
    private val isEnded: Boolean? get() {
        val index = index ?: return null
        val position = position ?: return null
        val duration = duration ?: return null

        val trimmingRange = trimmingRange

        if (index + 1 != mediaSources.size) return false
        if (trimmingRange != null && trimmingRange.hasTrim) return position >= trimmingRange.endPosition - 100 // Subtract a 100 ms tolerance
        return position >= duration
    }

    /**
     * Range for the current item, used only when hasTrimmingRanges holds and the index is inside
     * the list.
     */
    private val trimmingRange: TrimmingRange? get() {
        val currIndex = index ?: return null

        return if (hasTrimmingRanges && currIndex < mediaRangeList.size) mediaRangeList[currIndex] else null
    }

    /**
     * Range for the following item; null on the last item, which run uses to choose between
     * advancing and looping or ending.
     */
    private val nextTrimmingRange: TrimmingRange? get() {
        val index = index ?: return null

        val nextIndex = index + 1

        return if (hasTrimmingRanges && nextIndex < mediaRangeList.size) mediaRangeList[nextIndex] else null
    }

    /**
     * Ranges apply only with exactly one per media source. With 3 sources and 2 ranges, trimming
     * is off entirely and every range getter returns null.
     */
    private val hasTrimmingRanges: Boolean get() =  mediaRangeList.isNotEmpty() && mediaRangeList.size == this.mediaSources.size

    protected val snapshotDir: File = context.cacheDir

    private val mediaRangeList: MutableList<TrimmingRange> = mutableListOf()

    /**
     * Success and error calls go through this queue; onListen and onCancel swap the Flutter sink
     * behind it.
     */
    private val eventSink: QueuingEventSink = QueuingEventSink()

    abstract fun takeSnapshot(completion: (String?) -> Unit)

    /**
     * Registers the stream handler, builds the player and queues every source, then prepares it.
     * Only after that are the ranges copied in, so trimming (loop start and first seek) is set up
     * last.
     */
    open fun initPlayer(enableAutoErrorHandling: Boolean, enableDecoderFallback: Boolean, eventChannel: EventChannel, dataSources: List<String>, httpHeaders: Map<String, String>, skipForcePause: Boolean, isFromFile: Boolean, mediaRangeList: List<TrimmingRange>) {
        this.eventChannel = eventChannel
        this.skipForcePause = skipForcePause
        this.isFromFile = isFromFile

        eventChannel.setStreamHandler(this)

        // Asynchronous MediaCodec queueing is forced on for all renderers built by this factory.
        val renderersFactory = DefaultRenderersFactory(context)
            .forceEnableMediaCodecAsynchronousQueueing()

        if (enableDecoderFallback) {
            renderersFactory.setEnableDecoderFallback(true)
        }

        // Minimum and maximum buffer are both 3000 ms, and playback may start or resume with 0 ms
        // buffered.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                3000,
                3000,
                0,
                0
            )
            .build()

        val exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .build()


        // Each string is parsed as a URI. http and https get an HTTP source with the given headers
        // and cross-protocol redirects; any other scheme uses DefaultDataSource.
        for (i in 0 until dataSources.size) {
            val uri = Uri.parse(dataSources[i])

            val mediaSource = if (uri.isHttp) {
                val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent("ExoPlayer")
                    .setAllowCrossProtocolRedirects(true)

                if (httpHeaders.isNotEmpty()) {
                    httpDataSourceFactory.setDefaultRequestProperties(httpHeaders)
                }

                buildMediaSource(uri, httpDataSourceFactory)
            } else {
                buildMediaSource(uri, DefaultDataSource.Factory(context))
            }

            // Only the first source gets this load-error listener, and only when automatic error
            // handling is off.
            if (!enableAutoErrorHandling && i == 0) {
                mediaSource.addEventListener(Handler(Looper.getMainLooper()), this@VideoPlayer)
            }

            exoPlayer.addMediaSource(mediaSource)

            // Kept in step with the player's queue so dispose can remove listeners and counts can
            // be compared with the range list.
            this.mediaSources.add(mediaSource)
        }

        exoPlayer.addListener(this)
        exoPlayer.prepare()

        this.exoPlayer = exoPlayer

        this.mediaRangeList.addAll(mediaRangeList)

        // post starts the loop at once; run then reposts itself.
        if (hasTrimmingRanges) {
            mediaHandler = Handler(Looper.getMainLooper())
            mediaHandler?.post(this)

            val trimming = if (hasTrimmingRanges) mediaRangeList[0] else null

            // Begins at the first item's trimmed start; going through seekTo also clears
            // needSeekToStartPos.
            if (trimming != null && trimming.hasTrim) this.seekTo(0, trimming.startPosition)
        }
    }

    /**
     * Attaching a listener flushes the one held event, e.g. an "initialized" sent before Flutter
     * subscribed.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink.setDelegate(events)
        hasEventSink = true

        /* Send unsent event when there is event sink */
        lossEventSink?.let {
            eventSink.success(it)
            lossEventSink = null
        }
    }

    /**
     * hasEventSink stays true after cancel, so later events go to the queue sink rather than into
     * lossEventSink.
     */
    override fun onCancel(arguments: Any?) {
        eventSink.setDelegate(null)
    }

    /**
     * Only REPEAT and AUTO transitions send events. run also calls this with REPEAT itself when it
     * loops a trimmed playlist.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        Log.d(this::class.java.name, "VideoPlayer.onMediaItemTransition() -> reason: $reason")

        when (reason) {
            Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> sendEvent(type = "loop")
            Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> sendEvent(
                type = "transition",
                index = index,
                width = size?.width,
                height = size?.height,
                position = position,
                duration = duration,
                isCompleted = isCompleted,
                rotationCorrection = rotationCorrection
            )
        }
    }

    /**
     * run also calls this with STATE_ENDED when a trimmed last item finishes, reusing the
     * "completed" path.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        Log.d(this::class.java.name, "VideoPlayer.onPlaybackStateChanged() -> playbackState: $playbackState")

        when (playbackState) {
            Player.STATE_READY -> {
                if (!isInitialized) {
                    isInitialized = true

                    sendEvent(
                        type = "initialized",
                        index = index,
                        width = size?.width,
                        height = size?.height,
                        position = position,
                        duration = duration,
                        rotationCorrection = rotationCorrection
                    )
                } else {
                    sendEvent(
                        type = "transition",
                        index = index,
                        width = size?.width,
                        height = size?.height,
                        position = position,
                        duration = duration,
                        isCompleted = isCompleted,
                        rotationCorrection = rotationCorrection
                    )
                }
            }
            Player.STATE_ENDED -> {
                // Clears playWhenReady so the finished player does not resume on its own.
                exoPlayer?.playWhenReady = false

                sendEvent(type = "completed")
            }
        }
    }

    /**
     * Errors go straight to the sink with code "VideoError"; unlike sendEvent, they are not held
     * back when no listener is attached.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e(this::class.java.name, "VideoPlayer.onPlayerError() -> error: $error")

        eventSink.error("VideoError", "Video player had error $error", null)
    }

    override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        Log.e(this::class.java.name, "VideoPlayer.onLoadError() -> error: $error")

        eventSink.error("VideoError", "Video player had error $error", null)
    }

    private val Uri.isHttp: Boolean get() =  scheme == "http" || scheme == "https"

    /**
     * The type is inferred from the URI, so .m3u8 gives HLS and plain files give progressive. Any
     * type the library classes as DASH, SmoothStreaming or RTSP throws, and the exception leaves
     * initPlayer.
     */
    private fun buildMediaSource(uri: Uri, mediaDataSourceFactory: DataSource.Factory): MediaSource {
        return when (val type = Util.inferContentType(uri)) {
            C.CONTENT_TYPE_HLS -> HlsMediaSource
                .Factory(mediaDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))
            C.CONTENT_TYPE_OTHER -> ProgressiveMediaSource
                .Factory(mediaDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * When a restart is flagged or the last item is at its end, playback first returns to item 0
     * at its trimmed start, or 0. Returns false only without a player.
     */
    fun play(): Boolean {
        val exoPlayer = exoPlayer ?: return false

        if (needSeekToStartPos || isEnded == true) {
            needSeekToStartPos = false

            val trimming = if (hasTrimmingRanges) this.mediaRangeList[0] else null

            if (trimming != null && trimming.hasTrim) {
                seekTo(0, trimming.startPosition)
            } else {
                seekTo(0, 0)
            }
        }

        exoPlayer.playWhenReady = true

        return true
    }

    fun pause(): Boolean {
        val exoPlayer = exoPlayer ?: return false

        exoPlayer.playWhenReady = false

        return true
    }

    /**
     * Position is in milliseconds within the given item. Any seek cancels a pending restart
     * flagged by run.
     */
    fun seekTo(mediaItemIndex: Int, position: Int): Boolean {
        val exoPlayer = exoPlayer ?: return false

        needSeekToStartPos = false

        exoPlayer.seekTo(mediaItemIndex,position.toLong())

        return true
    }

    fun setLooping(value: Boolean): Boolean {
        val exoPlayer = exoPlayer ?: return false

        exoPlayer.repeatMode = if (value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF

        return true
    }

    fun setVolume(value: Double): Boolean {
        val exoPlayer = exoPlayer ?: return false

        // Clamped to the player's range, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        exoPlayer.volume = MathUtils.clamp(value, 0.0, 1.0).toFloat()

        return true
    }

    /** The volume that unmuting gives back; null while the player is not muted. */
    private var unmutedVolume: Float? = null

    fun setMute(isMuted: Boolean): Boolean {
        val exoPlayer = exoPlayer ?: return false

        // Only this player goes silent: its own volume drops to 0, and unmuting restores it.
        if (isMuted) {
            // Muting twice keeps the first saved volume. Unmuting when not muted changes nothing,
            // and a setVolume while muted is replaced on unmute.
            if (unmutedVolume == null) unmutedVolume = exoPlayer.volume
            exoPlayer.volume = 0f
        } else unmutedVolume?.let { exoPlayer.volume = it; unmutedVolume = null }

        return true
    }

    /**
     * Does nothing without a player, active trimming, an index inside the list, or at least one
     * bound. It pauses, edits the range in place, and resumes only if it was playing.
     */
    fun setTrimmingRange(mediaItemIndex: Int, startPos: Int?, endPos: Int?) {
        val index = index ?: return
        val position = position ?: return
        val isPlaying = isPlaying ?: return
        val exoPlayer = exoPlayer ?: return

        if (hasTrimmingRanges && mediaItemIndex < this.mediaRangeList.size) {
            if (startPos != null || endPos != null) {
                // Pause while the range is updated and the position corrected
                exoPlayer.pause()

                val trimming = this.mediaRangeList[mediaItemIndex]

                if (startPos != null) trimming.startPosition = startPos
                if (endPos != null) trimming.endPosition = endPos

                // Only the current item's position is corrected. At 1000 ms, a new start of 2000
                // seeks to 2000. At 3500 ms, a new end of 3000 seeks to 2900. The start check wins
                // when both bounds are given.
                if (index == mediaItemIndex) {
                    if (startPos != null && startPos > position) {
                        this.seekTo(mediaItemIndex, startPos)
                    } else if (endPos != null && endPos - 100 < position) {
                        this.seekTo(mediaItemIndex, endPos - 100) // Subtract a 100 ms tolerance
                    }
                }

                if (isPlaying) exoPlayer.play()
            }
        }
    }

    fun setSeekParameters(isExact: Boolean) {
        val exoPlayer = exoPlayer ?: return

        // DEFAULT seeks to the exact position; CLOSEST_SYNC jumps to the nearest keyframe, which
        // is faster but less precise.
        exoPlayer.setSeekParameters(if (isExact) SeekParameters.DEFAULT else SeekParameters.CLOSEST_SYNC)
    }

    fun setSeekToDelayTime(delayTime: Long) {
        if (!isFromFile) return
        seekToDelayTime = delayTime
    }

    /**
     * The only event that also reports isPlaying, isLooping and volume.
     */
    fun requestSyncValue() {
        sendEvent(
            type = "sync",
            index = index,
            width = size?.width,
            height = size?.height,
            position = position,
            duration = duration,
            isPlaying = isPlaying,
            isLooping = isLooping,
            isCompleted = isCompleted,
            volume = volume,
            rotationCorrection = rotationCorrection
        )
    }

    /**
     * Scans the mapped renderers. It returns true when an audio renderer's first track group
     * starts with an audio/ MIME type, and false while tracks are not yet mapped.
     */
    fun hasAudio(): Boolean {
        val trackSelector = exoPlayer?.trackSelector as MappingTrackSelector?

        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo

        if (mappedTrackInfo != null) {
            if (mappedTrackInfo.rendererCount <= 0) {
                return false
            }

            for (i in 0..mappedTrackInfo.rendererCount) {
                try {
                    val trackGroupArray = mappedTrackInfo.getTrackGroups(i)

                    if (trackGroupArray.length > 0) {
                        val trackGroup = trackGroupArray[0]
                        val trackFormat = trackGroup.getFormat(0)
                        val trackMimeType = trackFormat.sampleMimeType

                        if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO && trackMimeType != null && trackMimeType.startsWith("audio/")) {
                            return true
                        }
                    }
                } catch (e: Exception) {
                    // An exception at any renderer index is ignored and the scan moves on.
                    continue
                }
            }
        }

        return false
    }

    /**
     * Pauses if playing, seeks after delayTime, then resumes after a second delayTime only if it
     * had been playing. With 500 ms, the seek happens at 500 and playback resumes at 1000.
     */
    private fun seekToAfterDelay(mediaItemIndex: Int, location: Int, delayTime: Long) {
        val exoPlayer = exoPlayer ?: return

        needSeekToStartPos = false

        // A completed player has playWhenReady cleared first, so the seek does not restart it.
        if (isCompleted == true) {
            exoPlayer.playWhenReady = false
        }

        val uiHandler = Handler(Looper.getMainLooper())
        val isPlaying = exoPlayer.isPlaying
        if (isPlaying) {
            exoPlayer.pause()
        }

        uiHandler.postDelayed({
            exoPlayer.seekTo(mediaItemIndex, location.toLong())
            uiHandler.postDelayed({
                if (isPlaying) {
                    exoPlayer.play()
                }
            }, delayTime)
        }, delayTime)
    }

    /**
     * The trimming loop is not cancelled here; run removes itself on its next tick once it finds
     * the player null.
     */
    open fun dispose() {
        mediaSources.forEach { source -> source.removeEventListener(this) }

        exoPlayer?.release()
        exoPlayer = null

        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    /**
     * Null arguments are left out of the map, so Flutter only sees keys that have values.
     */
    private fun sendEvent(
        type: String,
        index: Int? = null,
        width: Int? = null,
        height: Int? = null,
        position: Long? = null,
        duration: Long? = null,
        isPlaying: Boolean? = null,
        isLooping: Boolean? = null,
        isCompleted: Boolean? = null,
        volume: Float? = null,
        playbackSpeed: Float? = null,
        rotationCorrection: Int? = null,
        errorDescription: String? = null
    ) {
        val values = mutableMapOf<String, Any?>()
        values["event"] = type

        index?.let { values["index"] = it }
        width?.let { values["width"] = it }
        height?.let { values["height"] = it }
        position?.let { values["position"] = it }
        duration?.let { values["duration"] = it }
        isPlaying?.let { values["is_playing"] = it }
        isLooping?.let { values["is_looping"] = it }
        isCompleted?.let { values["is_completed"] = it }
        volume?.let { values["volume"] = it }
        playbackSpeed?.let { values["playback_speed"] = it }
        // Only 180 degrees is reported; 90 and 270 show up as swapped width and height in size
        // instead.
        rotationCorrection?.let { if (it == 180) values["rotation_correction"] = it }
        errorDescription?.let { values["error_description"] = it }

        // Before the first onListen, only the latest event survives, in lossEventSink.
        if (hasEventSink) {
            eventSink.success(values)
        } else {
            lossEventSink = values
        }
    }

    /**
     * Runs on the main looper about 30 times a second. It acts only while playing with a range for
     * the current item.
     */
    override fun run() {
        val exoPlayer = exoPlayer ?: run {
            mediaHandler?.removeCallbacks(this)
            return
        }

        val trimming = trimmingRange

        if (trimming != null && exoPlayer.isPlaying) {
            // The end is the smaller of endPosition and duration minus 100. With duration 10000
            // and end 12000, it stops at 9900; an end of -1 also gives 9900.
            val videoDuration = exoPlayer.duration.toInt() - 100 // Subtract a 100 ms tolerance
            val currIndex = exoPlayer.currentMediaItemIndex

            if (exoPlayer.currentPosition >= if (trimming.endPosition != -1) minOf(trimming.endPosition, videoDuration) else videoDuration) {
                val nextTrimming = nextTrimmingRange

                if (nextTrimming != null) {
                    val nextIndex = currIndex + 1
                    // A negative start is treated as 0.
                    val nextPos = if (nextTrimming.hasTrim) maxOf(nextTrimming.startPosition, 0) else 0

                    if (seekToDelayTime == 0.toLong()) {
                        seekTo(nextIndex, nextPos)
                    } else {
                        seekToAfterDelay(nextIndex, nextPos, seekToDelayTime)
                    }
                } else {
                    // Past the last item's end: with REPEAT_MODE_ALL it sends "loop" and returns
                    // to the first item's start. Otherwise it pauses, flags a restart for play()
                    // and sends "completed".
                    val firstTrimming = this.mediaRangeList[0]
                    val startPos = if (firstTrimming.hasTrim) firstTrimming.startPosition else 0

                    if (exoPlayer.repeatMode == Player.REPEAT_MODE_ALL) {
                        onMediaItemTransition(exoPlayer.currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)
                        if (seekToDelayTime == 0.toLong()) {
                            seekTo(0, startPos)
                        } else {
                            seekToAfterDelay(0, startPos, seekToDelayTime)
                        }
                    } else {
                        exoPlayer.pause()
                        needSeekToStartPos = true

                        onPlaybackStateChanged(Player.STATE_ENDED)
                    }
                }
            }
        }

        // Reposts itself every 33 ms; the loop only stops when the player is gone.
        mediaHandler?.postDelayed(this, 33)
    }
}
