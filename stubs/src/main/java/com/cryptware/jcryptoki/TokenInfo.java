/* Stand-in for Cryptware JCryptoki's TokenInfo: a token's CK_TOKEN_INFO. */
package com.cryptware.jcryptoki;

public class TokenInfo {
	private CK.TOKEN_INFO info;

	TokenInfo(CK.TOKEN_INFO info) {
		this.info = info;
	}

	public String getLabel() {
		return CK.testo(info.label);
	}

	public String getSerialNumber() {
		return CK.testo(info.serialNumber);
	}

	public int getMaxPINLen() {
		return info.maxPinLen.intValue();
	}

	public int getMinPINLen() {
		return info.minPinLen.intValue();
	}

	public String getManufacturerID() {
		return CK.testo(info.manufacturerID);
	}

	public String getModel() {
		return CK.testo(info.model);
	}

	public String getFirmwareVersion() {
		return CK.versione(info.firmwareVersion);
	}

	public String getHardwareVersion() {
		return CK.versione(info.hardwareVersion);
	}
}
