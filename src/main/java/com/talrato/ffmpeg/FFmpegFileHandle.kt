/*
 * Closing a handle passes its id to FFmpegWrapper.closeVideo.
 */
package com.talrato.ffmpeg

class FFmpegFileHandle( val id:Int ):AutoCloseable {
    override fun close() {
        FFmpegWrapper.closeVideo(id)
    }
}
