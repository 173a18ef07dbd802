package com.talrato.placey.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * In-app events ("ev.*" actions) through LocalBroadcastManager.
 */
object LocalBroadcast {
    @JvmStatic
    fun send(context: Context, intent: Intent): Boolean =
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    @JvmStatic
    fun unregister(context: Context, receiver: BroadcastReceiver) =
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
}
