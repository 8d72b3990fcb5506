/* Stand-in for Cryptware JDigitSign's DigitalSignerCryptoki: signs and countersigns with the key of a
 * PKCS#11 token through the JDK's SunPKCS11 provider. The documents are CAdES-BES (CAdES-BASELINE-B)
 * made with BouncyCastle CMS: SHA-256 with RSA, content enclosed, signing time, signing-certificate-v2. */
package com.cryptware.jdigitsign;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

public class DigitalSignerCryptoki {
	private static String licensee, productKey;
	private String modulo;
	private Provider provider;
	private KeyStore ks;
	private X509CertificateHolder certificato;
	private boolean trovato;

	public static void setLicense(String licensee, String productKey) {
		DigitalSignerCryptoki.licensee = licensee;
		DigitalSignerCryptoki.productKey = productKey;
	}

	/**
	 * The installed PKCS#11 module of a known card vendor (in /usr/lib), null if none
	 */
	public static String getMatchingCryptokiPath() {
		for (String m : new String[] { "bit4xpki", "asepkcs", "incryptoki2", "siecap11" })
			for (String f : new String[] { "/usr/lib/" + m + ".dll", "/usr/lib/lib" + m + ".so" })
				if (new File(f).isFile())
					return f;
		return null;
	}

	/**
	 * modulePath: the PKCS#11 module; a bare name is taken from the system library folder /usr/lib
	 */
	public DigitalSignerCryptoki(String modulePath) {
		modulo = new File(modulePath).isAbsolute() ? modulePath : "/usr/lib/" + modulePath;
	}

	/**
	 * slot: index in the module's slot list
	 */
	public void openSession(int slot) {
		provider = Security.getProvider("SunPKCS11").configure("--name=IBSign\nlibrary=" + modulo + "\nslotListIndex=" + slot);
	}

	public void login(String pin) {
		try {
			ks = KeyStore.getInstance("PKCS11", provider);
			ks.load(null, pin.toCharArray());
		} catch (Exception e) {
			ks = null;
			throw new DigitalSignatureException("Login non riuscito: " + e.getMessage(), e);
		}
	}

	public void logout() {
		try {
			((AuthProvider) provider).logout();
		} catch (Exception e) {
			throw new DigitalSignatureException("Logout non riuscito: " + e.getMessage(), e);
		}
	}

	public void closeSession() {
		ks = null;
		provider = null;
	}

	public void finalize() {
		closeSession();
	}

	public SignedDocument sign(byte[] data, SimpleCertificateSelector selector) {
		try {
			return new SignedDocument(generatore(selector).generate(new CMSProcessableByteArray(data), true));
		} catch (DigitalSignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new DigitalSignatureException("Firma non riuscita: " + e.getMessage(), e);
		}
	}

	/**
	 * The three flags and the last argument are Cryptware's options; its callers pass (true, false, false,
	 * null), that is what is made here whatever they are: the content enclosed, no timestamp
	 */
	public SignedDocument sign(byte[] data, SimpleCertificateSelector selector, boolean b1, boolean b2, boolean b3, Object o) {
		return sign(data, selector);
	}

	/**
	 * Adds to the document a countersignature of si (a signer or countersigner of the same document,
	 * possibly read from another copy of it); flags and last argument as in sign
	 */
	public SignedDocument countersign(SignedDocument sd, SignerInfo si, SimpleCertificateSelector selector, boolean b1, boolean b2, Object o) {
		try {
			CMSSignedDataGenerator gen = generatore(selector);
			List<byte[]> percorso = new ArrayList<byte[]>();
			for (SignerInfo s = si; s != null; s = s.parent)
				percorso.add(0, s.inf.getSignature());
			trovato = false;
			CMSSignedData cms = CMSSignedData.replaceSigners(sd.cms, controfirma(sd.cms.getSignerInfos(), percorso, 0, gen));
			if (!trovato)
				throw new DigitalSignatureException("Firma da controfirmare non trovata nel documento", null);
			List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>(cms.getCertificates().getMatches(null));
			if (!certs.contains(certificato))
				certs.add(certificato);
			return new SignedDocument(CMSSignedData.replaceCertificatesAndCRLs(cms, new CollectionStore<X509CertificateHolder>(certs),
					cms.getAttributeCertificates(), cms.getCRLs()));
		} catch (DigitalSignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new DigitalSignatureException("Controfirma non riuscita: " + e.getMessage(), e);
		}
	}

	// the signers of store, the one at the end of the path (signatures from the top) with one more countersignature
	private SignerInformationStore controfirma(SignerInformationStore store, List<byte[]> percorso, int i, CMSSignedDataGenerator gen) throws Exception {
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation s : store.getSigners()) {
			if (Arrays.equals(s.getSignature(), percorso.get(i))) {
				if (i == percorso.size() - 1) {
					s = SignerInformation.addCounterSigners(s, gen.generateCounterSigners(s));
					trovato = true;
				} else {
					SignerInformationStore figli = controfirma(s.getCounterSignatures(), percorso, i + 1, gen);
					s = SignerInformation.addCounterSigners(SignerInformation.replaceUnsignedAttributes(s,
							s.getUnsignedAttributes().remove(CMSAttributes.counterSignature)), figli);
				}
			}
			signers.add(s);
		}
		return new SignerInformationStore(signers);
	}

	// signer with the first key of the token whose certificate the selector accepts
	private CMSSignedDataGenerator generatore(SimpleCertificateSelector selector) throws Exception {
		if (ks == null)
			throw new DigitalSignatureException("Sessione non aperta o login non eseguito", null);
		for (String alias : Collections.list(ks.aliases())) {
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			if (!ks.isKeyEntry(alias) || cert == null || !selector.accetta(cert))
				continue;
			Attribute sc = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(
					new SigningCertificateV2(new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())))));
			certificato = new JcaX509CertificateHolder(cert);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(sc)))
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build((PrivateKey) ks.getKey(alias, null)), cert));
			gen.addCertificate(certificato);
			return gen;
		}
		throw new DigitalSignatureException("Nessun certificato per la firma sul dispositivo", null);
	}
}
