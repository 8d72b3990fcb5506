/* Stand-in for Cryptware JCryptoki's Mechanism: a CK_MECHANISM (type, and a byte[] parameter or null). */
package com.cryptware.jcryptoki;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

public class Mechanism {
	private int type;
	private Memory parametro;

	public Mechanism(int type, Object parameter) {
		this.type = type;
		byte[] b = (byte[]) parameter;
		if (b != null && b.length > 0) {
			parametro = new Memory(b.length);
			parametro.write(0, b, 0, b.length);
		}
	}

	Memory nativo() {
		Memory m = new Memory(2 * NativeLong.SIZE + Native.POINTER_SIZE);
		m.setNativeLong(0, new NativeLong(type));
		m.setPointer(NativeLong.SIZE, parametro);
		m.setNativeLong(NativeLong.SIZE + Native.POINTER_SIZE, new NativeLong(parametro == null ? 0 : parametro.size()));
		return m;
	}
}
