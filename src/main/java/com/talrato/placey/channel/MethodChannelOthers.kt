package com.talrato.placey.channel

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic

/* MethodChannel for what the native side reports to Flutter: deep links, launch time, memory trims. */
object MethodChannelOthers {
    private lateinit var methodChannel: MethodChannel

    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {
        methodChannel = MethodChannel(binaryMessenger, ChannelName.CHANNEL_OTHERS)
        // Flutter calls nothing on this channel: every call answers not-implemented.
        methodChannel.setMethodCallHandler { _: MethodCall, result: MethodChannel.Result ->
            result.notImplemented()
        }
    }

    @JvmStatic
    fun isInited(): Boolean = ::methodChannel.isInitialized

    /** Call on the main thread, after initMethod; before it this throws, as the other channels do. */
    @JvmStatic
    fun invokeMethod(method: String, arguments: Any?) {
        methodChannel.invokeMethod(method, arguments)
    }
}
