/*
 * Declares the per-frame decision of whether a frame at a given timestamp is rendered.
 */
package co.lorvilio.video_exporter.transcoder.internal.video

internal interface FrameDropper {

    fun shouldRender(timeUs: Long): Boolean

}
