/* Stand-in for Cryptware JDigitSign's SimpleCertificateSelector: picks the token's signing key by its
 * certificate (with nonRepudiation: only a certificate for qualified signatures). */
package com.cryptware.jdigitsign;

import java.security.cert.X509Certificate;

public class SimpleCertificateSelector {
	private boolean nonRepudiation;

	public SimpleCertificateSelector(boolean nonRepudiation) {
		this.nonRepudiation = nonRepudiation;
	}

	boolean accetta(X509Certificate cert) {
		return !nonRepudiation || (cert.getKeyUsage() != null && cert.getKeyUsage()[1]);
	}
}
