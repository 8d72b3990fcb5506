/*
 * Checks that PHP serialization counts string length in UTF-8 bytes: "città" has five characters
 * but à takes two bytes, giving s:6.
 */
package it.dornetro.ibs.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Serializzazione nel formato di PHP
 */
class PHPUtilsTest {

	@Test
	void lunghezzaDellaStringaInByte() {
		assertEquals("s:6:\"città\";", PHPUtils.serialize("città"));
	}
}
