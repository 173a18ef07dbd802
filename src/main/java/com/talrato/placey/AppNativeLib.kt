/*
 * Exposes configuration values produced by the native library; each function is a JNI call, and
 * @JvmStatic lets Java callers use them as static methods.
 */
package com.talrato.placey

object AppNativeLib {
    /**
     * Runs on first access to the object, so the library is loaded before any external function is
     * called.
     */
    init {
        System.loadLibrary("app-native")
    }

    @JvmStatic
    external fun getAppCipherKey(): ByteArray
    @JvmStatic
    external fun getAppCipherAlgorithm(): String
    @JvmStatic
    external fun getAppCipherTransformation(): String

    @JvmStatic
    external fun getAppDatabasePassword(): String

    @JvmStatic
    external fun getTestPublishableKey(): String

    @JvmStatic
    external fun getTwitterConsumerKey(): String
    @JvmStatic
    external fun getTwitterConsumerSecret(): String

    @JvmStatic
    external fun getAppsFlyerKey(): String

    @JvmStatic
    external fun getFirebaseApiKey(): String
    @JvmStatic
    external fun getFirebaseApplicationId(): String
}
