/*
 * Runs once both save steps have counted down and hides the loading indicator. Only when both the
 * user id and the password are recorded as changed does it log success, broadcast the change, show
 * the finish dialog and close the set-up dialog; otherwise the dialog stays open.
 */
package com.talrato.placey.base

import android.content.Intent
import com.talrato.app.function.Callback
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator

class SaveFinishedCallback(private val saveListener: SaveClickListener) : Callback {

    override fun call() {
        LoadingIndicator.dismiss()

        if (!saveListener.record.uidChanged) return

        if (saveListener.record.uidChanged && saveListener.record.passwordChanged) {
            Analytics.logEvent("SetupAccount_Save_S")
            LocalBroadcast.send(saveListener.fragment.context, Intent("ev.SafegaurdChanged"))
            saveListener.record.showFinishDialog(saveListener.callback)
            saveListener.dialog.dismiss() } }
}
