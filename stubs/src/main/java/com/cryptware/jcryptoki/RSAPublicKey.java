/* Stand-in for Cryptware JCryptoki's RSAPublicKey: an RSA public key on the token. */
package com.cryptware.jcryptoki;

public class RSAPublicKey extends Key {
	RSAPublicKey(Session session, long handle) {
		super(session, handle);
	}
}
