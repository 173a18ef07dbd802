package com.talrato.placey.ciphers

import java.security.Key

/**
 * Interface for wrapping and unwrapping keys.
 */
interface KeyCipher {

    /**
     * Wraps a key for storage.
     */
    @Throws(Exception::class)
    fun wrap(key: Key): ByteArray

    /**
     * Unwraps a key for use.
     */
    @Throws(Exception::class)
    fun unwrap(wrappedKey: ByteArray, algorithm: String): Key

}
