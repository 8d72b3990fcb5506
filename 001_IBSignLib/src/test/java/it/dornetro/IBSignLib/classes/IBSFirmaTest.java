package it.dornetro.IBSignLib.classes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cryptware.jcryptoki.Cryptoki;

// Signing, countersigning and verifying on the device stand-in (stubs/device: slot 0, PIN 12345678)
class IBSFirmaTest {
	private static final String TESTO = "Richiesta di prova da firmare";

	@TempDir
	Path dir;

	private IBSFirma firma() {
		IBSFirma.activeLicense();
		IBSSmartCard sm = new IBSSmartCard("Virtual PCD 00 00", new Cryptoki());
		sm.setLibrary("/usr/lib/bit4xpki.dll");
		sm.setSlot(0);
		return new IBSFirma(sm, "12345678");
	}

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
		assertTrue(certs[0].getValue("VER").startsWith("FIRMA CADES OK"), certs[0].getValue("VER"));
		v.estraiFile(dir.resolve("estratto.txt").toString());
		assertArrayEquals(TESTO.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(dir.resolve("estratto.txt")));
	}

	@Test
	void fileAlteratoNonValido() throws Exception {
		byte[] b = Files.readAllBytes(Path.of(firmato()));
		String s = new String(b, StandardCharsets.ISO_8859_1);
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
		firma().addControfirma(firme.getOneChildren(0).getValue(), p7m, p7m + ".cf.p7m");
		TreeNodeCert albero = new IBSVerificaFirma(p7m + ".cf.p7m").readTreeSignature();
		assertEquals(1, albero.getChildrenCount());
		TreeNodeCert firmatario = albero.getOneChildren(0);
		assertEquals(1, firmatario.getChildrenCount());
		Certificato cf = firmatario.getOneChildren(0).getCert();
		assertEquals("Mario Rossi", cf.getValue("CONTROFIRMA"));
		assertTrue(cf.getValue("VER").startsWith("FIRMA CADES OK"), cf.getValue("VER"));
		assertTrue(firmatario.getCert().getValue("VER").startsWith("FIRMA CADES OK"));
	}
}
