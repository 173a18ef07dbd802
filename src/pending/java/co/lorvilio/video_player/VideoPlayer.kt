package co.lorvilio.video_player

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import io.flutter.plugin.common.EventChannel
import java.io.File

const val INVALID_TRIMMING_POSITION = -1

abstract class VideoPlayer(private val context: Context) {
    var eventChannel: EventChannel? = null

    var exoPlayer: ExoPlayer? = null

    private var eventSink: EventChannel.EventSink? = null

    // Delays pending seeks by seekToDelayTime
    private val seekHandler = Handler(Looper.getMainLooper())

    private var seekToDelayTime = 0L

    // Volume restored when unmuting
    private var volume = 1.0

    /** Directory where snapshot images are written */
    val snapshotDir: File
        get() = context.cacheDir

    val index: Int?
        get() = exoPlayer?.currentMediaItemIndex

    val position: Long?
        get() = exoPlayer?.currentPosition

    val isPlaying: Boolean?
        get() = exoPlayer?.isPlaying

    open fun initPlayer(
        enableAutoErrorHandling: Boolean,
        enableDecoderFallback: Boolean,
        eventChannel: EventChannel,
        sourceList: List<String>,
        httpHeaders: Map<String, String>,
        skipForcePause: Boolean,
        isFromFile: Boolean,
        trimmingRangeList: List<TrimmingRange>
    ) {
        this.eventChannel = eventChannel
        eventChannel.setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            }
        )

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(httpHeaders)
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(enableDecoderFallback)
        exoPlayer = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpDataSourceFactory)))
            .build()

        exoPlayer?.setMediaItems(sourceList.mapIndexed { i, source ->
            val url = if (isFromFile) "file://${source}" else source
            applyTrimmingRange(MediaItem.Builder().setUri(url), trimmingRangeList.getOrNull(i))
        }, /* resetPosition= */ true)

        exoPlayer?.prepare()
    }

    private fun applyTrimmingRange(builder: MediaItem.Builder, trimmingRange: TrimmingRange?): MediaItem {
        val clipping = MediaItem.ClippingConfiguration.Builder()
        if (trimmingRange != null && trimmingRange.hasTrim) {
            clipping.setStartPositionMs(trimmingRange.startPosition.toLong())
                .setEndPositionMs(trimmingRange.endPosition.toLong())
        }
        return builder.setClippingConfiguration(clipping.build()).build()
    }

    fun setTrimmingRange(index: Int, startPosition: Int?, endPosition: Int?) {
        val player = exoPlayer ?: return
        if (index < 0 || index >= player.mediaItemCount) return
        val trimmingRange = TrimmingRange(
            startPosition ?: INVALID_TRIMMING_POSITION,
            endPosition ?: INVALID_TRIMMING_POSITION
        )
        val mediaItem = applyTrimmingRange(player.getMediaItemAt(index).buildUpon(), trimmingRange)
        player.removeMediaItem(index)
        player.addMediaItem(index, mediaItem)
    }

    fun hasAudio() = exoPlayer?.audioFormat != null

    /**
     * This function takes a snapshot of the current playing video and
     * passes the absolute path of snapshotImage to @param completion
     */
    abstract fun takeSnapshot(completion: (String?) -> Unit)

    /**
     * Sends the current playback values to Flutter
     */
    fun requestSyncValue() {
        eventSink?.success(
            mapOf(
                "event" to "syncValue",
                "index" to index,
                "position" to position,
                "isPlaying" to isPlaying
            )
        )
    }

    fun play(): Boolean {
        exoPlayer?.playWhenReady = true
        return true
    }

    fun pause(): Boolean {
        exoPlayer?.playWhenReady = false
        return true
    }

    fun seekTo(mediaItemIndex: Int, positionMs: Int): Boolean {
        val player = exoPlayer ?: return false
        seekHandler.removeCallbacksAndMessages(null)
        seekHandler.postDelayed({
            player.seekTo(mediaItemIndex, positionMs.toLong())
        }, seekToDelayTime)
        return true
    }

    fun setLooping(looping: Boolean): Boolean {
        exoPlayer?.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        return true
    }

    fun setVolume(volume: Double): Boolean {
        this.volume = volume
        exoPlayer?.volume = volume.toFloat()
        return true
    }

    fun setMute(isMuted: Boolean): Boolean {
        exoPlayer?.volume = if (isMuted) 0f else volume.toFloat()
        return true
    }

    fun setSeekParameters(isExactSeek: Boolean) {
        exoPlayer?.setSeekParameters(if (isExactSeek) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
    }

    /** Set time out value when delay seek */
    fun setSeekToDelayTime(delayTime: Long) {
        seekToDelayTime = delayTime
    }

    open fun dispose() {
        seekHandler.removeCallbacksAndMessages(null)
        exoPlayer?.release()
        exoPlayer = null

        eventChannel?.setStreamHandler(null)
    }
}
