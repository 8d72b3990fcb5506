/* Stand-in for Cryptware JSCAPI's SmartCard: a card connected in a reader (javax.smartcardio Card). */
package com.cryptware.jscapi;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

public class SmartCard {
	private Card card;

	SmartCard(Card card) {
		this.card = card;
	}

	public byte[] getATR() {
		return card.getATR().getBytes();
	}

	public void disconnect(boolean reset) {
		try {
			card.disconnect(reset);
		} catch (CardException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
