package com.talrato.placey.map.widget

import android.content.Context
import android.widget.FrameLayout
import com.talrato.placey.model.user.UserGeo

/**
 * Base for map video views; it only stores the loading flag and the geo, and never changes them on
 * play or pause.
 */
abstract class BaseVideoView : FrameLayout {
  private var loading = false
  var userGeo: UserGeo? = null

  /** Plays / pauses the view's video (startPlayback / stopPlayback by default). */
  open fun play() = startPlayback()
  open fun pause() = stopPlayback()
  abstract val bottomY: Int

  open fun startPlayback() {}
  open fun stopPlayback() {}

  /** Moves the view back over its place after the map moved. */
  open fun updatePosition() {}

  /** Takes the view off the map at once. */
  open fun releaseNow() {}

  constructor(context: Context) : super(context) {}

  fun isLoading(): Boolean {
    return loading
  }

  fun setLoading(loading: Boolean) {
    this.loading = loading
  }
}
