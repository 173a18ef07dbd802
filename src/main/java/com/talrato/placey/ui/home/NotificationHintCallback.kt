/*
 * Shows the unread notification count on the home page header, or clears the profile dot when the
 * count is null or zero.
 */
package com.talrato.placey.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.sdk.ApiCallback

class NotificationHintCallback(private val page: HomeMapPage) : ApiCallback<Int>() {

    override fun onCompleted(result: Int?) {

        if (result == null || result == 0) {
            page.invalidateProfileDot()
        } else {
            page.runWhenAdded {
                // Counts above 99 are capped in the label: 150 shows as "99+", 42 as "42".
                page.requireView().findViewById<TextView>(R.id.notificationTextView).text = if (result > 99) "99+" else result.toString()
                // The red dot on the headshot is hidden while the count badge is shown.
                page.requireView().findViewById<ImageView>(R.id.headshotRedPoint).visibility = View.GONE
                page.requireView().findViewById<RelativeLayout>(R.id.notificationLayout).visibility = View.VISIBLE

                Analytics.logEvent("HomeMap_NotiboardShow")
            }
        }
    }
}
