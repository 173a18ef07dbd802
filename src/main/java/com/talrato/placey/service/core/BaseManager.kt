package com.talrato.placey.service.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talrato.placey.base.LocalBroadcast

/**
 * Parent of the managers the ServiceRegistry holds: the app context, the registry (to reach the
 * other managers), in-app broadcasts, and the lifecycle hooks the registry calls
 * (start: onInit, onStart, register; stop: onStop, unregister, onDestroy;
 * reset: onReset, clearState, onClear).
 */
abstract class BaseManager(val managers: ServiceRegistry) {

    val context: Context get() = managers.context

    open fun onInit() {}
    open fun onStart() {}
    open fun register() {}
    open fun onStop() {}
    open fun unregister() {}
    open fun onDestroy() {}
    open fun onReset() {}
    open fun clearState() {}
    open fun onClear() {}

    fun registerReceiver(receiver: BroadcastReceiver, vararg actions: String) =
        LocalBroadcast.register(context, receiver, *actions)

    fun unregisterReceiver(receiver: BroadcastReceiver) = LocalBroadcast.unregister(context, receiver)

    fun sendBroadcast(intent: Intent) = LocalBroadcast.send(context, intent)
}
