package com.talrato.placey.ui.checkin

import android.app.AlertDialog
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment

/** Where the check-in page's (CheckInRecordPage's) info button leads: how nearby rewards work. */
object CheckinNavigator {

    @JvmStatic
    fun show(fragment: LayerFragment) {
        val context = fragment.context ?: return
        fragment.showDialog(AlertDialog.Builder(context)
                .setTitle(R.string.checkin_rewards_title)
                .setMessage(R.string.checkin_rewards_info)
                .setPositiveButton(android.R.string.ok, null)
                .create())
    }
}
