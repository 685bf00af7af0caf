package com.trustednetworktech.common.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Security helpers: digests, salted password digests, text encryption under a text key and RSA decryption.
 */
public final class SecurityUtil {

	/** The shared source of random numbers. */
	public static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private static final String TEXT_PREFIX = "JA:";

	private static final int IV_LENGTH = 12;

	private SecurityUtil() {
	}

	/**
	 * @param data The bytes.
	 * @param algorithm The digest algorithm, such as {@code SHA-256}.
	 * @return The digest.
	 */
	public static byte[] hash(byte[] data, String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @param data The bytes.
	 * @param algorithm The digest algorithm, such as {@code SHA-256}.
	 * @return The digest in lower-case hex.
	 */
	public static String hashString(byte[] data, String algorithm) {
		return Hex.encodeHexString(hash(data, algorithm));
	}

	/**
	 * Checks a salted digest: Base64 of SHA-256(text bytes + salt) followed by the salt (the SSHA-256 form,
	 * as {@code stubs/install-setup.sh} stores it).
	 *
	 * @param clearText The text.
	 * @param digest The stored digest.
	 * @return Whether the text matches.
	 */
	public static boolean checkDigest(String clearText, String digest) {
		byte[] stored;
		try {
			stored = Base64.getDecoder().decode(digest);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		if (stored.length <= 32) {
			return false;
		}
		byte[] salt = Arrays.copyOfRange(stored, 32, stored.length);
		byte[] text = clearText.getBytes(StandardCharsets.UTF_8);
		byte[] salted = Arrays.copyOf(text, text.length + salt.length);
		System.arraycopy(salt, 0, salted, text.length, salt.length);
		return MessageDigest.isEqual(hash(salted, "SHA-256"), Arrays.copyOf(stored, 32));
	}

	/**
	 * Encrypts text with AES-GCM under a key derived (SHA-256) from a text key.
	 *
	 * @param clearText The text.
	 * @param textKey The text key.
	 * @return {@code JA:} followed by Base64 of the IV and the cipher text.
	 * @throws GeneralSecurityException On a cipher failure.
	 */
	public static String encryptText(String clearText, String textKey) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		SECURE_RANDOM.nextBytes(iv);
		byte[] crypt = textCipher(Cipher.ENCRYPT_MODE, textKey, iv).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + crypt.length);
		System.arraycopy(crypt, 0, out, IV_LENGTH, crypt.length);
		return TEXT_PREFIX + Base64.getEncoder().encodeToString(out);
	}

	/**
	 * Decrypts what {@link #encryptText(String, String)} made, without its prefix.
	 *
	 * @param cryptText Base64 of the IV and the cipher text.
	 * @param textKey The text key.
	 * @return The text.
	 * @throws GeneralSecurityException On a wrong key or damaged text.
	 */
	public static String decryptText(String cryptText, String textKey) throws GeneralSecurityException {
		byte[] in = Base64.getDecoder().decode(cryptText);
		Cipher cipher = textCipher(Cipher.DECRYPT_MODE, textKey, Arrays.copyOf(in, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher textCipher(int mode, String textKey, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(hash(textKey.getBytes(StandardCharsets.UTF_8), "SHA-256"), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * Decrypts RSA cipher text (as {@code openssl pkeyutl -encrypt} makes it).
	 *
	 * @param data The cipher text.
	 * @param key The private key.
	 * @param oaep OAEP padding when true, PKCS#1 v1.5 padding when false.
	 * @return The clear data.
	 * @throws GeneralSecurityException On a wrong key or damaged data.
	 */
	public static Decrypted decrypt(byte[] data, PrivateKey key, boolean oaep) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new Decrypted(cipher.doFinal(data));
	}

	/**
	 * The result of {@link SecurityUtil#decrypt(byte[], PrivateKey, boolean)}.
	 */
	public static final class Decrypted {

		private final byte[] data;

		private Decrypted(byte[] data) {
			this.data = data;
		}

		/**
		 * @return The clear data.
		 */
		public byte[] getData() {
			return data;
		}
	}
}
