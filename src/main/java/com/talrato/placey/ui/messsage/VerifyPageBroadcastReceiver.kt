/*
 * Reacts to two broadcast actions for a VerifyPage and ignores intents without an action.
 * Conversion progress disables the head view and, for capture type 4097, shows headshot progress.
 * A headshot invalidation marks the page prefs invalidated and, once the page's user query
 * completes, re-enables the head view, hides the uploading view and progress wheel, resets the
 * headshot video and refreshes the headshot.
 */
package com.talrato.placey.ui.messsage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.talrato.placey.R
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.ScaleTypeVideoView
import com.talrato.sdk.ApiCallback

class VerifyPageBroadcastReceiver(private val page: VerifyPage) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action ?: return) {
            "ev.FFMpegConvertProgress" -> {
                // The progress is read before the runWhenAdded block and defaults to 0 when the
                // extra is absent.
                val progress = intent.getIntExtra("BUNDLE_KEY_PROGRESS", 0)
                page.runWhenAdded {
                    // A missing capture type defaults to 4097, so an intent without that extra is
                    // treated as headshot progress.
                    val captureType = intent.getIntExtra("BUNDLE_KEY_CAPTURETYPE", 4097)
                    // The head view stays disabled while progress arrives; the invalidation branch
                    // below is what sets it back to enabled.
                    page.requireView().findViewById<LinearLayout>(R.id.viewHead).isEnabled = false
                    // capture type 4097 reports headshot conversion progress
                    if (captureType == 4097)
                        page.showHeadshotProgress(progress)
                }
            }
            "ev.InvalidateProfileHeadshot" -> {
                page.prefs.invalidated = true
                // The UI reset waits for queryUserTask's result, but the UserProfile it delivers
                // is not read.
                page.queryUserTask.then(object : ApiCallback<UserProfile>() {
                    override fun onCompleted(result: UserProfile) {
                        page.runWhenAdded {
                            Analytics.logEvent("Message_OAVerified_ProfilePic")
                            page.requireView().findViewById<LinearLayout>(R.id.viewHead).isEnabled = true
                            page.requireView().findViewById<View>(R.id.headshotUploadingView).visibility = View.GONE
                            page.requireView().findViewById<ProgressWheel>(R.id.headshotProgressWheel).visibility = View.GONE
                            page.requireView().findViewById<ScaleTypeVideoView>(R.id.headshotVideoView).reset()
                            page.originalUser.hType = "-1"
                            page.refreshHeadshot()
                        }
                    }
                })
            }
        }
    }
}
