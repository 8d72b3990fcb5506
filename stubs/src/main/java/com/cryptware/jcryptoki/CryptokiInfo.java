/* Stand-in for Cryptware JCryptoki's CryptokiInfo: the module's CK_INFO. */
package com.cryptware.jcryptoki;

public class CryptokiInfo {
	private CK.INFO info;

	CryptokiInfo(CK.INFO info) {
		this.info = info;
	}

	public String getLibDescription() {
		return CK.testo(info.libraryDescription);
	}

	public String getLibVersion() {
		return CK.versione(info.libraryVersion);
	}

	public String getVersion() {
		return CK.versione(info.cryptokiVersion);
	}

	public String getManufacturerID() {
		return CK.testo(info.manufacturerID);
	}
}
