/*
 * Runs thumbnail generation on a shared thread pool and returns a future for the work, taking
 * options either ready-built or filled in by a builder lambda.
 */
package co.lorvilio.video_exporter.transcoder

import co.lorvilio.video_exporter.transcoder.internal.thumbnails.ThumbnailsEngine
import co.lorvilio.video_exporter.transcoder.internal.utils.ThreadPool
import java.util.concurrent.Future

class Thumbnailer private constructor() {

    companion object {
        fun getInstance(): Thumbnailer {
            // Each call returns a new instance.
            return Thumbnailer()
        }
    }

    fun thumbnails(options: ThumbnailerOptions): Future<Void?> {
        return ThreadPool.executor.submit<Void?> {
            ThumbnailsEngine.thumbnails(options)
            // Completes the Void future with null once the engine returns.
            null
        }
    }

    fun thumbnails(builder: (ThumbnailerOptions.Builder) -> Unit): Future<Void?> {
        val optionsBuilder = ThumbnailerOptions.Builder()
        builder(optionsBuilder)
        return thumbnails(optionsBuilder.build())
    }
}
