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
 * L'archivio ".mfl" scritto con IBSMegaFile si rilegge e se ne estraggono i file uguali
 */
class IBSMegaFileTest {

	@Test
	void scriveERilegge(@TempDir Path dir) throws Exception {
		String base = dir + File.separator;
		// (byte) i wraps around, so all 256 byte values appear. 5000 bytes spans two 4096 blocks.
		byte[] pdf = new byte[5000]; // piu' di un blocco da 4096, tutti i valori dei byte
		for (int i = 0; i < pdf.length; i++)
			pdf[i] = (byte) i;
		// "è" takes two bytes in UTF-8.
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
		// Block rows count from 1. Column 2 is the name, padded and so trimmed, and column 3 is
		// the size as text.
		assertEquals("nota.txt", mf.getRETa()[2][2].trim());
		assertEquals("5000", mf.getRETa()[1][3]);

		String out = base + "estratti" + File.separator;
		assertEquals(2L, mf.Extract(out, "", 0, true, 0));
		assertArrayEquals(pdf, Files.readAllBytes(Path.of(out, "bonifico.pdf")));
		assertArrayEquals(nota, Files.readAllBytes(Path.of(out, "nota.txt")));
		// la chiamata di TestMegaFile: un solo file, estratto con un altro nome
		assertEquals(1L, mf.ExtractRename(out, "bonifico_new.pdf", "bonifico.pdf", 0, true, 2));
		assertArrayEquals(pdf, Files.readAllBytes(Path.of(out, "bonifico_new.pdf")));
		// senza sovrascrittura conta solo il file che si estrae, non gli altri gia' estratti
		assertEquals(1L, mf.ExtractRename(out, "nota_2.txt", "nota.txt", 0, false, 0));
		assertArrayEquals(nota, Files.readAllBytes(Path.of(out, "nota_2.txt")));
	}

	@Test
	void rimuoveBlocchi(@TempDir Path dir) throws Exception {
		String base = dir + File.separator, out = base + "rimossi" + File.separator;
		Files.createDirectories(Path.of(out));
		// Files already in the target show whether a removal overwrites anything there.
		Files.writeString(Path.of(out, "a.txt"), "file dell'utente");
		Files.writeString(Path.of(out, "c.txt"), "file dell'utente");
		IBSMegaFile mf = new IBSMegaFile(base + "archivio.mfl");
		assertEquals(0L, mf.MakeNew(256L, 16L, "CO", "u1", "u2", "001", ""));
		for (String f : new String[] { "a", "b", "c" }) {
			Files.writeString(Path.of(base + f + ".txt"), "blocco " + f);
			assertTrue(mf.AddBlock(base + f + ".txt", f + ".txt", "extra " + f) > 0);
		}
		assertEquals(3L, mf.ReadHeadersBlock());
		assertEquals("extra b", mf.getRETa()[2][4].trim()); // area aggiuntiva del blocco (16 byte)

		// salvato col nome interno del blocco scelto; non salvato: nulla si tocca nella destinazione
		assertEquals(1L, mf.RemoveBlock("b.txt", 0, out, "", true));
		assertEquals("blocco b", Files.readString(Path.of(out, "b.txt")));
		assertEquals(1L, mf.RemoveBlock("c.txt", 0, out, "", false));
		assertEquals("file dell'utente", Files.readString(Path.of(out, "c.txt")));
		// salvato col nome nuovo richiesto
		assertEquals(1L, mf.RemoveBlock("a.txt", 0, out, "nuovo.txt", true));
		assertEquals("blocco a", Files.readString(Path.of(out, "nuovo.txt")));
		assertEquals("file dell'utente", Files.readString(Path.of(out, "a.txt")));
		// After three removals no blocks remain.
		assertEquals(0L, mf.ReadHeadersBlock());
	}
}
