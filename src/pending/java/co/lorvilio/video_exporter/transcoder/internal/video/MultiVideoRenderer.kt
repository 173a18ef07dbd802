/*
 * Sets up rendering for one source format. It checks that the format's rotation matches the
 * expected value, moves that rotation onto the frame drawer, and then picks a portrait crop or a
 * black background from the upright aspect ratio. It also builds a frame dropper from the two
 * frame rates and returns the drawer's surface.
 */
package co.lorvilio.video_exporter.transcoder.internal.video

import android.media.MediaFormat
import android.util.Log
import android.util.Size
import android.view.Surface

import co.lorvilio.video_exporter.transcoder.internal.utils.Logger

/**
 * Implements [VideoRenderer] for a [targetFormat] with an explicit resolution
 * and frame rate.
 *
 * The combined source and extra rotation is applied on the FrameDrawer ([setRotation]),
 * while the rotation in the source MediaFormat is reset to 0 ([setInteger]).
 * Portrait sources are cropped, others are placed on a black background.
 */
internal class MultiVideoRenderer(
    private val sourceRotation: Int,
    private val extraRotation: Int,
    private val targetFormat: MediaFormat,
    flipY: Boolean = false
) : VideoRenderer(sourceRotation, extraRotation, targetFormat, flipY)  {

    init {
        Log.d("kiuno_video_exporter", "MultiVideoRender.init")
        Log.d("devLog", "MultiVideoRenderer handleSourceFormat")
    }

    override val log = Logger("MultiVideoRenderer")

    override fun handleSourceFormat(sourceFormat: MediaFormat): Surface {
        log.i("handleSourceFormat($sourceFormat)")
        // If the format has no rotation key, getInteger throws and the value defaults to 0.
        val sourceRotationDegrees = sourceFormat.runCatching { getInteger(MediaFormat.KEY_ROTATION) }
            .getOrElse { 0 }
        check(sourceRotationDegrees == sourceRotation) {
            "Unexpected difference in rotation. DataSource=$sourceRotation, MediaFormat=$sourceRotationDegrees"
        }
        // The rotation is cleared from the format because the frame drawer applies it instead.
        sourceFormat.setInteger(MediaFormat.KEY_ROTATION, 0)
        // For example, extra 90 plus source 270 gives 360 % 360 = 0, so no rotation is drawn.
        val rotation = (extraRotation + sourceRotationDegrees) % 360
        frameDrawer.setRotation(rotation)
        // A rotation of 90 or 270 swaps the upright width and height.
        val shouldFlipSizes = rotation % 180 != 0

        val w1 = sourceFormat.getInteger(MediaFormat.KEY_WIDTH)
        val h1 = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val w2 = targetFormat.getInteger(MediaFormat.KEY_WIDTH)
        val h2 = targetFormat.getInteger(MediaFormat.KEY_HEIGHT)

        Log.d("kiuno_video_exporter",
            "MultiVideoRenderer.handleSourceFormat() -> " +
                    "sourceRotation: $sourceRotationDegrees, extraRotation: $extraRotation, rotation: $rotation, " +
                    "sourceSize: ($w1, $h1), targetSize: ($w2, $h2)")

        // This is integer division, so the result is 0 whenever the upright width is less than the
        // height. For example, 1080x1920 unrotated gives 0 and is cropped, while 1920x1080 gives 1
        // and gets the background.
        val sourceAspectRatio = if (shouldFlipSizes) h1 / w1 else w1 / h1

        val source = Size(w1, h1)
        val target = Size(w2, h2)
        if (sourceAspectRatio < 1.0) {
            cropPortraitVideo(source, target)
        } else {
            setBlackBackground(source, target, shouldFlipSizes)
        }

        // getInteger throws if either format lacks KEY_FRAME_RATE.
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
