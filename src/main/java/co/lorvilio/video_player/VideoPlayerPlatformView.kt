/*
 * Shows a player in a TextureView hosted by a Flutter platform view, and saves the view's current
 * frame as a PNG file. createPlatformView must run before takeSnapshot can find a bitmap; until
 * then it reports null.
 */
package co.lorvilio.video_player

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.io.FileOutputStream

class VideoPlayerPlatformView(context: Context) : VideoPlayer(context) {

    private var playerView: VideoPlayerView? = null

    override fun takeSnapshot(completion: (String?) -> Unit) {
        val bitmap = playerView?.textureView?.bitmap ?: return completion(null)
        val stream: FileOutputStream
        // Snapshots go into the cache dir, named by the current time in milliseconds.
        val file = File(snapshotDir, "${System.currentTimeMillis()}" + ".png")
        try {
            stream = FileOutputStream(file)

            stream.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                completion(file.absolutePath)
            }
        } catch (e: Exception) {
            completion(null)
        }
    }

    override fun dispose() {
        Log.d("", "VideoPlayerPlatformView dispose")
        // This runs before super.dispose() releases and nulls exoPlayer; after that this call
        // would be skipped.
        exoPlayer?.clearVideoTextureView(playerView?.textureView)
        playerView = null
        super.dispose()
    }

    fun createPlatformView(context: Context): PlatformView {
        Log.d("", "VideoPlayerPlatformView createPlatformView")
        playerView = VideoPlayerView(context)
        exoPlayer?.setVideoTextureView(playerView?.textureView)
        return playerView as PlatformView
    }
}
