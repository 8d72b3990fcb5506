/*
 * Supplies a stored password to callback-based authentication: the constructor saves the string,
 * and handle fills every PasswordCallback with it.
 */
package it.dornetro.IBSignSCO.firma.classes;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

public class Password implements CallbackHandler {

	/**
	 * Static, so all instances share whichever value the most recent constructor call set.
	 */
	private static String key = "";

	public Password(String pws, boolean flag) {
		key = pws;
	}

	@Override
	public void handle(Callback[] callbacks) {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof PasswordCallback) {
				PasswordCallback pass = (PasswordCallback) callbacks[i];
				pass.setPassword(key.toCharArray());
			} else System.out.println(("+") + callbacks[i].getClass().getName());
		}
	}
}
