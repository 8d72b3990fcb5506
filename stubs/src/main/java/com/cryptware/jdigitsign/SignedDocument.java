/* Stand-in for Cryptware JDigitSign's SignedDocument: a PKCS#7 / CAdES signed file (.p7m), read and
 * written with BouncyCastle CMS. */
package com.cryptware.jdigitsign;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class SignedDocument {
	CMSSignedData cms;

	SignedDocument(CMSSignedData cms) {
		this.cms = cms;
	}

	public static SignedDocument fromInputStream(InputStream in) {
		try {
			return new SignedDocument(new CMSSignedData(in.readAllBytes()));
		} catch (IOException | CMSException e) {
			throw new DigitalSignatureException("Documento firmato non leggibile: " + e.getMessage(), e);
		}
	}

	/**
	 * The document DER-encoded
	 */
	public byte[] toByteArray() {
		try {
			return cms.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new DigitalSignatureException(e.getMessage(), e);
		}
	}

	/**
	 * The signed content, null when it is not enclosed
	 */
	public byte[] getPlainText() {
		return cms.getSignedContent() == null ? null : (byte[]) cms.getSignedContent().getContent();
	}

	public int getSignersCount() {
		return cms.getSignerInfos().size();
	}

	public SignerInfo getSignerInfo(int i) {
		return new SignerInfo(cms, (SignerInformation) cms.getSignerInfos().getSigners().toArray()[i], null);
	}

	/**
	 * The bits (SignerInfo.verify) that hold for every signer
	 */
	public int verify() {
		int v = getSignersCount() == 0 ? 0 : -1;
		for (int i = 0; i < getSignersCount(); i++)
			v &= getSignerInfo(i).verify();
		return v;
	}
}
