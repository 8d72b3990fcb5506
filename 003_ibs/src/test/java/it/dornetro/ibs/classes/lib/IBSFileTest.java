/*
 * Checks that IBSFile reads a UTF-8 file byte for byte, writes text at a given offset, and removes
 * a range of bytes from a file.
 */
package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IBSFile legge e scrive i file cosi' come sono
 */
class IBSFileTest {

	@Test
	void leggeIlFileTaleQuale(@TempDir Path dir) throws Exception {
		byte[] testo = "prima riga\nseconda riga: qualità\n".getBytes("UTF-8");
		Files.write(dir.resolve("testo.txt"), testo);
		assertArrayEquals(testo, IBSFile.file_get_contents(dir.resolve("testo.txt").toString()));
	}

	@Test
	void scriveAllaPosizione(@TempDir Path dir) throws Exception {
		Path f = Files.writeString(dir.resolve("dati.txt"), "xxxxx");
		// "abc" at offset 0 overwrites the start, giving "abcxx"; "de" at offset 5, the current
		// end, extends the file to "abcxxde".
		IBSFile.PrintWriter(f.toString(), 0, "abc");
		IBSFile.PrintWriter(f.toString(), 5, "de");
		assertEquals("abcxxde", Files.readString(f));
	}

	@Test
	void toglieUnaParte(@TempDir Path dir) throws Exception {
		// After one byte is removed, 4097 bytes remain, one more than 4096; the non-zero last byte
		// shows that the tail is kept.
		byte[] dati = new byte[4098]; // dopo la parte tolta restano 4097 byte
		dati[4097] = 7;
		Path f = Files.write(dir.resolve("dati.bin"), dati);
		IBSFile.removePartOfFile(f.toString(), 1, 1);
		assertArrayEquals(Arrays.copyOfRange(dati, 1, 4098), Files.readAllBytes(f));
	}
}
