/*
 * Reads ConnectivityManager's active network info to tell whether the device is online or on
 * Wi-Fi. checkConnection runs an action only when online.
 */
package com.talrato.placey.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Connectivity checks through ConnectivityManager.
 */
object NetworkUtils {
    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        // A null context or a missing service counts as offline.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isWifiConnected(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = cm.activeNetworkInfo
        // No active network, or one that isn't connected, gives false.
        return info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI
    }

    /** Runs [action] when online; otherwise tells the user there is no network. */
    @JvmStatic
    fun checkConnection(context: Context?, action: () -> Unit) {
        if (isConnected(context)) action() else ToastUtils.show(context, com.talrato.placey.R.string.no_available_network)
    }
}
