/* Stand-in for Cryptware JCryptoki's X509Certificate: a certificate object on the token. */
package com.cryptware.jcryptoki;

public class X509Certificate extends CryptokiObject {
	X509Certificate(Session session, long handle) {
		super(session, handle);
	}

	/**
	 * CKA_VALUE: the DER certificate
	 */
	public byte[] getValue() {
		return attributo(0x11);
	}

	/**
	 * CKA_SUBJECT: the DER subject name
	 */
	public byte[] getSubject() {
		return attributo(0x101);
	}
}
