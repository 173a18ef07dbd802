package com.talrato.placey.service.messaging

import android.content.Context
import android.content.Intent
import com.talrato.placey.MainActivity

/**
 * The intent a push notification opens: MainActivity with the message's data as extras and the
 * action "action_<type>", which PendingIntentProcessor routes to the page.
 */
object DeepLinkIntents {
    @JvmStatic
    fun buildIntent(context: Context, data: Map<String, String>): Intent {
        val intent = Intent(context, MainActivity::class.java)
        data["type"]?.let { intent.action = "action_$it" }
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        return intent
    }
}
