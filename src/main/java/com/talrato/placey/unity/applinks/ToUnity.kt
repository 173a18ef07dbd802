/*
 * Sends commands by name to the Unity object "AppLinks" through UnitySendMessage. For requests
 * that expect an answer, it registers a local receiver for the matching FromUnity action before
 * sending. Each receiver unregisters itself on its first broadcast and then calls the caller's
 * callback, so one broadcast reaches every receiver of that action registered at that moment.
 * pause and resume share an active count that starts at one: Pause reaches Unity only when the
 * count drops to zero, while Resume is sent on every resume call. initiate builds the start-up
 * config, including FromUnity's class name for calls back.
 */
package com.talrato.placey.unity.applinks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Pair
import com.talrato.app.log.Logger
import com.talrato.placey.AppNativeLib
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.FileSystem
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.unity.applinks.FromUnity.UNITY_ACCESSORY_UPDATED
import com.talrato.placey.unity.applinks.FromUnity.UNITY_EXPORTED
import com.talrato.placey.unity.applinks.FromUnity.UNITY_INITIATED
import com.talrato.placey.unity.applinks.model.AccessoryParser
import com.talrato.placey.unity.applinks.model.AnimationExportConfig
import com.talrato.placey.unity.applinks.model.UnityInitConfig
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object ToUnity {
    private val TAG = ToUnity::class.java.simpleName

    /**
     * Starts at 1, so the first pause, made by UnityPlayerActivity.initPlayer, takes it to 0.
     */
    private val activeCount = AtomicInteger(1)
    /**
     * True after any resume and false once the count reaches zero; here it is only read for
     * logging.
     */
    private val resumed = AtomicBoolean()

    /*
      message to Unity
     */
    @JvmStatic
    fun disableRendering() {
        Logger.info(TAG, "disableRendering")
        UnityPlayer.UnitySendMessage("AppLinks", "DisableRendering", "")
    }

    @JvmStatic
    fun exportAvatar(config: AnimationExportConfig, callback: (List<Pair<AnimationExportConfig.AnimationItem, Int?>>) -> Unit) {
        // The receiver is registered before the message is sent, so a reply cannot arrive before
        // something listens for it.
        LocalBroadcast.register(ApplicationLoader.context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                LocalBroadcast.unregister(ApplicationLoader.context, this)
                // With no configured items the reply's "data" is not read at all.
                if (config.items().isEmpty()) {
                    callback(emptyList())
                } else {
                    // toMap keeps the last item when two items share a name.
                    val map = config.items().map { it.name to it }.toMap()
                    val json = JSONObject(intent.getStringExtra("data"))

                    val parser = AccessoryParser()
                    parser.parse(json)

                    // One pair per parsed entry, in the parser's order, with the matching config
                    // item and that entry's count.
                    val results = parser.entries.map {
                        // A key from Unity that is not in config.items() throws
                        // NullPointerException.
                        Pair(map[it.key]!!, it.count)
                    }.toList()
                    callback(results)
                }
            }
        }, UNITY_EXPORTED)
        // If toJSONObject returns null, this throws NullPointerException after the receiver has
        // already been registered.
        val json = config.toJSONObject()!!.toString()
        Logger.info(TAG, "exportAvatar: $config\n> $json")
        UnityPlayer.UnitySendMessage("AppLinks", "ExportAvatar", json)
    }

    @JvmStatic
    fun initiate(context: Context, callback: () -> Unit) {
        LocalBroadcast.register(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                LocalBroadcast.unregister(context, this)
                callback()
            }
        }, UNITY_INITIATED)
        // When nothing is worn, DEFAULT_ACCESSORIES is also sent as the worn list.
        val accessories = AvatarManager.getInstance(context).wearingAccessories
        // String(bytes) decodes the key with the platform default charset.
        val input = UnityInitConfig(FileSystem.resourcesDir.path, FromUnity::class.java.name, String(AppNativeLib.getAppCipherKey()),
                AvatarManager.getInstance(context).faceFile.path, AvatarManager.getInstance(context).avatarState,
                AvatarManager.DEFAULT_ACCESSORIES,
                ArrayList(accessories.ifEmpty { AvatarManager.DEFAULT_ACCESSORIES }))
        val json = input.toString()
        Logger.info(TAG, "initiate: $json")
        UnityPlayer.UnitySendMessage("AppLinks", "Initiate", json)
    }

    @JvmStatic
    fun pause() {
        // Example: 1 to 0 sends Pause; after two resumes the count is 2, and one pause takes it to
        // 1 without sending anything.
        val count = activeCount.decrementAndGet()
        if (count == 0) {
            resumed.set(false)
            UnityPlayer.UnitySendMessage("AppLinks", "Pause", "")
        }
        Logger.info(TAG, "pause { count: $count, resume: ${resumed.get()} }")
    }

    @JvmStatic
    fun resume() {
        resumed.set(true)
        val count = activeCount.incrementAndGet()
        // Sent on every call, whatever the count was before.
        UnityPlayer.UnitySendMessage("AppLinks", "Resume", "")
        Logger.info(TAG, "resume { count: $count, resumed: ${resumed.get()} }")
    }

    @JvmStatic
    fun setAvatarAccessory(accessory: String, callback: (List<String>) -> Unit) {
        // Set and unset both wait for UNITY_ACCESSORY_UPDATED, so when both are pending, one reply
        // reaches both callbacks.
        LocalBroadcast.register(ApplicationLoader.context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                LocalBroadcast.unregister(ApplicationLoader.context, this)
                callback(intent.getStringArrayListExtra("data"))
            }
        }, UNITY_ACCESSORY_UPDATED)
        Logger.info(TAG, "setAvatarAccessory: $accessory")
        UnityPlayer.UnitySendMessage("AppLinks", "SetAvatarAccessory", accessory)
    }

    @JvmStatic
    fun setFaceTexture(path: String) {
        Logger.info(TAG, "setFaceTexture: $path")
        UnityPlayer.UnitySendMessage("AppLinks", "SetFaceTexture", path)
    }

    @JvmStatic
    fun setMorph(face: String) {
        Logger.info(TAG, "setMorph: $face")
        UnityPlayer.UnitySendMessage("AppLinks", "SetMorph", face)
    }

    @JvmStatic
    fun setSkinColor(color: String) {
        Logger.info(TAG, "setSkinColor: $color")
        UnityPlayer.UnitySendMessage("AppLinks", "SetSkinColor", color)
    }

    @JvmStatic
    fun unsetAvatarAccessory(accessory: String, callback: (List<String>) -> Unit) {
        LocalBroadcast.register(ApplicationLoader.context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                LocalBroadcast.unregister(ApplicationLoader.context, this)
                callback(intent.getStringArrayListExtra("data"))
            }
        }, UNITY_ACCESSORY_UPDATED)
        Logger.info(TAG, "unsetAvatarAccessory: $accessory")
        UnityPlayer.UnitySendMessage("AppLinks", "UnsetAvatarAccessory", accessory)
    }

    /** Tells Unity an export session starts (AvatarExporter sends it before exportAvatar). */
    @JvmStatic
    fun prepareExport() {
        Logger.info(TAG, "prepareExport")
        UnityPlayer.UnitySendMessage("AppLinks", "PrepareExport", "")
    }

    /** Tells Unity the export session ended (no export request is waiting). */
    @JvmStatic
    fun finishExport() {
        Logger.info(TAG, "finishExport")
        UnityPlayer.UnitySendMessage("AppLinks", "FinishExport", "")
    }
}
