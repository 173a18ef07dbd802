package com.talrato.placey.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * In-app events ("ev.*" actions) through LocalBroadcastManager. A null context (a page not
 * attached) sends or registers nothing.
 */
object LocalBroadcast {
    @JvmStatic
    fun send(context: Context?, intent: Intent): Boolean =
        context != null && LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    @JvmStatic
    fun register(context: Context?, receiver: BroadcastReceiver, vararg actions: String) {
        context ?: return
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    /** A local broadcast needs no declaration: nothing is kept. */
    @JvmStatic
    fun declareAction(action: String) {
    }

    @JvmStatic
    fun unregister(context: Context?, receiver: BroadcastReceiver) {
        context ?: return
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
