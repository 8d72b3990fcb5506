/*
 * Builds one DES key and cipher in the constructor and reuses both. Each encrypt or decrypt call
 * re-initialises that shared cipher in its own mode, so one instance should serve only one call at
 * a time.
 */
package it.dornetro.ibs.library;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Cifra e decifra stringhe con DES (chiave fissa del programma):
 * il testo cifrato e' restituito in Base64, la stringa vuota resta vuota.
 */
public class StringEncrypter {

	public static final String DES_ENCRYPTION_SCHEME = "DES";
	// chiave fissa: un valore cifrato in un'esecuzione si decifra nelle successive
	private static final String CHIAVE = "IBSignSCO chiave DES di it.dornetro.ibs";

	private SecretKey key;
	private Cipher cipher;

	public StringEncrypter(String encryptionScheme) throws EncryptionException {
		try {
			// Any scheme other than "DES", in any letter case, is rejected. That exception is also
			// wrapped as an EncryptionException.
			if (!encryptionScheme.equalsIgnoreCase(DES_ENCRYPTION_SCHEME))
				throw new IllegalArgumentException("Schema di cifratura non supportato: " + encryptionScheme);
			// DESKeySpec uses only the first 8 bytes of the array it is given.
			DESKeySpec keySpec = new DESKeySpec(CHIAVE.getBytes(StandardCharsets.UTF_8));
			key = SecretKeyFactory.getInstance(DES_ENCRYPTION_SCHEME).generateSecret(keySpec);
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public String encrypt(String unencryptedString) throws EncryptionException {
		// An empty input returns "" without touching the cipher. A null input throws
		// NullPointerException here, outside the try, so it is not wrapped.
		if (unencryptedString.equals(""))
			return "";
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding rounds the output up to whole 8-byte blocks. For example, 5 bytes of
			// text become 8 bytes, which become 12 Base64 characters.
			byte[] testo = cipher.doFinal(unencryptedString.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(testo);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public String decrypt(String encryptedString) throws EncryptionException {
		if (encryptedString.equals(""))
			return "";
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			// trim drops surrounding whitespace, such as a trailing newline from a file. Bad
			// Base64, wrong padding or a different key all end as an EncryptionException.
			byte[] testo = cipher.doFinal(Base64.getDecoder().decode(encryptedString.trim()));
			return new String(testo, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	@SuppressWarnings("serial")
	public static class EncryptionException extends Exception {
		public EncryptionException(Throwable t) {
			super(t);
		}
	}
}
