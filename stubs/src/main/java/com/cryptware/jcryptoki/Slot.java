/* Stand-in for Cryptware JCryptoki's Slot: a PKCS#11 slot (reader). */
package com.cryptware.jcryptoki;

import com.sun.jna.NativeLong;

public class Slot {
	private Cryptoki cryptoki;
	private long id;

	Slot(Cryptoki cryptoki, long id) {
		this.cryptoki = cryptoki;
		this.id = id;
	}

	public boolean isTokenPresent() {
		return (info().flags.longValue() & 1) != 0; // CKF_TOKEN_PRESENT
	}

	public SlotInfo getInfo() {
		return new SlotInfo(info());
	}

	public Token getToken() {
		return new Token(cryptoki, id);
	}

	private CK.SLOT_INFO info() {
		CK.SLOT_INFO info = new CK.SLOT_INFO();
		cryptoki.check("C_GetSlotInfo", new NativeLong(id), info);
		return info;
	}
}
