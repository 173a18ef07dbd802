/*
 * Handles OK on the location prompt: opens the page's place picker, then turns the volume lowered
 * for the dialog back up.
 */
package com.talrato.placey.ui.publish

import android.content.Context
import com.talrato.placey.widget.dialog.ConfirmDialog

class LocationConfirmListener(context: Context, val locationListener: LocationButtonClickListener) : ConfirmDialog.ConfirmDialogListener {
    override fun onClick(dialog: ConfirmDialog) {
        locationListener.page.startPlacePicker()
        locationListener.page.turnUpVolumeGradually()
    }
}
