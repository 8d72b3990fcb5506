/* Stand-in for Cryptware JCryptoki's CryptokiObject: an object on the token, read with C_GetAttributeValue. */
package com.cryptware.jcryptoki;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

public class CryptokiObject {
	Session session;
	NativeLong handle;

	CryptokiObject(Session session, long handle) {
		this.session = session;
		this.handle = new NativeLong(handle);
	}

	// the class that fits the object's CKA_CLASS (and CKA_KEY_TYPE)
	static CryptokiObject crea(Session s, long h) {
		CryptokiObject o = new CryptokiObject(s, h);
		long cls = o.numero(0), rsa = cls == 2 || cls == 3 ? o.numero(256) : -1;
		if (cls == 1)
			return new X509Certificate(s, h);
		if (cls == 2)
			return rsa == 0 ? new RSAPublicKey(s, h) : new Key(s, h);
		if (cls == 3)
			return rsa == 0 ? new RSAPrivateKey(s, h) : new PrivateKey(s, h);
		return o;
	}

	public String getLabel() {
		byte[] b = attributo(3);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public byte[] getID() {
		return attributo(0x102);
	}

	// value of an attribute, null when the token does not give it
	byte[] attributo(long type) {
		Memory t = CryptokiAttribute.template(Collections.singletonList(new CryptokiAttribute((int) type, null)));
		if (session.cryptoki.call("C_GetAttributeValue", session.handle, handle, t, new NativeLong(1)) != 0)
			return null;
		int len = (int) t.getNativeLong(t.size() - NativeLong.SIZE).longValue();
		if (len <= 0)
			return new byte[0];
		Memory v = new Memory(len);
		t.setPointer(NativeLong.SIZE, v);
		if (session.cryptoki.call("C_GetAttributeValue", session.handle, handle, t, new NativeLong(1)) != 0)
			return null;
		return v.getByteArray(0, len);
	}

	private long numero(long type) {
		byte[] b = attributo(type);
		if (b == null || b.length != NativeLong.SIZE)
			return -1;
		Memory m = new Memory(b.length);
		m.write(0, b, 0, b.length);
		return m.getNativeLong(0).longValue();
	}
}
