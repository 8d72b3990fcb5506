/* Stand-in for Cryptware JCryptoki's SlotInfo: a slot's CK_SLOT_INFO. */
package com.cryptware.jcryptoki;

public class SlotInfo {
	private CK.SLOT_INFO info;

	SlotInfo(CK.SLOT_INFO info) {
		this.info = info;
	}

	public String getDescription() {
		return CK.testo(info.slotDescription);
	}

	public String getManufacturerID() {
		return CK.testo(info.manufacturerID);
	}

	public String getFirmwareVersion() {
		return CK.versione(info.firmwareVersion);
	}

	public String getHardwareVersion() {
		return CK.versione(info.hardwareVersion);
	}
}
