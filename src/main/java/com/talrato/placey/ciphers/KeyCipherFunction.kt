package com.talrato.placey.ciphers

import android.content.Context

/**
 * Returns the flutter_secure_storage KeyCipher type, not this package's KeyCipher.
 */
interface KeyCipherFunction {

    /**
     * Creates a KeyCipher for the given context.
     */
    @Throws(Exception::class)
    fun apply(context: Context): com.it_nomads.fluttersecurestorage.ciphers.KeyCipher

}
