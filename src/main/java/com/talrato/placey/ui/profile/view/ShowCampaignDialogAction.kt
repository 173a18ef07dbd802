/*
 * Shows the campaign result dialog once the campaign callback's request completes. It returns
 * early if the profile page is no longer added, stops refreshing, builds a message from the user's
 * uid, and shows a non-cancelable OK dialog that it stores on the profile view.
 */
package com.talrato.placey.ui.profile.view

import android.app.AlertDialog
import com.talrato.placey.R
import com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage

internal class ShowCampaignDialogAction /* package */(val callback: CampaignResultCallback) : () -> Unit {

    override fun invoke() {
        // While isAdded is false the fragment has no attached activity to build the dialog from,
        // so nothing is changed.
        if (!callback.receiver.profileView.profilePage.isAdded) {
            return
        }
        callback.receiver.profileView.setRefreshing(false)
        var resultText: String
        // A missing result extra defaults to the NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS ordinal, so it
        // takes the first branch.
        if (callback.intent.getIntExtra("BUNDLE_KEY_CAMPAIGN_RESULT",
                ClaimedPlaceManagementPage.CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS.ordinal)
            == ClaimedPlaceManagementPage.CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS.ordinal) {
            resultText = callback.context.resources.getString(
                R.string.unclaimed_geoinfos_thank_you, callback.receiver.profileView.user.uid)
        } else {
            resultText = callback.context.resources.getString(
                R.string.unclaimed_geoinfos_thank_you, callback.receiver.profileView.user.uid)
        }

        // The view keeps one dialog; while it is still showing, the new message is dropped rather
        // than stacked.
        if (callback.receiver.profileView.dialog != null && callback.receiver.profileView.dialog!!.isShowing) {
            return
        }

        // Because the dialog is not cancelable, the back button does not close it; only the OK
        // button's shared DismissClickListener does.
        callback.receiver.profileView.dialog = (AlertDialog.Builder(callback.receiver.profileView.activity)
            .setMessage(resultText).setPositiveButton(R.string.ok, DismissClickListener.DISMISS_LISTENER)
            .setCancelable(false).create())

        if (callback.receiver.profileView.dialog != null) {
            callback.receiver.profileView.dialog!!.show()
        }
    }
}
