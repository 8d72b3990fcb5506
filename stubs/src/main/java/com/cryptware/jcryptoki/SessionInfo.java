/* Stand-in for Cryptware JCryptoki's SessionInfo: a session's slot and state (CK_SESSION_INFO). */
package com.cryptware.jcryptoki;

public class SessionInfo {
	private long slotID, state;

	SessionInfo(long slotID, long state) {
		this.slotID = slotID;
		this.state = state;
	}

	public long getSlotID() {
		return slotID;
	}

	public long getState() {
		return state;
	}
}
