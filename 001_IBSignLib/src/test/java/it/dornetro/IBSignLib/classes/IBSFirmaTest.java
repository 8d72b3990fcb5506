/*
 * Exercises signing, countersigning and verification through IBSFirma and IBSVerificaFirma on the
 * PKCS#11 test token in slot 0 with user PIN 12345678. The helper firma builds a configured
 * IBSFirma, and firmato writes a fixed text into the JUnit temp folder and signs it into a .p7m
 * beside it. The tests then verify that envelope, alter one byte of it or countersign it. One test
 * builds a CMS envelope directly with Bouncy Castle, so the reader is checked on a signature that
 * carries no signed attributes.
 */
package it.dornetro.IBSignLib.classes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cryptware.jcryptoki.Cryptoki;

// Signing, countersigning and verifying on the device stand-in (stubs/device: slot 0, PIN 12345678)
class IBSFirmaTest {
	/**
	 * Encoded as ISO-8859-1 both when written and when compared, so the byte-for-byte extraction
	 * check does not depend on the platform charset.
	 */
	private static final String TESTO = "Richiesta di prova da firmare";

	@TempDir
	Path dir;

	/**
	 * Builds a fresh IBSFirma on each call, with the licence enabled first. Every test and the
	 * countersign step therefore get their own instance, bound to the reader, library and slot 0.
	 */
	private IBSFirma firma() {
		IBSFirma.activeLicense();
		IBSSmartCard sm = new IBSSmartCard("Virtual PCD 00 00", new Cryptoki());
		sm.setLibrary("/usr/lib/bit4xpki.dll");
		sm.setSlot(0);
		return new IBSFirma(sm, "12345678");
	}

	/**
	 * The output path is the source path with .p7m appended, e.g. dir/richiesta.txt becomes
	 * dir/richiesta.txt.p7m, and that path is returned to the verifier.
	 */
	private String firmato() throws Exception {
		Path src = dir.resolve("richiesta.txt");
		Files.write(src, TESTO.getBytes(StandardCharsets.ISO_8859_1));
		firma().applySignature(src.toString(), src + ".p7m");
		return src + ".p7m";
	}

	@Test
	void firmaVerificata() throws Exception {
		String p7m = firmato();
		IBSVerificaFirma v = new IBSVerificaFirma(p7m);
		assertTrue(v.isIntegro());
		Certificato[] certs = v.readSignature();
		assertEquals(1, certs.length);
		assertEquals("Mario Rossi", certs[0].getValue("CN"));
		assertNotNull(certs[0].getValue("DATAFIRMA"));
		// The VER text is passed as the assertion message, so a failing verification shows the
		// verifier's own verdict.
		assertTrue(certs[0].getValue("VER").startsWith("FIRMA CADES OK"), certs[0].getValue("VER"));
		// The extracted content must equal the signed bytes exactly, and getInfoFile on the same
		// envelope must yield the same signer.
		v.estraiFile(dir.resolve("estratto.txt").toString());
		assertArrayEquals(TESTO.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(dir.resolve("estratto.txt")));
		assertEquals("Mario Rossi", v.getInfoFile(new File(p7m), false)[0].getValue("CN"));
	}

	@Test
	void firmaSenzaDataFirma() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name nome = new X500Name("CN=Mario Rossi,C=IT");
		ContentSigner cs = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
		// Self-signed certificate: issuer and subject are the same name, the serial is 1, and it
		// is valid from now for one day (86400000 ms), with a critical nonRepudiation key usage.
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(nome, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), nome, kp.getPublic())
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation)).build(cs);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// direct signature: no signed attributes, so no signing time
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).setDirectSignature(true).build(cs, cert));
		gen.addCertificate(cert);
		Path p7m = dir.resolve("senzadata.txt.p7m");
		// Passing true encapsulates the content, so the envelope carries the text the way a signed
		// .p7m does.
		Files.write(p7m, gen.generate(new CMSProcessableByteArray(TESTO.getBytes(StandardCharsets.ISO_8859_1)), true).getEncoded());
		Certificato c = new IBSVerificaFirma(p7m.toString()).readSignature()[0];
		assertEquals("Mario Rossi", c.getValue("CN"));
		// With no signing time in the SignerInfo, the "Data Firma" entry is the empty string
		// rather than missing.
		assertEquals("", c.certificatoToHashMap().get("Data Firma"));
	}

	@Test
	void fileAlteratoNonValido() throws Exception {
		byte[] b = Files.readAllBytes(Path.of(firmato()));
		// ISO-8859-1 maps each byte to exactly one char, so the index found in the string is the
		// same index in the byte array.
		String s = new String(b, StandardCharsets.ISO_8859_1);
		// The first character 'R' of the embedded text becomes 'r', which changes the content
		// while leaving the signature bytes as they were.
		b[s.indexOf(TESTO)] = 'r';
		Path alterato = dir.resolve("alterato.txt.p7m");
		Files.write(alterato, b);
		Certificato[] certs = new IBSVerificaFirma(alterato.toString()).readSignature();
		assertTrue(certs[0].getValue("VER").startsWith("Firma non valida"), certs[0].getValue("VER"));
	}

	@Test
	void controfirma() throws Exception {
		String p7m = firmato();
		TreeNodeCert firme = new IBSVerificaFirma(p7m).readTreeSignature();
		// The root of the tree has one child per signer; the first signer's value tells
		// addControfirma whom to countersign, and the result goes to a new file with suffix
		// .cf.p7m.
		firma().addControfirma(firme.getOneChildren(0).getValue(), p7m, p7m + ".cf.p7m");
		TreeNodeCert albero = new IBSVerificaFirma(p7m + ".cf.p7m").readTreeSignature();
		assertEquals(1, albero.getChildrenCount());
		TreeNodeCert firmatario = albero.getOneChildren(0);
		// The countersignature appears as a child of the signer node, not as a second top-level
		// signer.
		assertEquals(1, firmatario.getChildrenCount());
		Certificato cf = firmatario.getOneChildren(0).getCert();
		// CONTROFIRMA holds the countersigner's name, and both the countersignature and the
		// original signature must still verify.
		assertEquals("Mario Rossi", cf.getValue("CONTROFIRMA"));
		assertTrue(cf.getValue("VER").startsWith("FIRMA CADES OK"), cf.getValue("VER"));
		assertTrue(firmatario.getCert().getValue("VER").startsWith("FIRMA CADES OK"));
	}
}
