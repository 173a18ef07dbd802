package com.talrato.placey.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.post.Post
import com.talrato.placey.ui.profile.ProfilePageNew

/**
 * An ad post's call to action: its link opened in the browser when it has one, else the
 * advertiser's profile.
 */
object AdsActionLauncher {
    @JvmStatic
    fun launch(context: Context, host: LayerFragment?, post: Post) {
        val url = post.bizUrl
        if (url.isNotEmpty()) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: ActivityNotFoundException) {
                // no browser: the profile is opened instead
            }
        }
        if (host != null) ProfilePageNew.openUser(host, post.cmpOwner)
    }

    /** The call-to-action label: the string "post_sponsor_button_<actionType>" (NotFoundException when none). */
    @JvmStatic
    fun getActionText(context: Context, actionType: String): String {
        val id = DisplayUtils.getResourceId(context, "string", "post_sponsor_button_$actionType")
        if (id == 0) throw android.content.res.Resources.NotFoundException("post_sponsor_button_$actionType")
        return context.getString(id)
    }
}
