/*
 * Checks that Properties saved through IBSFileEncryptor come back equal, that the plain value does
 * not show in the bytes on disk, and that no temporary files are left behind.
 */
package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Un file di proprieta' salvato cifrato si rilegge uguale
 */
class IBSFileEncryptorTest {

	@Test
	void salvaERileggeCifrato(@TempDir Path dir) throws Exception {
		String tmp = IBSFileEncryptor.pathFileTemp;
		// pathFileTemp is static, so the temp folder is pointed into the test directory and
		// restored in finally, so that other tests don't see the change.
		IBSFileEncryptor.pathFileTemp = dir.toString();
		try {
			Properties p = new Properties();
			p.setProperty("utente", "Mario Rossi");
			p.setProperty("pin", "12345678");
			Path f = dir.resolve("confGenerali.dat");
			IBSFileEncryptor.saveFilePropertiesEncripted(p, f.toString());
			// ISO_8859_1 maps every byte to one character, so the search works whatever bytes the
			// encrypted file holds.
			assertFalse(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("Mario"));
			assertEquals(p, IBSFileEncryptor.loadFilePropertiesEncripted(f.toString()));
			// Only the saved file may remain in the directory.
			assertEquals(1, dir.toFile().list().length); // i file temporanei in chiaro sono cancellati
		} finally {
			IBSFileEncryptor.pathFileTemp = tmp;
		}
	}
}
