/* Stand-in for the object finder of Cryptware JCryptoki's Session.getObjects(): C_FindObjects. */
package com.cryptware.jcryptoki;

import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

public class CryptokiObjects {
	private Session session;

	CryptokiObjects(Session session) {
		this.session = session;
	}

	/**
	 * The objects (at most max) whose attributes match the template
	 */
	public List<CryptokiObject> find(List<CryptokiAttribute> template, int max) {
		Memory handles = new Memory((long) Math.max(max, 1) * NativeLong.SIZE);
		NativeLongByReference n = new NativeLongByReference();
		session.cryptoki.check("C_FindObjectsInit", session.handle, CryptokiAttribute.template(template), new NativeLong(template.size()));
		try {
			session.cryptoki.check("C_FindObjects", session.handle, handles, new NativeLong(max), n);
		} finally {
			session.cryptoki.call("C_FindObjectsFinal", session.handle);
		}
		List<CryptokiObject> list = new ArrayList<CryptokiObject>();
		for (int i = 0; i < n.getValue().intValue(); i++)
			list.add(CryptokiObject.crea(session, handles.getNativeLong((long) i * NativeLong.SIZE).longValue()));
		return list;
	}
}
