/*
 * Handles taps on the location button by first hiding the caption keyboard and stopping with an OK
 * dialog when offline. If no location is selected yet, it shows a confirm prompt that can't be
 * cancelled and logs analytics events. If the button is already selected, it reruns caption
 * handling instead.
 */
package com.talrato.placey.ui.publish

import android.view.View
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.widget.AppEditText
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.dialog.ConfirmDialog

class LocationButtonClickListener(val page: BasePublishPage) : View.OnClickListener {
    override fun onClick(v: View) {
        DisplayUtils.hideKeyboard(page.view?.findViewById<AppEditText>(R.id.captionInputEditText))
        if (!NetworkUtils.isConnected(page.activity)) {
            DialogBuilder.create(page.activity).apply { setMessage(R.string.no_network_connection) }.addOkButton().show()
            return
        }
        // An unselected button means no location yet; the dialog's OK goes to
        // LocationConfirmListener, which opens the place picker.
        if (!v.isSelected) {
            page.context?.also { context ->
                val builder = ConfirmDialog.ConfirmDialogBuilder(context)
                builder.setTitle(context.getString(R.string.add_location_on_talrato))
                builder.setPositiveText(context.getString(R.string.ok))
                builder.setPositiveListener(LocationConfirmListener(context, this))
                builder.setCancelable(false)
                builder.setTitleColor(R.color.label_l2)
                builder.show()
                // Volume is lowered while the dialog is up; LocationConfirmListener raises it
                // again on OK.
                page.turnDownVolumeGradually()
                Analytics.trackEvent("Studio_Publish_RecommendLocationView")
                Analytics.track("Studio_Publish_RecommendLocationMain")
            }
            // These two events are tracked even when the page has no context and no dialog shows.
            Analytics.track("Studio_Publish_PlzAddLocationMain")
            Analytics.track("Studio_Publish_NoLocationView")
        } else {
            // Connectivity is checked again here, so caption handling runs only while still
            // online.
            if (NetworkUtils.isConnected(page.context)) page.onCaptionChanged()
        }
    }
}
