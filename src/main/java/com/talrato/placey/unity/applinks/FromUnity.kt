/*
 * Receives the calls that the Unity side makes into the app and turns the replies into local
 * broadcasts. ToUnity.initiate hands this object's class name to Unity for that purpose.
 * Initiation, avatar export and accessory updates each use their own action string, which
 * ToUnity's one-shot receivers wait for. Export passes its JSON through untouched, while accessory
 * updates are first reduced to a string list. The other callbacks only log, and decryption is
 * handed to AvatarCipher.
 */
package com.talrato.placey.unity.applinks

import android.content.Intent
import com.talrato.app.log.Logger
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.service.avatar.AvatarCipher
import com.talrato.app.util.json.JSONs
import com.google.common.collect.Lists
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException

internal object FromUnity {
    val TAG = FromUnity::class.java.simpleName

    /**
     * ToUnity imports these three actions to register its receivers, so the strings must stay
     * identical on both sides.
     */
    const val UNITY_ACCESSORY_UPDATED = "com.talrato.moment.UnityAccessoryUpdated"
    const val UNITY_EXPORTED = "com.talrato.moment.UnityExported"
    const val UNITY_INITIATED = "com.talrato.moment.UnityInitiated"

    /*
      message from Unity
     */
    @JvmStatic
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun onDecrypt(source: ByteArray, sourceOffset: Int, target: ByteArray, targetOffset: Int) {
        // Any exception from AvatarCipher reaches the caller; @Throws makes these checked
        // exceptions visible to Java callers.
        AvatarCipher.decrypt(source, target)
    }

    @JvmStatic
    fun onErrorMessage(message: String) {
        Logger.debug(TAG, "onErrorMessage: $message")
    }

    @JvmStatic
    fun onInitiated() {
        Logger.info(TAG, "onInitiated")
        // Uses the application context, so the broadcast does not depend on any activity being
        // alive.
        LocalBroadcast.send(ApplicationLoader.context, Intent(UNITY_INITIATED))
    }

    @JvmStatic
    fun onAvatarExported(json: String) {
        Logger.info(TAG, "onAvatarExported: $json")
        try {
            // The JSON is forwarded as a raw string in "data", and ToUnity.exportAvatar parses it.
            LocalBroadcast.send(ApplicationLoader.context, Intent(UNITY_EXPORTED).putExtra("data", json))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun onSetAvatarAccessory(json: String) {
        Logger.info(TAG, "onSetAvatarAccessory: $json")
        try {
            // For example, {"array":["hat","glasses"]} becomes the extra ["hat","glasses"]; a
            // missing "array" or malformed JSON is caught below, no broadcast is sent, and a
            // waiting receiver is not called.
            val jsonArray = JSONObject(json).getJSONArray("array")
            val accessories = JSONs.toStringList(jsonArray)
            // putStringArrayListExtra requires an ArrayList, so the list is copied into one.
            LocalBroadcast.send(ApplicationLoader.context,
                    Intent(UNITY_ACCESSORY_UPDATED).putStringArrayListExtra("data", Lists.newArrayList(accessories)))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun onSetAvatarAnimation() = Logger.info(TAG, "onSetAvatarAnimation")

    @JvmStatic
    fun onSetFaceTexture() = Logger.info(TAG, "onSetFaceTexture")
}
