/*
 * Handles a tap on the bio website link. It tracks an analytics event, logs an event through
 * EventApi2 with the user id, and opens the business website in BrowserActivity.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.widget.TextView
import com.talrato.placey.ui.common.BrowserActivity
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.BubbleTouchListener
import com.talrato.sdk.api.EventApi2

class BioWebsiteClickListener internal constructor(
    private val textView: TextView,
    private val profilePage: ProfilePageNew
) : BubbleTouchListener.Callback {
    override fun onClick() {
        // Analytics fires only for business users. The event name depends on whether the profile
        // is the viewer's own.
        profilePage.user.takeIf { it.isBiz }?.let {
            Analytics.track(if (it.isMe) "BP_BioWebsiteClick" else "OBP_BioWebsiteClick")
        }
        EventApi2.logEvent(
            profilePage.user.id,
            "22",
            null,
            null,
            "",
            if (profilePage.user.isFollowing) 1 else 0,
            "",
            "",
            null
        )
        // The text view's context must be an Activity, or this cast throws ClassCastException
        // before the browser opens.
        BrowserActivity.launchUrl(
            textView.context as Activity,
            profilePage.profile.bizInfo.web.toString()
        )
    }
}
