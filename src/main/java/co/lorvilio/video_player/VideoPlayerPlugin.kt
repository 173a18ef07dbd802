/*
 * Keeps players in a map keyed by id and routes each Flutter host API call to the player with that
 * id. create must run first: it builds a player from asset keys or URL strings plus optional trim
 * ranges, backed either by a registry texture or by a platform view with a negative id, starts it
 * on an event channel named after the id and stores it. The platform view factory later finds that
 * player by the id passed as args. The class also starts a local proxy server and, as its
 * delegate, relays cache lookups to Dart.
 */
package co.lorvilio.video_player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LongSparseArray
import android.webkit.URLUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.view.TextureRegistry
import java.io.IOException

class VideoPlayerPlugin : PlatformViewFactory(StandardMessageCodec.INSTANCE), FlutterPlugin, Messages.VideoPlayerHostApi, ReverseProxyServerDelegate {
    private val injector: FlutterInjector = FlutterInjector.instance()
    private lateinit var flutterApi: Messages.VideoPlayerFlutterApi
    private lateinit var registry: TextureRegistry
    private lateinit var applicationContext: Context
    private lateinit var messenger: BinaryMessenger
    /**
     * Entries are removed one at a time by dispose(id) or all at once by initialize().
     */
    private val players = LongSparseArray<VideoPlayer>()
    private var server: ReverseProxyServer? = null

    // Cache the main looper handler
    private lateinit var mainLooperHandler: Handler

    // This value is decremented every time a VideoPlayerPlatformView is created
    // so we don't start to override textureId created from SurfaceTexture
    private var texturesCount = -1L

    /**
     * Disposes every player and empties the map; onDetachedFromEngine calls this too, so no player
     * is left once the engine detaches.
     */
    override fun initialize() {
        val size = players.size()
        for (i in 0 until size) {
            val player = players.valueAt(i)
            player.dispose()
        }
        players.clear() // clear the list of player
    }

    /**
     * Each holds the sink of the Dart listener currently on its channel and is cleared on cancel.
     */
    private var silentEventSink: EventChannel.EventSink? = null
    private var volumeEventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // getFileFromCache posts through this handler, so it is set up here, before any server can
        // be started.
        mainLooperHandler = Handler(Looper.getMainLooper())
        flutterApi = Messages.VideoPlayerFlutterApi(binding.binaryMessenger)
        applicationContext = binding.applicationContext
        registry = binding.textureRegistry

