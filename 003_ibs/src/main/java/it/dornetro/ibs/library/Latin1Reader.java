package it.dornetro.ibs.library;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Lettore ISO-8859-1: un carattere per ogni byte del file
 */
public class Latin1Reader extends InputStreamReader {

	public Latin1Reader(InputStream in) {
		super(in, StandardCharsets.ISO_8859_1);
	}
}
