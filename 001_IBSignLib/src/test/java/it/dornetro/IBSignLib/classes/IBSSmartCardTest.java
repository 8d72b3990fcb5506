/*
 * Checks how IBSSmartCard finds tokens, logs in, reads certificates and manages PINs on the test
 * token, located through an ATR table written to a temp file. elenco writes that table and asks
 * IBSToken for the available cards, and carta takes the first one. Tests that change the PIN
 * restore it in a finally block, so the next test can still log in with 12345678.
 */
package it.dornetro.IBSignLib.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cryptware.jcryptoki.Cryptoki;

// Tokens, PIN and certificates on the device stand-in (stubs/device: reader "Virtual PCD 00 00", slot 0,
// user PIN 12345678, SO PIN 87654321); every test leaves the user PIN 12345678
class IBSSmartCardTest {
	private static final String PIN = "12345678", PUK = "87654321";
	/**
	 * 160 is 0xA0, the PKCS#11 return code for an incorrect PIN, as testPin, changePin and
	 * sbloccoPin return it.
	 */
	private static final int ERRATO = 160; // CKR_PIN_INCORRECT

	@TempDir
	Path dir;

	private ArrayList<IBSSmartCard> elenco() throws Exception {
		Path atr = dir.resolve("atr.properties");
		// Each entry maps an ATR to a library name and a label; getLibrary later returns the
		// library part, as elencoToken checks.
		Files.writeString(atr, "3b951381018073ff01000b=bit4xpki.dll,Bit4id\n");
		return new IBSToken(new Cryptoki(), atr.toString()).getAvaibleSmartCard();
	}

	private IBSSmartCard carta() throws Exception {
		return elenco().get(0);
	}

	@Test
	void elencoToken() throws Exception {
		ArrayList<IBSSmartCard> carte = elenco();
		assertEquals(1, carte.size());
		IBSSmartCard sm = carte.get(0);
		assertEquals("Virtual PCD 00 00", sm.getReaderName());
		assertEquals("IBSignTest", sm.getLabel().trim());
		assertFalse(sm.getSerialNumber().trim().isEmpty());
		assertEquals(4, sm.getMinPinLength());
		assertEquals(255, sm.getMaxPinLength());
		assertEquals("SoftHSM project", sm.getManufacturer().trim());
		assertEquals("SoftHSM v2", sm.getModel().trim());
		assertEquals(0, sm.getSlot());
		assertEquals("bit4xpki.dll", sm.getLibrary());
	}

	@Test
	void tabellaAtrMancante() throws Exception {
		// A missing ATR table gives an empty list, not an exception.
		assertTrue(new IBSToken(new Cryptoki(), dir.resolve("mancante.properties").toString()).getAvaibleSmartCard().isEmpty());
	}

	@Test
	void loginECertificato() throws Exception {
		IBSSmartCard sm = carta();
		assertNotNull(sm.login(PIN));
		// Logging out before readCertificates shows the certificates are read without an open
		// session.
		sm.logout();
		Certificato[] certs = sm.readCertificates();
		assertEquals(1, certs.length);
		Certificato c = sm.readQualifiedCertificate();
		assertEquals("Mario Rossi", c.getValue("CN"));
		assertEquals("Ditta Prova Srl", c.getValue("O"));
		assertEquals("TINIT-RSSMRA80A01H501U", c.getValue("SERIALNUMBER"));
		assertEquals("20261234567", c.getValue("DNQ"));
		assertEquals("IT", c.getValue("C"));
		assertEquals("SHA256withRSA", c.getValue("ALG"));
		assertEquals("Certificato valido per la firma", c.getValue("CERTVALID"));
		// The expiry text carries the "(UTC Time)" marker at its end.
		assertTrue(c.getValue("AFTER").endsWith("(UTC Time)"));
	}

	@Test
	void pinErrato() throws Exception {
		IBSSmartCard sm = carta();
		assertEquals(ERRATO, sm.testPin("00000000"));
		// A wrong PIN makes login return null instead of throwing.
		assertNull(sm.login("00000000"));
	}

	@Test
	void cambioPin() throws Exception {
		IBSSmartCard sm = carta();
		try {
			// changePin returns 0 on success, and afterwards the old PIN is rejected with 160.
			assertEquals(0, sm.changePin(PIN, "11223344"));
			assertNotNull(sm.login("11223344"));
			sm.logout();
			assertEquals(ERRATO, sm.testPin(PIN));
		} finally {
			// Runs even when an assertion fails, so the token is never left with the temporary
			// PIN.
			sm.changePin("11223344", PIN);
			assertEquals(0, sm.testPin(PIN));
		}
	}

	@Test
	void sbloccoConPuk() throws Exception {
		IBSSmartCard sm = carta();
		try {
			// A wrong SO PIN fails with 160 and leaves the user PIN as it was; the right one sets
			// the new user PIN.
			assertEquals(ERRATO, sm.sbloccoPin("00000000", "55667788"));
			assertEquals(0, sm.sbloccoPin(PUK, "55667788"));
			assertNotNull(sm.login("55667788"));
			sm.logout();
		} finally {
			// Resets the user PIN to 12345678 with the SO PIN whatever the outcome above.
			sm.sbloccoPin(PUK, PIN);
			assertEquals(0, sm.testPin(PIN));
		}
	}
}
