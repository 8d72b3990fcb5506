/* Stand-in for Cryptware JDigitSign's QualifiedCertificateSelector: the certificate for qualified
 * signatures (keyUsage nonRepudiation). */
package com.cryptware.jdigitsign;

public class QualifiedCertificateSelector extends SimpleCertificateSelector {
	public QualifiedCertificateSelector() {
		super(true);
	}
}
