/* Stand-in for com.cryptware.jcryptoki.Cryptoki (Cryptware JCryptoki, commercial, not served):
 * loads a PKCS#11 module and calls it through its C_GetFunctionList table with JNA. */
package com.cryptware.jcryptoki;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public class Cryptoki {
	public static String licensee;
	public static String productKey;

	// CK_FUNCTION_LIST (PKCS#11 v2.x) in order, up to the last function used
	private static final List<String> FUNZIONI = Arrays.asList(("C_Initialize C_Finalize C_GetInfo C_GetFunctionList "
			+ "C_GetSlotList C_GetSlotInfo C_GetTokenInfo C_GetMechanismList C_GetMechanismInfo C_InitToken C_InitPIN "
			+ "C_SetPIN C_OpenSession C_CloseSession C_CloseAllSessions C_GetSessionInfo C_GetOperationState "
			+ "C_SetOperationState C_Login C_Logout C_CreateObject C_CopyObject C_DestroyObject C_GetObjectSize "
			+ "C_GetAttributeValue C_SetAttributeValue C_FindObjectsInit C_FindObjects C_FindObjectsFinal "
			+ "C_EncryptInit C_Encrypt C_EncryptUpdate C_EncryptFinal C_DecryptInit C_Decrypt C_DecryptUpdate "
			+ "C_DecryptFinal C_DigestInit C_Digest C_DigestUpdate C_DigestKey C_DigestFinal C_SignInit C_Sign "
			+ "C_SignUpdate C_SignFinal C_SignRecoverInit C_SignRecover C_VerifyInit C_Verify C_VerifyUpdate "
			+ "C_VerifyFinal C_VerifyRecoverInit C_VerifyRecover C_DigestEncryptUpdate C_DecryptDigestUpdate "
			+ "C_SignEncryptUpdate C_DecryptVerifyUpdate C_GenerateKey C_GenerateKeyPair C_WrapKey C_UnwrapKey "
			+ "C_DeriveKey C_SeedRandom C_GenerateRandom C_GetFunctionStatus C_CancelFunction C_WaitForSlotEvent").split(" "));

	private Pointer funzioni;
	private boolean inizializzato;

	/**
	 * Loads the module: an absolute path, or a name with or without extension looked for in /usr/lib and java.library.path
	 */
	public void attach(String name) {
		String path = null;
		List<String> dirs = new ArrayList<String>();
		if (new File(name).isAbsolute())
			dirs.add("");
		else {
			dirs.add("/usr/lib/");
			for (String d : System.getProperty("java.library.path", "").split(File.pathSeparator))
				dirs.add(d + "/");
		}
		for (String d : dirs)
			for (String n : new String[] { name, name + ".dll", System.mapLibraryName(name), name + ".so" })
				if (path == null && new File(d + n).isFile())
					path = d + n;
		if (path == null)
			throw new UnsatisfiedLinkError("Libreria PKCS#11 non trovata: " + name);
		PointerByReference lista = new PointerByReference();
		NativeLong rv = (NativeLong) NativeLibrary.getInstance(path).getFunction("C_GetFunctionList").invoke(NativeLong.class, new Object[] { lista });
		if (rv.intValue() != 0)
			throw new CryptokiException(rv.intValue());
		funzioni = lista.getValue();
	}

	/**
	 * C_Initialize; osLocking: the module may use the system's locks (CKF_OS_LOCKING_OK)
	 */
	public int initialize(boolean osLocking) {
		Memory args = new Memory(6L * Native.POINTER_SIZE);
		args.clear();
		if (osLocking)
			args.setNativeLong(4L * Native.POINTER_SIZE, new NativeLong(2));
		int rv = call("C_Initialize", args);
		inizializzato = rv == 0;
		// CKR_CRYPTOKI_ALREADY_INITIALIZED: the module is in use in this process already (the JDK's SunPKCS11
		// provider that signs shares it and never finalizes it), so it stays initialised here too
		return rv == 0x191 ? 0 : rv;
	}

	public SlotList getActiveSlots() {
		NativeLongByReference n = new NativeLongByReference();
		check("C_GetSlotList", (byte) 1, null, n);
		SlotList slots = new SlotList();
		if (n.getValue().intValue() == 0)
			return slots;
		Memory ids = new Memory((long) n.getValue().intValue() * NativeLong.SIZE);
		check("C_GetSlotList", (byte) 1, ids, n);
		for (int i = 0; i < n.getValue().intValue(); i++)
			slots.add(new Slot(this, ids.getNativeLong((long) i * NativeLong.SIZE).longValue()));
		return slots;
	}

	public CryptokiInfo getInfo() {
		CK.INFO info = new CK.INFO();
		check("C_GetInfo", info);
		return new CryptokiInfo(info);
	}

	public Slot waitForSlotEvent(int flags) {
		NativeLongByReference slot = new NativeLongByReference();
		check("C_WaitForSlotEvent", new NativeLong(flags), slot, null);
		return new Slot(this, slot.getValue().longValue());
	}

	/**
	 * C_Finalize, only if this object initialised the module
	 */
	public void finalize(Object reserved) {
		if (inizializzato)
			call("C_Finalize", (Object) null);
		inizializzato = false;
	}

	public void detach() {
		funzioni = null;
	}

	int call(String nome, Object... args) {
		if (funzioni == null)
			throw new CryptokiException(0x190); // CKR_CRYPTOKI_NOT_INITIALIZED
		Pointer f = funzioni.getPointer((long) Native.POINTER_SIZE * (1 + FUNZIONI.indexOf(nome)));
		return ((NativeLong) Function.getFunction(f).invoke(NativeLong.class, args)).intValue();
	}

	void check(String nome, Object... args) {
		int rv = call(nome, args);
		if (rv != 0)
			throw new CryptokiException(rv);
	}
}
