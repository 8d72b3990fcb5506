/* Part of the stand-in for Cryptware JCryptoki: the PKCS#11 structures it reads, laid out by JNA as C does. */
package com.cryptware.jcryptoki;

import java.nio.charset.StandardCharsets;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

class CK {
	@FieldOrder({ "cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion" })
	public static class INFO extends Structure {
		public byte[] cryptokiVersion = new byte[2], manufacturerID = new byte[32];
		public NativeLong flags;
		public byte[] libraryDescription = new byte[32], libraryVersion = new byte[2];
	}

	@FieldOrder({ "slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion" })
	public static class SLOT_INFO extends Structure {
		public byte[] slotDescription = new byte[64], manufacturerID = new byte[32];
		public NativeLong flags;
		public byte[] hardwareVersion = new byte[2], firmwareVersion = new byte[2];
	}

	@FieldOrder({ "label", "manufacturerID", "model", "serialNumber", "flags", "maxSessionCount", "sessionCount",
			"maxRwSessionCount", "rwSessionCount", "maxPinLen", "minPinLen", "totalPublicMemory", "freePublicMemory",
			"totalPrivateMemory", "freePrivateMemory", "hardwareVersion", "firmwareVersion", "utcTime" })
	public static class TOKEN_INFO extends Structure {
		public byte[] label = new byte[32], manufacturerID = new byte[32], model = new byte[16], serialNumber = new byte[16];
		public NativeLong flags, maxSessionCount, sessionCount, maxRwSessionCount, rwSessionCount, maxPinLen, minPinLen,
				totalPublicMemory, freePublicMemory, totalPrivateMemory, freePrivateMemory;
		public byte[] hardwareVersion = new byte[2], firmwareVersion = new byte[2], utcTime = new byte[16];
	}

	@FieldOrder({ "slotID", "state", "flags", "deviceError" })
	public static class SESSION_INFO extends Structure {
		public NativeLong slotID, state, flags, deviceError;
	}

	// blank-padded text fields
	static String testo(byte[] b) {
		return new String(b, StandardCharsets.UTF_8).trim();
	}

	static String versione(byte[] v) {
		return (v[0] & 0xff) + "." + (v[1] & 0xff);
	}
}
