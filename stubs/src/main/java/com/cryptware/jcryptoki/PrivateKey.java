/* Stand-in for Cryptware JCryptoki's PrivateKey: a private key on the token. */
package com.cryptware.jcryptoki;

public class PrivateKey extends Key {
	PrivateKey(Session session, long handle) {
		super(session, handle);
	}
}
