/*
 * Logs each gallery item it receives under GalleryActivity's tag; selectFolder passes it to
 * Stream.forEach.
 */
package com.talrato.placey.ui.gallery

import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.ui.gallery.model.GalleryItem

internal object FileLogger : Consumer<GalleryItem> {
  override fun accept(file: GalleryItem) {
    Logger.log(GalleryActivity.TAG, " - $file")
  }
}
