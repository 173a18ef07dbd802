/*
 * When tapped, it records an analytics event, opens account details on the profile page, and then
 * hides the given layout.
 */
package com.talrato.placey.ui.profile

import android.view.View
import android.widget.FrameLayout
import com.talrato.placey.util.Analytics

internal class CompleteDetailsClickListener(private val layout: FrameLayout, private val profilePage: ProfilePageNew, skip:Boolean) : View.OnClickListener {
    override fun onClick(v: View?) {
        Analytics.track("BP_CompleteAccountDetails_BubbleClick")
        profilePage.run {
            openAccountDetail()
        }
        layout.visibility = View.GONE
    }
}
