/*
 * Checks the IBSString round trip of IBScrypt2, how Val truncates a number, and that an XML file
 * to import keeps its own encoding.
 */
package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Le funzioni di stringa di IBSString
 */
class IBSStringTest {

	@Test
	void cifratoInCifreSiDecifraUguale() {
		// Encoding with first argument 0 and then decoding with 2, with the same second argument
		// 1, must give back the original text.
		assertEquals("Mario Rossi", IBSString.IBScrypt2(IBSString.IBScrypt2("Mario Rossi", 0, 1), 2, 1));
	}

	@Test
	void valDiNumeroConDecimaliOSoloSegno() {
		// The decimal part is dropped (12.3 gives 12), and a lone sign gives 0.
		assertEquals(12, IBSString.Val("12.3"));
		assertEquals(0, IBSString.Val("-"));
	}

	@Test
	void xmlDaImportareRestaNellaSuaCodifica() throws Exception {
		byte[] xml = "<xml>città</xml>".getBytes("ISO-8859-1");
		assertArrayEquals(xml, IBSString.prepareXmlFileToImport(xml, "ISO-8859-1"));
	}
}
