/*
 * Hashes a file with MD5 by streaming it in 8 KB blocks, then turns the 16-byte digest into 32
 * lowercase hex characters.
 */
package it.dornetro.ibs.library;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calcola l'MD5 di un file (esadecimale minuscolo)
 */
public class MD5Checksum {

	public static String getMD5Checksum(String filename) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(filename)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				md.update(buffer, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
