/* Stand-in for Cryptware JCryptoki's RSAPrivateKey: an RSA private key on the token. */
package com.cryptware.jcryptoki;

public class RSAPrivateKey extends PrivateKey {
	RSAPrivateKey(Session session, long handle) {
		super(session, handle);
	}
}
