/*
 * Answers Flutter's consent queries from the IAB TCF purpose-consents string kept in the
 * activity's default SharedPreferences. "check" reports whether that key holds a value,
 * "getChoices" returns the stored string, and "reset" deletes it. Every call reads preferences
 * directly, so no state is held here between calls.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.preference.PreferenceManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object MethodChannelConsent {
    private const val PURPOSE_CONSENTS = "IABTCF_PurposeConsents"

    private const val METHOD_CHECK = "check"
    private const val METHOD_GET_CHOICES = "getChoices"
    private const val METHOD_RESET = "reset"

    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {
        MethodChannel(binaryMessenger, ChannelName.CHANNEL_CONSENT).setMethodCallHandler {
            call: MethodCall,
            result: MethodChannel.Result,
            ->
            when (call.method) {
                METHOD_CHECK -> {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    // "Never" is the fallback, so a missing key makes check return false; a stored
                    // value of exactly "Never" would also give false.
                    val choices = prefs.getString(PURPOSE_CONSENTS, "Never")
                    result.success(choices != "Never")
                }
                METHOD_GET_CHOICES -> {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    // A missing key returns an empty string rather than null.
                    val choices = prefs.getString(PURPOSE_CONSENTS, "")
                    result.success(choices)
                }
                METHOD_RESET -> {
                    // commit writes to disk synchronously, so it runs on the IO dispatcher; the
                    // reply is posted back to the UI thread, where channel results are expected.
                    GlobalScope.launch(Dispatchers.IO) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .remove(PURPOSE_CONSENTS).commit()
                        activity.runOnUiThread {
                            result.success(null)
                        }
                    }.start()
                }
                else -> result.notImplemented()
            }
        }
    }
}
