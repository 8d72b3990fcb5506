/* Stand-in for Cryptware JDigitSign's DigitalSignatureException: a failed signing or reading step. */
package com.cryptware.jdigitsign;

public class DigitalSignatureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DigitalSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
