/*
 * Handles a Flutter method channel that keeps string values encrypted in the private
 * "FlutterSecureStorage" preference file. Each write encrypts with AES-GCM under a fresh 12-byte
 * IV. The IV and the ciphertext are stored together as one Base64 string. The AES key is created
 * on first encryption and kept in the same file under its own key, which readAll and containsKey
 * leave out. Delete and deleteAll work on the file directly, and deleteAll also removes the AES
 * key.
 */
package com.talrato.placey.channel

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic

/* MethodChannel of secure storage: values kept encrypted in private preferences. */
object MethodChannelSecureStorage {
    private const val PREFS_NAME = "FlutterSecureStorage"
    private const val KEY_SECRET = "secure_storage_key"
    private const val ARGUMENT_KEY = "key"
    private const val ARGUMENT_VALUE = "value"
    /**
     * The GCM nonce length in bytes; decrypt relies on it to split the stored bytes.
     */
    private const val IV_SIZE = 12

    @JvmStatic
    fun initMethod(activity: Activity, binaryMessenger: BinaryMessenger) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The handler closes over prefs from the activity passed in, and all calls on this channel
        // go to that one file.
        MethodChannel(binaryMessenger, ChannelName.CHANNEL_SECURE_STORAGE).setMethodCallHandler {
                call: MethodCall,
                result: MethodChannel.Result,
            ->
            val key: String? = call.argument(ARGUMENT_KEY)
            when (call.method) {
                "write" -> {
                    val value: String? = call.argument(ARGUMENT_VALUE)
                    // A missing key or value is answered with an error and nothing is written.
                    if (key == null || value == null) {
                        result.error("Arguments", "key and value are required", null)
                    } else {
                        prefs.edit().putString(key, encrypt(prefs, value)).apply()
                        result.success(null)
                    }
                }
                "read" -> result.success(prefs.getString(key, null)?.let { decrypt(prefs, it) })
                "readAll" -> result.success(prefs.all
                    .filterKeys { it != KEY_SECRET }
                    .mapValues { decrypt(prefs, it.value as String) })
                "containsKey" -> result.success(key != KEY_SECRET && prefs.contains(key))
                "delete" -> {
                    // No check against the AES key's name, so deleting that name drops the key
                    // itself.
                    prefs.edit().remove(key).apply()
                    result.success(null)
                }
                "deleteAll" -> {
                    // Clears the AES key too; the next write makes a new key.
                    prefs.edit().clear().apply()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** The install's own AES key, made on first use and kept beside the values. */
    private fun secretKey(prefs: SharedPreferences): SecretKey {
        // The key is kept Base64-encoded without line breaks, the same form used to store it.
        val stored = prefs.getString(KEY_SECRET, null)
        if (stored != null) {
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        }
        // A 256-bit key is generated and saved only when none is stored, so every value in the
        // file shares it.
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        prefs.edit().putString(KEY_SECRET, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
        return key
    }

    private fun encrypt(prefs: SharedPreferences, value: String): String {
        // A new random IV for every value, so the same text written twice is stored differently.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(prefs), GCMParameterSpec(128, iv))
        // Layout is IV then ciphertext with its 16-byte tag: a 5-byte value gives 12 + 5 + 16 = 33
        // bytes, 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(prefs: SharedPreferences, stored: String): String {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first IV_SIZE bytes are the IV; the rest, with the tag, is decrypted, and a wrong
        // key or altered bytes make doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(prefs), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }
}
