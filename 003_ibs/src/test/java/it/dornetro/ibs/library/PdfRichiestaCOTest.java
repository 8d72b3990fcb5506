/*
 * Stores a CO request, prints it on the PDF templates in full mode and in test-print mode, then
 * merges the two outputs and checks the "n di m" page numbering. The fonts and templates are
 * placed first, where the printing code looks for them. The pages are checked through text
 * extraction and the page 1 font resources.
 */
package it.dornetro.ibs.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import it.dornetro.ibs.classes.rch.FatturaVendita;
import it.dornetro.ibs.classes.rch.Richiesta;
import it.dornetro.ibs.classes.rch.Riquadro;

/**
 * La richiesta CO (file RCH) stampata sui modelli PDF, pagine unite da UnireDuePDF
 */
class PdfRichiestaCOTest {

	@Test
	void stampaRichiestaCO(@TempDir Path dir) throws Exception {
		// i font: getPathFont li cerca in %WINDIR%\Fonts (fuori da Windows: ./Fonts)
		File fonts = new File(System.getenv("WINDIR"), "Fonts");
		fonts.mkdirs();
		// Both expected font files are links to one DejaVu TrueType font; files that already exist
		// are left alone.
		for (String f : new String[] { "arial.ttf", "cour.ttf" })
			if (!new File(fonts, f).exists())
				Files.createSymbolicLink(new File(fonts, f).toPath(), Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
		// i modelli: pathprog + "Modelli\\<nome>", come li nomina il codice
		String base = dir + File.separator;
		for (String m : new String[] { "modellocric_pag1.pdf", "modellostampa.pdf" })
			try (InputStream in = getClass().getResourceAsStream("/Modelli/" + m)) {
				// The backslash is written literally; outside Windows it becomes part of a single
				// file name in the test directory, which matches the name the code builds.
				Files.copy(in, Path.of(base + "Modelli\\" + m));
			}

		String rchFile = dir.resolve("R0000123.RCH").toString();
		Richiesta ric = new Richiesta("Certificato di origine", rchFile);
		ric.getRiquadro(0).setContent("Ditta Prova Srl\r\nVia Roma 1");
		ric.getRiquadro(5).setContent("100 casse di vino");
		// Box 5 is written with its own font, so page 1 must list a font whose BaseFont is
		// /Courier.
		ric.getRiquadro(5).setFont("Courier"); // il riquadro e' scritto col suo font
		Riquadro r6 = new Riquadro(6);
		r6.setDefault();
		r6.setContent("seconda pagina merce");
		Riquadro r7 = new Riquadro(7);
		r7.setDefault();
		ric.addRiq6Succ(r6);
		ric.addRiq7Succ(r7);
		ric.getVarie().setAteco("01.11");
		FatturaVendita fv = new FatturaVendita();
		fv.setnFatt("F-77");
		fv.setData("01/02/2024");
		fv.setNumProg(1);
		ric.addFattVend(fv);
		ric.store();

		String co = base + "co.pdf";
		// The fifth argument is the program base folder, under which the templates were copied.
		PdfRichiestaCO pdf = new PdfRichiestaCO(rchFile, co, "MILANO", "10/12/2026", base);
		pdf.setScbolle("");
		pdf.setScco("");
		pdf.setNoteAg("Note agenzia");
		pdf.setClausola(0, "Clausola di prova");
		assertTrue(pdf.createPdf());
		PdfReader r = new PdfReader(co);
		// The extra boxes 6 and 7 add a second front page, and there are three data pages, giving
		// five pages in total.
		assertEquals(5, r.getNumberOfPages()); // 2 fronti (riquadri 6/7 successivi) + 3 pagine di dati
		assertTrue(testo(r, 1).contains("ALLA CCIAA DI MILANO"));
		assertTrue(testo(r, 1).contains("100 casse di vino"));
		PdfDictionary fonti = r.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
		assertTrue(fonti.getKeys().stream().anyMatch(k -> fonti.getAsDict(k).get(PdfName.BASEFONT).toString().equals("/Courier")));
		assertTrue(testo(r, 2).contains("seconda pagina merce"));
		assertTrue(testo(r, 3).contains("Il richiedente dichiara inoltre che"));
		assertTrue(testo(r, 4).contains("01.11") && testo(r, 4).contains("F-77"));
		assertTrue(testo(r, 5).contains("Clausola di prova"));
		r.close();

		String prova = base + "prova.pdf";
		// With the test-print flag the output has only the two front pages, and the chamber
		// heading is missing.
		assertTrue(new PdfRichiestaCO(rchFile, prova, "MILANO", base, true).createPdf());
		r = new PdfReader(prova);
		assertEquals(2, r.getNumberOfPages());
		assertFalse(testo(r, 1).contains("CCIAA"));
		r.close();

		// numerazione "n di m" sulle pagine unite
		String unito = base + "unito.pdf";
		try (FileOutputStream out = new FileOutputStream(unito)) {
			// The merged document holds 2 + 5 = 7 pages, and each page must read "p di 7".
			new UnireDuePDF().unisciDuePDF(new String[] { prova, co }, out);
		}
		r = new PdfReader(unito);
		for (int p = 1; p <= 7; p++)
			assertTrue(testo(r, p).contains(p + " di 7"), testo(r, p));
		r.close();
	}

	/**
	 * Extracts the text of one page, with pages numbered from 1.
	 */
	private static String testo(PdfReader r, int pagina) throws Exception {
		return PdfTextExtractor.getTextFromPage(r, pagina);
	}
}
