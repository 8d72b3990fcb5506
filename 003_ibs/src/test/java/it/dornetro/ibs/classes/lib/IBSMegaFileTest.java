package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 21: l'archivio ".mfl" scritto con IBSMegaFile si rilegge e se ne estraggono i file uguali
 */
class IBSMegaFileTest {

	@Test
	void scriveERilegge(@TempDir Path dir) throws Exception {
		String base = dir + File.separator;
		byte[] pdf = new byte[5000]; // piu' di un blocco da 4096, tutti i valori dei byte
		for (int i = 0; i < pdf.length; i++)
			pdf[i] = (byte) i;
		byte[] nota = "nota è".getBytes("UTF-8");
		Files.write(dir.resolve("bonifico.pdf"), pdf);
		Files.write(dir.resolve("nota.txt"), nota);

		IBSMegaFile mf = new IBSMegaFile(base + "archivio.mfl");
		assertEquals(0L, mf.MakeNew(256L, 0L, "CO", "utente1", "utente2", "001", "dati di testa"));
		assertTrue(mf.AddBlock(base + "bonifico.pdf", "bonifico.pdf", "") > 0);
		assertTrue(mf.AddBlock(base + "nota.txt", "nota.txt", "") > 0);

		assertTrue(mf.ReadHeader() > 0);
		assertEquals(2L, mf.getDatiHeader().get("RETnb"));
		assertEquals("utente1", mf.getDatiHeader().get("RETu1"));
		assertEquals("dati di testa", mf.getDatiHeader().get("RETDataArea"));
		assertEquals(2L, mf.ReadHeadersBlock());
		assertEquals("nota.txt", mf.getRETa()[2][2].trim());
		assertEquals("5000", mf.getRETa()[1][3]);

		String out = base + "estratti" + File.separator;
		assertEquals(2L, mf.Extract(out, "", 0, true, 0));
		assertArrayEquals(pdf, Files.readAllBytes(Path.of(out, "bonifico.pdf")));
		assertArrayEquals(nota, Files.readAllBytes(Path.of(out, "nota.txt")));
		// la chiamata di TestMegaFile: un solo file, estratto con un altro nome
		assertEquals(1L, mf.ExtractRename(out, "bonifico_new.pdf", "bonifico.pdf", 0, true, 2));
		assertArrayEquals(pdf, Files.readAllBytes(Path.of(out, "bonifico_new.pdf")));
	}
}
