package com.talrato.placey.channel

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic

/* MethodChannel of the SDK. */
object MethodChannelSDK {
    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {
        // No SDK method is known to the native side: every call answers not-implemented.
        MethodChannel(binaryMessenger, ChannelName.CHANNEL_SDK).setMethodCallHandler {
                _: MethodCall,
                result: MethodChannel.Result,
            ->
            result.notImplemented()
        }
    }
}
