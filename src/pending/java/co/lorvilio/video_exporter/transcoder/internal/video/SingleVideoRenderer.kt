/*
 * Sets up rendering for a single source format. It checks the format's rotation against the
 * expected value, moves that rotation onto the frame drawer, and crops according to the target's
 * shape. It builds a frame dropper from the source and target frame rates and returns the drawer's
 * surface.
 */
package co.lorvilio.video_exporter.transcoder.internal.video

import android.media.MediaFormat
import android.util.Log
import android.util.Size
import android.view.Surface

import co.lorvilio.video_exporter.transcoder.internal.utils.Logger

/**
 * Implements [VideoRenderer] for a single source video.
 *
 * The combined source and extra rotation is applied on the FrameDrawer, while the
 * rotation in the source MediaFormat is reset to 0. A square target is treated as a
 * head shot and cropped accordingly; a portrait target gets a portrait crop.
 */
internal class SingleVideoRenderer(
    private val sourceRotation: Int,
    private val extraRotation: Int,
    private val targetFormat: MediaFormat,
    flipY: Boolean = false
) : VideoRenderer(sourceRotation, extraRotation, targetFormat, flipY)  {

    init {
        Log.d("kiuno_video_exporter", "SingleVideoRender.init")
        Log.d("devLog", "SingleVideoRenderer handleSourceFormat")
    }

    override val log = Logger("SingleVideoRenderer")

    override fun handleSourceFormat(sourceFormat: MediaFormat): Surface {
        log.i("handleSourceFormat($sourceFormat)")

        // If the rotation key is missing, getInteger throws and 0 is used instead.
        val sourceRotationDegrees = sourceFormat.runCatching { getInteger(MediaFormat.KEY_ROTATION) }
            .getOrElse { 0 }
        // A mismatch throws IllegalStateException before any state is changed.
        check(sourceRotationDegrees == sourceRotation) {
            "Unexpected difference in rotation. DataSource=$sourceRotation, MediaFormat=$sourceRotationDegrees"
        }
        sourceFormat.setInteger(MediaFormat.KEY_ROTATION, 0)
        // For example, source 90 plus extra 270 gives 0, and source 90 plus extra 0 gives 90.
        val rotation = (extraRotation + sourceRotationDegrees) % 360
        frameDrawer.setRotation(rotation)

        val w1 = sourceFormat.getInteger(MediaFormat.KEY_WIDTH)
        val h1 = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val w2 = targetFormat.getInteger(MediaFormat.KEY_WIDTH)
        val h2 = targetFormat.getInteger(MediaFormat.KEY_HEIGHT)
        // The head-shot case depends only on the target being square, whatever the source shape
        // is.
        val isHeadShot = w2 == h2
        Log.d(
            "kiuno_video_exporter",
            "SingleVideoRender.handleSourceFormat() -> " +
                    "isHeadShot: $isHeadShot, sourceRotation: $sourceRotationDegrees, extraRotation: $extraRotation, rotation: $rotation, " +
                    "sourceSize: ($w1, $h1), targetSize: ($w2, $h2)"
        )

        if (isHeadShot) {
            cropHeadShotVideo(Size(w1, h1))
        } else if (w2 / h2.toFloat() < 1) {
            cropPortraitVideo(Size(w1, h1), Size(w2, h2))
        }

        // This throws if either format has no KEY_FRAME_RATE entry.
        frameDropper = FrameDropper(
            sourceFormat.getInteger(MediaFormat.KEY_FRAME_RATE),
            targetFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
        )
        return frameDrawer.surface
    }

    /**
     * The renderer serves as its own channel.
     */
    override val channel = this

}
