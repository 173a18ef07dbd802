/*
 * Singleton size-change listener whose callback ignores all size and aspect-ratio changes.
 */
package com.talrato.placey.ui.publish

import com.ksyun.media.player.IMediaPlayer

object VideoSizeNoOpListener : IMediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mp: IMediaPlayer?, width: Int, height: Int, sarNum: Int, sarDen: Int) {}
}
