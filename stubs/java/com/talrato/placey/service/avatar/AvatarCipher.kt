/*
 * Stand-in for the avatar-resource cipher (the app's own hidden cipher; Unity calls it through
 * FromUnity.onDecrypt to read the avatar resources). Its key and algorithm stay hidden: nothing is
 * decoded here, every call fails.
 */
package com.talrato.placey.service.avatar

import java.security.InvalidKeyException

object AvatarCipher {

    @JvmStatic
    @Throws(InvalidKeyException::class)
    fun decrypt(source: ByteArray, target: ByteArray) {
        throw InvalidKeyException("the avatar resource cipher is not available")
    }
}
