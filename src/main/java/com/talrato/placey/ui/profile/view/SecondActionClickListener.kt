/*
 * Click listener that sends every click on its view to the profile view's business-phone call
 * action.
 */
package com.talrato.placey.ui.profile.view

import android.view.View

internal class SecondActionClickListener(private val profileView: ProfileView, unblock: Boolean, report: Boolean, photo: Boolean) : View.OnClickListener {
    override fun onClick(v: View) {
        profileView.callBizPhone()
    }
}
