/*
 * Takes frame timestamps and turns each drawn frame into encoder input. It wraps the encoder's
 * input surface in an EGL window surface, stamps each frame's presentation time and swaps buffers.
 * No encoder data is produced here.
 */
package co.lorvilio.video_exporter.transcoder.internal.video

import android.opengl.EGL14
import android.util.Log

import co.lorvilio.video_exporter.transcoder.internal.codec.EncoderChannel
import co.lorvilio.video_exporter.transcoder.internal.codec.EncoderData
import co.lorvilio.video_exporter.transcoder.internal.pipeline.Channel
import co.lorvilio.video_exporter.transcoder.internal.pipeline.State
import co.lorvilio.video_exporter.transcoder.internal.pipeline.Step

import com.otaliastudios.opengl.core.EglCore
import com.otaliastudios.opengl.surface.EglWindowSurface

/**
 * Publishes the frames drawn by [VideoRenderer] to the encoder's input surface,
 * through an EGL window surface created on a [com.otaliastudios.opengl.core.EglCore].
 */
internal class VideoPublisher: Step<Long, Channel, EncoderData, EncoderChannel> {

    override val channel = Channel

    private lateinit var surface: EglWindowSurface
    /**
     * The EGL core is created without a shared context when the object is constructed, so release
     * must free it even if initialize never succeeds.
     */
    private val core = EglCore(EGL14.EGL_NO_CONTEXT, 1)

    override fun initialize(next: EncoderChannel) {
        super.initialize(next)
        try {
            // This throws if the encoder channel has no surface. The catch block frees the core
            // and rethrows the exception.
            surface = EglWindowSurface(core, next.surface!!, false)
            // Making the surface current directs later GL drawing on this thread to the encoder
            // surface.
            surface.makeCurrent()
        } catch (e: Exception) {
            Log.d("", "VideoPublisher initialize exception: $e")
            core.release()
            throw e
        }
    }

    override fun step(state: State.Ok<Long>, fresh: Boolean): State<EncoderData> {
        // End of stream is passed on without swapping. For other states, 33,333 µs becomes
        // 33,333,000 ns.
        if (state is State.Eos) return State.Eos(EncoderData.empty)
        // Presentation time is in nanoseconds, then swap buffers
        surface.setPresentationTime(state.value * 1000)
        // Swapping buffers submits the drawn frame to the encoder.
        surface.swapBuffers()
        return State.Ok(EncoderData.empty)
    }

    override fun release() {
        // This skips the surface when initialize failed or never ran.
        if (::surface.isInitialized) surface.release()
        core.release()
    }
}
