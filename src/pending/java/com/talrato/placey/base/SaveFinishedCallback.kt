package com.talrato.placey.base

import android.content.Intent
import com.talrato.app.functions.Action
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.LoadingIndicator

class SaveFinishedCallback(private val saveListener: SaveClickListener) : Action {

    override fun call() {
        LoadingIndicator.dismiss()

        if (!saveListener.record.uidChanged) return

        if (saveListener.record.uidChanged && saveListener.record.passwordChanged) {
            Analytics.logEvent("SetupAccount_Save_S")
            saveListener.fragment.sendBroadcast(Intent("ev.SafegaurdChanged"))
            saveListener.record.showFinishDialog(saveListener.callback)
            saveListener.dialog.dismiss() } }
}
