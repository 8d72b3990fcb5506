/* Stand-in for Cryptware JCryptoki's Key: a key object on the token. */
package com.cryptware.jcryptoki;

public class Key extends CryptokiObject {
	Key(Session session, long handle) {
		super(session, handle);
	}
}
