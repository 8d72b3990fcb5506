/* Stand-in for Cryptware JCryptoki's SlotList: the slots with a token (C_GetSlotList). */
package com.cryptware.jcryptoki;

import java.util.ArrayList;

public class SlotList {
	private ArrayList<Slot> slots = new ArrayList<Slot>();

	void add(Slot s) {
		slots.add(s);
	}

	public int size() {
		return slots.size();
	}

	public Slot get(int i) {
		return slots.get(i);
	}
}
