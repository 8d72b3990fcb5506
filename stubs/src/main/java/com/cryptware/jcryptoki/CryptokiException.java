/* Stand-in for Cryptware JCryptoki's CryptokiException: a PKCS#11 return value (CKR_*) other than CKR_OK. */
package com.cryptware.jcryptoki;

public class CryptokiException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CryptokiException(int rv) {
		super("Errore PKCS#11 0x" + Integer.toHexString(rv));
	}
}
