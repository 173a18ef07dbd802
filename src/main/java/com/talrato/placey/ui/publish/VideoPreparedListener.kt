/*
 * When the player is prepared, rotates the texture view by page.pendingId if set, applies scaling
 * mode 2, then starts playback.
 */
package com.talrato.placey.ui.publish

import com.ksyun.media.player.IMediaPlayer
import com.ksyun.media.player.KSYTextureView

class VideoPreparedListener(
    val view: KSYTextureView,
    val page: BasePublishPage,
    mUrl: String
) :
    IMediaPlayer.OnPreparedListener {

    override fun onPrepared(player: IMediaPlayer) {
        // A null pendingId skips rotation and leaves the view's current angle.
        page.pendingId?.toInt()
            ?.let { view.setRotateDegree(it) }
        view.setVideoScalingMode(2)
        player.start()
    }

}
