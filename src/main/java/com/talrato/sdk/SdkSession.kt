package com.talrato.sdk

/**
 * The API client's session: start() gives it the stored session's token (UserConfig), stop()
 * takes it away.
 */
object SdkSession {

    @JvmStatic
    fun start() {
        ApiFactory.setAccessToken(UserConfig.accessToken)
    }

    @JvmStatic
    fun stop() {
        ApiFactory.setAccessToken(null)
    }
}
