/* Stand-in for Cryptware JCryptoki's Session: a PKCS#11 session. Methods returning int give the CKR_* value. */
package com.cryptware.jcryptoki;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

public class Session {
	Cryptoki cryptoki;
	NativeLong handle;

	Session(Cryptoki cryptoki, long handle) {
		this.cryptoki = cryptoki;
		this.handle = new NativeLong(handle);
	}

	/**
	 * userType: 1 user (CKU_USER), 0 security officer (CKU_SO)
	 */
	public int login(int userType, String pin) {
		byte[] p = pin.getBytes(StandardCharsets.UTF_8);
		return cryptoki.call("C_Login", handle, new NativeLong(userType), p, new NativeLong(p.length));
	}

	public int setPIN(String oldPin, String newPin) {
		byte[] o = oldPin.getBytes(StandardCharsets.UTF_8), n = newPin.getBytes(StandardCharsets.UTF_8);
		return cryptoki.call("C_SetPIN", handle, o, new NativeLong(o.length), n, new NativeLong(n.length));
	}

	public int initPIN(String pin) {
		byte[] p = pin.getBytes(StandardCharsets.UTF_8);
		return cryptoki.call("C_InitPIN", handle, p, new NativeLong(p.length));
	}

	public int logout() {
		return cryptoki.call("C_Logout", handle);
	}

	public boolean isLoggedIn() {
		long state = info().state.longValue();
		return state == 1 || state == 3 || state == 4; // CKS_RO_USER_FUNCTIONS, CKS_RW_USER_FUNCTIONS, CKS_RW_SO_FUNCTIONS
	}

	public void close() {
		cryptoki.check("C_CloseSession", handle);
	}

	public SessionInfo getInfo() {
		CK.SESSION_INFO info = info();
		return new SessionInfo(info.slotID.longValue(), info.state.longValue());
	}

	public CryptokiObjects getObjects() {
		return new CryptokiObjects(this);
	}

	/**
	 * Returns { public key, private key }
	 */
	public Key[] generateKeyPair(Mechanism mechanism, List<CryptokiAttribute> publicTemplate, List<CryptokiAttribute> privateTemplate) {
		NativeLongByReference pub = new NativeLongByReference(), pri = new NativeLongByReference();
		cryptoki.check("C_GenerateKeyPair", handle, mechanism.nativo(), CryptokiAttribute.template(publicTemplate),
				new NativeLong(publicTemplate.size()), CryptokiAttribute.template(privateTemplate),
				new NativeLong(privateTemplate.size()), pub, pri);
		return new Key[] { (Key) CryptokiObject.crea(this, pub.getValue().longValue()),
				(Key) CryptokiObject.crea(this, pri.getValue().longValue()) };
	}

	public int signInit(Mechanism mechanism, Key key) {
		return cryptoki.call("C_SignInit", handle, mechanism.nativo(), key.handle);
	}

	public byte[] sign(byte[] data) {
		NativeLongByReference len = new NativeLongByReference();
		cryptoki.check("C_Sign", handle, data, new NativeLong(data.length), null, len);
		Memory firma = new Memory(len.getValue().longValue());
		cryptoki.check("C_Sign", handle, data, new NativeLong(data.length), firma, len);
		return firma.getByteArray(0, len.getValue().intValue());
	}

	public int verifyInit(Mechanism mechanism, Key key) {
		return cryptoki.call("C_VerifyInit", handle, mechanism.nativo(), key.handle);
	}

	public int verify(byte[] data, byte[] signature) {
		return cryptoki.call("C_Verify", handle, data, new NativeLong(data.length), signature, new NativeLong(signature.length));
	}

	private CK.SESSION_INFO info() {
		CK.SESSION_INFO info = new CK.SESSION_INFO();
		cryptoki.check("C_GetSessionInfo", handle, info);
		return info;
	}
}
