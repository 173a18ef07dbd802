/*
 * Holds the channel name strings shared by the native handlers and the Flutter side. A name must
 * match exactly on both ends, or calls on that channel never reach the handler.
 */
package com.talrato.placey.channel

// MethodChannel name
object ChannelName {
    /**
     * The AdMob handler below registers on this name, and the consent and in-app review handlers
     * use their own entries further down.
     */
    const val CHANNEL_ADMOB = "com.talrato.placey/admob";
    const val CHANNEL_SDK = "com.talrato.placey/sdk";
    const val CHANNEL_PLUGINS = "com.talrato.placey/plugins";
    const val CHANNEL_SHARE  = "com.talrato.placey/share";
    const val CHANNEL_IN_APP_REVIEW  = "com.talrato.placey/inAppReview";
    const val CHANNEL_FFMPEG  = "com.talrato.placey/ffmpeg";
    const val CHANNEL_FILE_UTIL  = "com.talrato.placey/fileUtil";
    const val CHANNEL_SECURE_STORAGE  = "com.talrato.placey/secureStorage";
    const val CHANNEL_OTHERS  = "com.talrato.placey/others";
    const val CHANNEL_CONSENT = "com.talrato.placey/consent"
}
