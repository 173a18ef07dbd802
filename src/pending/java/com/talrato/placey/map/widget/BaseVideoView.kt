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

  abstract fun play()
  abstract fun pause()
  abstract val bottomY: Int

  constructor(context: Context) : super(context) {}

  fun isLoading(): Boolean {
    return loading
  }

  fun setLoading(loading: Boolean) {
    this.loading = loading
  }
}
