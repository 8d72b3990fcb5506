/* Stand-in for Cryptware JSCAPI's SmartCardManager: the PC/SC readers, through javax.smartcardio. */
package com.cryptware.jscapi;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class SmartCardManager {
	private static String licensee, productKey;

	public static void setLicense(String licensee, String productKey) {
		SmartCardManager.licensee = licensee;
		SmartCardManager.productKey = productKey;
	}

	/**
	 * The readers connected (none when PC/SC has none)
	 */
	public List<Reader> getActiveReaders() {
		List<Reader> readers = new ArrayList<Reader>();
		try {
			for (CardTerminal t : TerminalFactory.getDefault().terminals().list())
				readers.add(new Reader(t));
		} catch (CardException e) {
			// no reader
		}
		return readers;
	}
}
