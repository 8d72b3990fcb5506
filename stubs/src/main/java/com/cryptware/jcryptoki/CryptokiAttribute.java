/* Stand-in for Cryptware JCryptoki's CryptokiAttribute: a CK_ATTRIBUTE of a template. Values: Boolean
 * (CK_BBOOL), Integer or Long (CK_ULONG; big-integer for CKA_PUBLIC_EXPONENT), String (UTF-8), byte[]. */
package com.cryptware.jcryptoki;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

public class CryptokiAttribute {
	private int type;
	private Memory valore;
	private int len;

	public CryptokiAttribute(int type, Object value) {
		this.type = type;
		byte[] b = null;
		if (value instanceof Boolean)
			b = new byte[] { (byte) ((Boolean) value ? 1 : 0) };
		else if (value instanceof Number && type == 290) // CKA_PUBLIC_EXPONENT
			b = BigInteger.valueOf(((Number) value).longValue()).toByteArray();
		else if (value instanceof Number) {
			valore = new Memory(NativeLong.SIZE);
			valore.setNativeLong(0, new NativeLong(((Number) value).longValue()));
			len = NativeLong.SIZE;
		} else if (value instanceof String)
			b = ((String) value).getBytes(StandardCharsets.UTF_8);
		else if (value != null)
			b = (byte[]) value;
		if (b != null && b.length > 0) {
			valore = new Memory(b.length);
			valore.write(0, b, 0, b.length);
			len = b.length;
		}
	}

	// CK_ATTRIBUTE array of a template (the values stay with the attributes)
	static Memory template(List<CryptokiAttribute> attrs) {
		int size = 2 * NativeLong.SIZE + Native.POINTER_SIZE;
		Memory m = new Memory((long) Math.max(attrs.size(), 1) * size);
		m.clear();
		for (int i = 0; i < attrs.size(); i++) {
			m.setNativeLong((long) i * size, new NativeLong(attrs.get(i).type));
			m.setPointer((long) i * size + NativeLong.SIZE, attrs.get(i).valore);
			m.setNativeLong((long) i * size + NativeLong.SIZE + Native.POINTER_SIZE, new NativeLong(attrs.get(i).len));
		}
		return m;
	}
}
