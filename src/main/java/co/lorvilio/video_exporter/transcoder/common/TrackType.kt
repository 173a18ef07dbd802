/*
 * Lists the two kinds of media track: audio and video.
 */
package co.lorvilio.video_exporter.transcoder.common

enum class TrackType {
    AUDIO,
    VIDEO
}
