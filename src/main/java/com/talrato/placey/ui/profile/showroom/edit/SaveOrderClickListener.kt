/*
 * Runs the sort page's save only when the action bar's text button is selected, a state the page
 * sets after its posts load, so earlier clicks do nothing.
 */
package com.talrato.placey.ui.profile.showroom.edit

import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.haptic.HapticActionBar

internal class SaveOrderClickListener(private val bar: HapticActionBar, private val page: ShowroomPostsSortPage) : View.OnClickListener {

    override fun onClick(view: View) {
        if (bar.findViewById<TextView>(R.id.textButton).isSelected) {
            Analytics.logEvent("Profile_CollectionEditSaved_ChangeOrder")

            ShowroomPostsSortPage.onSaveClicked(page)
        }
    }
}
