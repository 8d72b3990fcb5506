/* Stand-in for Cryptware JSCAPI's Reader: a PC/SC reader (javax.smartcardio CardTerminal). */
package com.cryptware.jscapi;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class Reader {
	private CardTerminal terminal;

	Reader(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public String getName() {
		return terminal.getName();
	}

	public boolean isSmartCardPresent() {
		try {
			return terminal.isCardPresent();
		} catch (CardException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public SmartCard connect() {
		try {
			return new SmartCard(terminal.connect("*"));
		} catch (CardException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
