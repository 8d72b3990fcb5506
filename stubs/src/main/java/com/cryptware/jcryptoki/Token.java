/* Stand-in for Cryptware JCryptoki's Token: the token in a slot. It calls the module its Cryptoki has
 * attached at the time of the call (callers keep tokens across detach and attach). */
package com.cryptware.jcryptoki;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

public class Token {
	private Cryptoki cryptoki;
	private long slot;

	Token(Cryptoki cryptoki, long slot) {
		this.cryptoki = cryptoki;
		this.slot = slot;
	}

	public TokenInfo getInfo() {
		CK.TOKEN_INFO info = new CK.TOKEN_INFO();
		cryptoki.check("C_GetTokenInfo", new NativeLong(slot), info);
		return new TokenInfo(info);
	}

	/**
	 * C_OpenSession; application and notify (Cryptware callbacks) are not passed to the module
	 */
	public Session openSession(int flags, Object application, Object notify) {
		NativeLongByReference h = new NativeLongByReference();
		cryptoki.check("C_OpenSession", new NativeLong(slot), new NativeLong(flags), null, null, h);
		return new Session(cryptoki, h.getValue().longValue());
	}
}
