package com.talvalin.knotes.notes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES encryption of text, keyed by a string (its SHA-256 digest is the AES key).
 * The cipher text is Base64 of a random IV followed by the encrypted UTF-8 text.
 */
public class Cryptography {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(digest, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static String encrypt(String key, String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] output = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, output, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(output, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/* Throws IllegalArgumentException when the text was not encrypted with this key */
	public static String decrypt(String key, String cipherText) {
		try {
			byte[] input = Base64.decode(cipherText, Base64.NO_WRAP);
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(input, 0, iv, 0, IV_LENGTH);
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
