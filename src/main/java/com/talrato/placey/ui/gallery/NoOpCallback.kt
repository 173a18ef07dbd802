/*
 * A callback that does nothing, passed where FFmpegWrapper.cancel needs one.
 */
package com.talrato.placey.ui.gallery

import com.talrato.app.function.Callback

internal object NoOpCallback : Callback {
  override fun call() {
    // no-op
  }
}
