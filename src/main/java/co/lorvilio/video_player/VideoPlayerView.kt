/*
 * Serves a TextureView as a Flutter platform view and logs each lifecycle call. Dispose drops the
 * view reference, so getView returns null afterwards.
 */
package co.lorvilio.video_player

import android.content.Context
import android.util.Log
import android.view.TextureView
import android.view.View

import io.flutter.plugin.platform.PlatformView

class VideoPlayerView(context: Context) : PlatformView {

    var textureView: TextureView? = TextureView(context)


    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)
        Log.d("", "VideoPlayerView onFlutterViewAttached")
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
        Log.d("", "VideoPlayerView onFlutterViewDetached")
    }

    override fun getView(): View? {
        Log.d("", "VideoPlayerView getView")
        return textureView
    }

    override fun dispose() {
        Log.d("", "VideoPlayerView dispose")
        textureView = null
    }
}
