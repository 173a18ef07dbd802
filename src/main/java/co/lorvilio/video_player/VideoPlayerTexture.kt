/*
 * Sends the inherited player's video into a Flutter SurfaceTexture and saves still frames from it
 * as PNG files. A Surface is built over the texture entry at construction, attached to the player
 * after the base setup, and read by takeSnapshot through PixelCopy. Dispose releases the entry and
 * the surface and clears the field, so later snapshots complete with null.
 */
package co.lorvilio.video_player

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Surface

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

import java.io.File
import java.io.FileOutputStream

class VideoPlayerTexture(context: Context, private val textureEntry: TextureRegistry.SurfaceTextureEntry) : VideoPlayer(context) {

    private var surface: Surface? = Surface(textureEntry.surfaceTexture())

    override fun initPlayer(enableAutoErrorHandling: Boolean, enableDecoderFallback: Boolean, eventChannel: EventChannel, dataSources: List<String>, httpHeaders: Map<String, String>, skipForcePause: Boolean, isFromFile: Boolean, mediaRangeList: List<TrimmingRange>) {
        super.initPlayer(enableAutoErrorHandling, enableDecoderFallback, eventChannel, dataSources, httpHeaders, skipForcePause, isFromFile, mediaRangeList)
        // Runs after the base setup so the surface goes to the player present once that setup
        // returns; a null player leaves it unattached.
        exoPlayer?.setVideoSurface(surface)
    }

    override fun takeSnapshot(completion: (String?) -> Unit) {
        // PixelCopy from a Surface needs API 24, so older devices get null at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            completion(null)
            return;
        }

        val surface = surface
        val videoFormat = exoPlayer?.videoFormat
        // Completes with null when the surface is gone or no video format is known
        // yet.
        surface ?: return completion(null)
        videoFormat ?: return completion(null)

        val width = videoFormat.width
        val height = videoFormat.height
        // The bitmap takes the video format's size, so 1920x1080 video gives a 1920x1080 ARGB
        // image.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // The listener is posted to the main looper, so completion runs on the main thread for
        // every copy result.
        PixelCopy.request(surface, bitmap, PixelCopy.OnPixelCopyFinishedListener { copyResult ->
            when (copyResult) {
                PixelCopy.SUCCESS -> {
                    val file = File(snapshotDir, System.currentTimeMillis().toString() + ".png")
                    try {
                        FileOutputStream(file).use { out ->
                            // PNG is a lossless format, the compression factor (100) is ignored
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                            completion(file.absolutePath)
                        }
                    } catch (e: Exception) {
                        completion(null)
                    }
                }
                else -> {
                    completion(null)
                }
            }
        }, Handler(Looper.getMainLooper()))
    }

    /**
     * The base player is disposed first, then the texture entry and surface are released.
     */
    override fun dispose() {
        super.dispose()
        textureEntry.release()
        surface?.release()
        surface = null
    }
}
