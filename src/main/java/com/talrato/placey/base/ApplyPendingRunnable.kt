/*
 * Builds the pending dialog and shows it through the fragment, then hands the builder to
 * DialogBuilder.recycle, so build must run before recycling.
 */
package com.talrato.placey.base

import com.talrato.placey.widget.DialogBuilder

internal class ApplyPendingRunnable(private val dialogBuilder: DialogBuilder, private val fragment: LayerFragment) : Runnable {
  override fun run() {
    fragment.showDialog(dialogBuilder.build())
    DialogBuilder.recycle(dialogBuilder)
  }
}
