/* Stand-in for Cryptware JDigitSign's SignerInfo: one signature (or countersignature) of a signed
 * document, checked with BouncyCastle CMS. */
package com.cryptware.jdigitsign;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignerInfo {
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	CMSSignedData cms;
	SignerInformation inf;
	SignerInfo parent;

	SignerInfo(CMSSignedData cms, SignerInformation inf, SignerInfo parent) {
		this.cms = cms;
		this.inf = inf;
		this.parent = parent;
	}

	/**
	 * The signer's certificate from the document (a BouncyCastle certificate), null if missing
	 */
	public X509Certificate getSignerCertificate() {
		X509CertificateHolder h = certificato();
		try {
			return h == null ? null : new JcaX509CertificateConverter().setProvider(BC).getCertificate(h);
		} catch (CertificateException e) {
			throw new DigitalSignatureException(e.getMessage(), e);
		}
	}

	/**
	 * The signing-time signed attribute, null if missing
	 */
	public Date getSigningTime() {
		Attribute a = inf.getSignedAttributes() == null ? null : inf.getSignedAttributes().get(CMSAttributes.signingTime);
		return a == null ? null : Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
	}

	/**
	 * Bit mask of what holds: 0x01 certificate valid at signing time, 0x02 content-type attribute, 0x08
	 * signature, 0x20 SHA-256 digest, 0x40 qualified certificate (QcCompliance), 0x400 message-digest
	 * attribute, 0x800 signing-certificate attribute of this certificate, 0x1000 certificate signed with
	 * SHA-256. Not checked here (no trust list, no CRL): 0x04, 0x10, 0x80, 0x100, 0x200.
	 */
	public int verify() {
		X509CertificateHolder h = certificato();
		if (h == null)
			return 0;
		int v = 0;
		AttributeTable signed = inf.getSignedAttributes();
		Date data = getSigningTime();
		if (h.isValidOn(data != null ? data : new Date()))
			v |= 0x01;
		if (signed != null && signed.get(CMSAttributes.contentType) != null)
			v |= 0x02;
		try {
			if (inf.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(h)))
				v |= 0x08;
			if (signed != null && signed.get(CMSAttributes.messageDigest) != null)
				v |= 0x400;
		} catch (Exception e) {
			// digest of the content differs, or the signature cannot be read: neither bit
		}
		if (NISTObjectIdentifiers.id_sha256.getId().equals(inf.getDigestAlgOID()))
			v |= 0x20;
		if (qualificato(h))
			v |= 0x40;
		if (signed != null && certificatoFirmato(signed, h))
			v |= 0x800;
		if (PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(h.getSignatureAlgorithm().getAlgorithm()))
			v |= 0x1000;
		return v;
	}

	public int getCounterSignaturesCount() {
		return inf.getCounterSignatures().size();
	}

	public SignerInfo getCounterSignature(int i) {
		return new SignerInfo(cms, new ArrayList<SignerInformation>(inf.getCounterSignatures().getSigners()).get(i), this);
	}

	private X509CertificateHolder certificato() {
		Collection<X509CertificateHolder> c = cms.getCertificates().getMatches(inf.getSID());
		return c.isEmpty() ? null : c.iterator().next();
	}

	private static boolean qualificato(X509CertificateHolder h) {
		Extension e = h.getExtension(Extension.qCStatements);
		if (e != null)
			for (ASN1Encodable s : ASN1Sequence.getInstance(e.getParsedValue()))
				if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(QCStatement.getInstance(s).getStatementId()))
					return true;
		return false;
	}

	// signing-certificate-v2 (or v1) attribute names this certificate
	private static boolean certificatoFirmato(AttributeTable signed, X509CertificateHolder h) {
		try {
			Attribute a = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (a != null) {
				ESSCertIDv2 id = SigningCertificateV2.getInstance(a.getAttrValues().getObjectAt(0)).getCerts()[0];
				return Arrays.equals(id.getCertHash(), MessageDigest.getInstance(id.getHashAlgorithm().getAlgorithm().getId(), BC).digest(h.getEncoded()));
			}
			a = signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
			if (a != null) {
				ESSCertID id = SigningCertificate.getInstance(a.getAttrValues().getObjectAt(0)).getCerts()[0];
				return Arrays.equals(id.getCertHash(), MessageDigest.getInstance("SHA-1", BC).digest(h.getEncoded()));
			}
		} catch (Exception e) {
			// unreadable attribute
		}
		return false;
	}
}
