// Stand-in for the flutter_secure_storage plug-in's KeyCipher interface (the Flutter plug-in is not
// served by Maven Central): the type ciphers.KeyCipherFunction returns, wrapping and unwrapping keys.
package com.it_nomads.fluttersecurestorage.ciphers;

import java.security.Key;

public interface KeyCipher {
    byte[] wrap(Key key) throws Exception;

    Key unwrap(byte[] wrappedKey, String algorithm) throws Exception;
}
