/*
 * Declares an empty class and a top-level output frame rate of 60.
 */
package co.lorvilio.video_exporter

class VideoUtil

const val OUTPUT_VIDEO_FRAME_RATE = 60
