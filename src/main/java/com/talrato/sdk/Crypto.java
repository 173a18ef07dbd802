/*
 * Provides two symmetric schemes over javax.crypto, with algorithm and transformation names
 * supplied by AppLib. The string-keyed encrypt/decrypt pair derives key bytes from a Base64 secret
 * and works on Base64 text. The byte and file helpers pass raw key bytes to the same IV-based
 * cipher. The transmission pair, used for API bodies, takes the key string's bytes directly,
 * zero-pads plaintext to 8-byte blocks, and relies on a caller-supplied length to strip that
 * padding after decryption.
 */
package com.talrato.sdk;

import com.talrato.app.util.StringUtils;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/**
	 * The secret must be valid Base64, or decode throws. The 32 key bytes are the character codes
	 * of hex digits, not raw digest bytes.
	 */
	private static byte[] deriveKey(String secureKey) throws Exception {
		// 以 SHA-256 摘要的十六進位字串前 32 個字元作為金鑰.
		byte[] keyBytes = BaseEncoding.base64().decode(secureKey);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		String hexString = StringUtils.bytesToHex(md.digest(keyBytes));
		byte[] keyFromHex = new byte[32];
		for (int i = 0; i < 32; i++)
			keyFromHex[i] = (byte)hexString.charAt(i);
		return keyFromHex;
	}
	
	public static String decrypt(String secureKey, String data) throws Exception {
		byte[] deriveKey = deriveKey(secureKey);
		byte[] encData = BaseEncoding.base64().decode(data);
		byte[] plainText = decrypt(deriveKey, encData);
		
		return new String(plainText);
	}
	
	public static byte[] decryptByPrivateKey(String privateKeyString, File file) throws Exception {
		return decryptByPrivateKey(privateKeyString.getBytes(), Files.toByteArray(file));
	}

	public static byte[] decryptBySecureKey(byte[] secureKeyBytes, File file) throws Exception {
		return decryptBySecureKey(secureKeyBytes, Files.toByteArray(file));
	}

	public static String decryptTransmission(String key, byte[] encoded, int length) throws Exception {
		// key.getBytes() uses the platform default charset, and the resulting length must suit the
		// cipher, or init throws.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AppLib.getRestTxCipherAlgorithm());
		Cipher cipher = Cipher.getInstance(AppLib.getRestTxCipherTransformation());
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		byte[] decoded = cipher.doFinal(encoded);

		// Trims the zero padding: a 13-byte message padded to 16 decrypts to 16 bytes, and length
		// 13 keeps the first 13. A length of 0 or less keeps all bytes, and a length above the
		// decrypted size throws IndexOutOfBoundsException.
		return new String(decoded, 0, length > 0 ? length : decoded.length);
	}

	public static String encrypt(String secureKey, String data) throws Exception {
		byte[] key = deriveKey(secureKey);
		byte[] encData = encrypt(key, data.getBytes());
		
		return BaseEncoding.base64().encode(encData);
	}

	public static byte[] encryptBySecureKey(byte[] secureKeyBytes, File file) throws Exception {
		return encryptBySecureKey(secureKeyBytes, Files.toByteArray(file));
	}

	public static byte[] encryptTransmission(String key, String data) throws Exception {
		byte[] encoded;
		// Zero-pad the data to a multiple of 8 bytes.
		byte[] srcBuf = data.getBytes();
		if (srcBuf.length % 8 == 0) {
			encoded = srcBuf;
		} else {
			// Rounds up to the next multiple of 8: 13 bytes become 13 + 8 - 5 = 16, with the extra
			// bytes left zero. A 16-byte or empty input is used unpadded.
			encoded = new byte[srcBuf.length + 8 - (srcBuf.length % 8)];
			System.arraycopy(srcBuf, 0, encoded, 0, srcBuf.length);
		}

		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), AppLib.getRestTxCipherAlgorithm());
		Cipher cipher = Cipher.getInstance(AppLib.getRestTxCipherTransformation());
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		encoded = cipher.doFinal(encoded);

		return encoded;
	}


	public static byte[] decryptByPrivateKey(byte[] privateKeyBytes, byte[] encData) throws Exception {
		// Delegates to the same symmetric decrypt as decryptBySecureKey, using the given bytes as
		// the key.
		return decrypt(privateKeyBytes, encData);
	}

	public static byte[] decryptBySecureKey(byte[] secureKeyBytes, byte[] encData) throws Exception {
		return decrypt(secureKeyBytes, encData);
	}


	public static byte[] encryptBySecureKey(byte[] secureKeyBytes, byte[] inputBytes) throws Exception {
		return encrypt(secureKeyBytes, inputBytes);
	}
	
	public static String generateRandomKey() {
		byte[] randomBytes = new byte[16];
		new SecureRandom().nextBytes(randomBytes);
		// The Base64 text wraps the bytes of the hex string, not the 16 random bytes themselves.
		return BaseEncoding.base64().encode(StringUtils.bytesToHex(randomBytes).getBytes());
	}


	public static byte[] decrypt(byte[] keyBytes, byte[] encData) throws Exception {
		// All-zero IV of 16 bytes.
		IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
		SecretKeySpec key = new SecretKeySpec(keyBytes, AppLib.getRestCipherAlgorithm());
		Cipher cipher = Cipher.getInstance(AppLib.getRestCipherTransformation());

		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		return cipher.doFinal(encData);
	}

	public static byte[] encrypt(byte[] keyBytes, byte[] inputBytes) throws Exception {
		// All-zero IV of 16 bytes.
		IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
		SecretKeySpec key = new SecretKeySpec(keyBytes, AppLib.getRestCipherAlgorithm());
		Cipher cipher = Cipher.getInstance(AppLib.getRestCipherTransformation());

		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		return cipher.doFinal(inputBytes);
	}
}
