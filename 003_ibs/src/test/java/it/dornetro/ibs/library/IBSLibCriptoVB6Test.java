/*
 * Checks that IBScript decrypts what it encrypted, decodes a padded ciphertext, and prints nothing
 * to standard output, and that Val truncates decimals.
 */
package it.dornetro.ibs.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Cifratura di IBSLibCriptoVB6
 */
class IBSLibCriptoVB6Test {

	@Test
	void testoCortoSiDecifraUgualeSenzaStamparlo() {
		// System.out is swapped for a buffer so the test can assert that nothing is printed; it is
		// restored in finally before that check.
		PrintStream out = System.out;
		ByteArrayOutputStream stampato = new ByteArrayOutputStream();
		System.setOut(new PrintStream(stampato));
		try {
			// Mode 0 encrypts and mode 1 decrypts the result back.
			assertEquals("segreto", IBSLibCriptoVB6.IBScript(IBSLibCriptoVB6.IBScript("segreto", 0), 1));
			// "abc" cifrato con s1 = 1 e s2 = 2, riempito di spazi fino a nove caratteri
			assertEquals("abc", IBSLibCriptoVB6.IBScript("1_2ca      ", 1));
		} finally {
			System.setOut(out);
		}
		// Checked after System.out is restored, so a failure message is still shown on the
		// console.
		assertEquals("", stampato.toString());
	}

	@Test
	void valDiNumeroConDecimali() {
		// The decimal part is dropped, so 12.3 gives 12.
		assertEquals(12, IBSLibCriptoVB6.Val("12.3"));
	}
}