        messenger = binding.binaryMessenger
        binding.platformViewRegistry.registerViewFactory("co.lorvilio/video_player/platform_view", this)
        Messages.VideoPlayerHostApi.setup(binding.binaryMessenger, this)
        EventChannel(messenger, "com.video_player.silent_change").setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        silentEventSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        silentEventSink = null
                    }
                }
        )
        EventChannel(messenger, "com.video_player.volume_change").setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        volumeEventSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        volumeEventSink = null
                    }
                }
        )

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Messages.VideoPlayerHostApi.setup(binding.binaryMessenger, null)
        initialize()
    }

    /**
     * A running server is reused; one never created or no longer alive is replaced by a new one on
     * the given port. Only an IOException gives false.
     */
    override fun startServer(port: Long): Boolean {
        return try {
            if (server == null) {
                server = ReverseProxyServer(port.toInt(), this, applicationContext.cacheDir).apply { start() }
            } else if (server != null && server?.isAlive == true) {

            } else {
                server = ReverseProxyServer(port.toInt(), this, applicationContext.cacheDir).apply { start() }
            }
            true
        } catch (exception: IOException) {
            exception.printStackTrace()
            return false
        }
    }

    override fun create(
        assets: List<String>?,
        uris: List<String>?,
        packageName: String?,
        httpHeaders: MutableMap<String, String>,
        usePlatformView: Boolean,
        skipForcePause: Boolean,
        isFromFile: Boolean,
        trimmingRangeList: List<Map<String, Long?>>?,
        enableAutoErrorHandling: Boolean,
        enableDecoderFallback: Boolean
    ): Long? {
        // Ranges are read only in the uris branch, so asset lists play untrimmed.
        val mediaItems = mutableListOf<String>()
        val trimmingRanges = mutableListOf<TrimmingRange>()
        when {
            assets != null -> {
                for (asset in assets) {
                    val assetLookupKey = packageName?.let {
                        injector.flutterLoader().getLookupKeyForAsset(asset, it)
                    } ?: run {
                        injector.flutterLoader().getLookupKeyForAsset(asset)
                    }
                    mediaItems.add("asset:///$assetLookupKey")
                }
            }
            uris != null -> {
                for (uri in uris) {
                    // Invalid URLs are dropped silently; if all are invalid, mediaItems stays
                    // empty and null is returned below.
                    if(URLUtil.isValidUrl(uri)){
                        mediaItems.add(uri)
                    }
                }
                if (trimmingRangeList != null) {
                    for (i in trimmingRangeList.indices) {
                        // Skipping the range whose uri was dropped keeps ranges aligned with
                        // mediaItems: for uris [a, bad, c] with three ranges, a and c keep ranges
                        // 0 and 2. Ranges past the end of uris are still added, and the resulting
                        // count mismatch turns trimming off in the player.
                        if (i < uris.size && !URLUtil.isValidUrl(uris[i])) continue
                        val trimmingInfo = trimmingRangeList[i]
                        // A missing key leaves that bound at -1, which hasTrim treats as unset.
                        var startPosition = INVALID_TRIMMING_POSITION
                        var endPosition = INVALID_TRIMMING_POSITION

                        if (trimmingInfo.containsKey("start_pos")) {
                            startPosition = trimmingInfo["start_pos"]!!.toInt()
                        }

                        if (trimmingInfo.containsKey("end_pos")) {
                            endPosition = trimmingInfo["end_pos"]!!.toInt()
                        }

                        trimmingRanges.add(TrimmingRange(startPosition, endPosition))
                    }
                }
            }
            else -> {
                // Neither assets nor uris were given.
                return null
            }
        }
        if (mediaItems.isEmpty()) {
            return null
        }

        val id: Long
        val videoPlayer: VideoPlayer
        if (usePlatformView) {
            // Pre-decrement gives -2 to the first platform view, then -3, and so on.
            id = --texturesCount
            videoPlayer = VideoPlayerPlatformView(context = applicationContext)
        } else {
            val handle = registry.createSurfaceTexture()
            id = handle.id()
            videoPlayer = VideoPlayerTexture(context = applicationContext, textureEntry = handle)
        }
        // The Dart side listens on the channel named with the id that create returns.
        videoPlayer.initPlayer(
                enableAutoErrorHandling = enableAutoErrorHandling,
                enableDecoderFallback = enableDecoderFallback,
                eventChannel = EventChannel(messenger,  "co.lorvilio/video_player/$id"),
                dataSources = mediaItems,
                httpHeaders = httpHeaders,
                skipForcePause = skipForcePause,
                isFromFile = isFromFile,
                mediaRangeList = trimmingRanges,
        )
        // The player is stored only after initPlayer returns, so if it throws, for example on an
        // unsupported content type, no id is recorded.
        players.put(id, videoPlayer)
        Log.d("", "VideoPlayer: create textureId: $id, remaining: ${players.size()}")
        return id
    }

    /**
     * An unknown id only logs; the player is released before it leaves the map.
     */
    override fun dispose(textureId: Long) {
        val player: VideoPlayer? = players[textureId]
        player?.dispose()
        players.remove(textureId)
        Log.d("", "VideoPlayer: dispose textureId: $textureId, remaining: ${players.size()}")
    }

    /**
     * Null when the id is unknown or the player has no ExoPlayer.
     */
    override fun position(textureId: Long): Messages.PositionMessage? {
        val player: VideoPlayer? = players[textureId]
        val index = player?.index
        val position = player?.position

        return if (index != null && position != null) {
            Messages.PositionMessage.Builder()
                    .setMediaItemIndex(index.toLong())
                    .setPosition(position)
                    .build()
        } else {
            return null
        }
    }

    /**
     * An unknown id and a player without an ExoPlayer both read as not playing.
     */
    override fun isPlaying(textureId: Long): Boolean {
        val player: VideoPlayer? = players[textureId]

        val isPlaying = player?.isPlaying

        return isPlaying ?: false
    }

    /**
     * These forwarders give false for an unknown id, just as the player gives false once its
     * ExoPlayer is gone.
     */
    override fun play(textureId: Long): Boolean {
        val player: VideoPlayer? = players[textureId]
        return player?.play() ?: false
    }

    override fun pause(textureId: Long): Boolean {
        val player: VideoPlayer? = players[textureId]
        return player?.pause() ?: false
    }

    override fun seekTo(textureId: Long, mediaItemIndex: Long, position: Long): Boolean {
        val player: VideoPlayer? = players[textureId]
        // Dart sends Long values; they are narrowed to Int for the player's seekTo.
        return player?.seekTo(mediaItemIndex = mediaItemIndex.toInt(), position = position.toInt()) ?: false
    }

    override fun setLooping(textureId: Long, isLooping: Boolean): Boolean {
        val player: VideoPlayer? = players[textureId]
        return player?.setLooping(isLooping) ?: false
    }

    override fun setVolume(textureId: Long, volume: Double): Boolean {
        val player: VideoPlayer? = players[textureId]
        return player?.setVolume(volume) ?: false
    }

    override fun setMute(textureId: Long, isMuted: Boolean): Boolean {
        val player: VideoPlayer? = players[textureId]
        return player?.setMute(isMuted) ?: false
    }

    override fun hasAudio(textureId: Long): Boolean {
        val player: VideoPlayer? = players[textureId]
        return player?.hasAudio() ?: false
    }

    override fun setTrimmingRange(textureId: Long, mediaItemIndex: Long, startPos: Long?, endPos: Long?) {
        val player: VideoPlayer? = players[textureId]
        // Null bounds are passed through as null, which leaves that bound of the range unchanged.
        player!!.setTrimmingRange(mediaItemIndex.toInt(),
                startPos?.toInt(),
                endPos?.toInt())
    }

    override fun setSeekParameters(textureId: Long, isExact: Boolean) {
        val player: VideoPlayer? = players[textureId]
        player!!.setSeekParameters(isExact)
    }

    override fun setSeekToDelayTime(textureId: Long, delayTime: Long) {
        val player: VideoPlayer? = players[textureId]
        player!!.setSeekToDelayTime(delayTime)
    }

    /**
     * The values arrive as a "sync" event on the player's event channel, not as a return value.
     */
    override fun requestSyncValue(textureId: Long) {
        val player = players[textureId]
        player!!.requestSyncValue()
    }

    override fun takeSnapshot(textureId: Long, result: Messages.Result<String>?) {
        val player = players[textureId]
        // A present player answers through the completion; takeSnapshot returns Unit, so the ?:
        // branch runs only for an unknown id and replies null.
        player?.takeSnapshot {
            result?.success(it)
        } ?: run {
            result?.success(null)
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        Log.d("", "VideoPlayerPlugin create")
        // args carries the id that create returned for a platform-view player; that player then
        // attaches its texture view to the new view.
        val textureId = args as Int
        val player: VideoPlayer? = players[textureId.toLong()]
        return (player as VideoPlayerPlatformView).createPlatformView(context)
    }

    override fun getFileFromCache(key: String, callback: (String?) -> Unit) {
        // Posted to the main looper so the Dart call goes out on the platform thread, whichever
        // thread the proxy server calls from; the callback receives Dart's reply.
        mainLooperHandler.post {
            flutterApi.getFileFromCache(key, callback)
        }
    }
}
