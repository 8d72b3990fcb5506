/*
 * Builds a request with a header, boxes, continuation boxes 6 and 7, an attachment and an invoice,
 * stores it in the fixed-length RCH file and reads it back field by field. It then checks that
 * RichiestaOld can read and store the same file without losing the continuation boxes.
 */
package it.dornetro.ibs.classes.rch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Una richiesta salvata nel file RCH a lunghezza fissa si rilegge uguale
 */
class RichiestaTest {

	@Test
	void salvaERilegge(@TempDir Path dir) throws IOException {
		String path = dir.resolve("R0000123.RCH").toString();
		// The two-argument constructor creates a new request, while the path-only constructor
		// below reads an existing file.
		Richiesta ric = new Richiesta("Certificato di origine", path);
		ric.getHeader().setNg("7A123B");
		ric.getHeader().setNomeDitta("Ditta Prova Società srl");
		ric.getHeader().setNameAdminDitta("ADM01");
		ric.getRiquadro(0).setContent("Mittente\r\nVia Roma 1");
		ric.getRiquadro(5).setContent("100 casse di vino");
		Riquadro r6 = new Riquadro(6);
		// setDefault is called before the content on boxes created by hand; boxes taken from the
		// request are used as they are.
		r6.setDefault();
		r6.setContent("pagina 2: merce");
		Riquadro r7 = new Riquadro(7);
		r7.setDefault();
		r7.setContent("pagina 2: quantità");
		// One extra box 6 and one extra box 7 make one continuation page, so getNRiquadro67 is
		// expected to be 1 after reload.
		ric.addRiq6Succ(r6);
		ric.addRiq7Succ(r7);
		ric.getRetroRCH().setDica1("Mario Rossi");
		ric.getVarie().setAteco("01.11");
		Allegato al = new Allegato();
		al.setNumProg(1);
		al.setTipo("FATTURA");
		al.setDescr("fattura 12/2024");
		al.setPathOrig("fattura.pdf");
		al.setPathDest("A0000123_1.pdf");
		al.setDocFirmato("1");
		ric.addAllegato(al);
		FatturaVendita fv = new FatturaVendita();
		fv.setnFatt("12");
		fv.setData("01/02/2024");
		fv.setNumProg(1);
		ric.addFattVend(fv);
		// Writes the fixed-length file; the header fields come back padded, hence the trim calls
		// below.
		ric.store();

		Richiesta letta = new Richiesta(path);
		assertEquals("Certificato di origine", letta.getHeader().getDescr().trim());
		assertEquals("7A123B", letta.getHeader().getNg().trim());
		assertEquals("Ditta Prova Società srl", letta.getHeader().getNomeDitta().trim());
		assertEquals("ADM01", letta.getHeader().getNameAdminDitta().trim());
		// The version marker is written by store, not set by the test.
		assertEquals("IBSRCHVER300", letta.getHeader().getVersionRCH());
		assertEquals("Mittente\r\nVia Roma 1", letta.getRiquadro(0).getContent());
		assertEquals("100 casse di vino", letta.getRiquadro(5).getContent());
		// Box 5 never had its font or size set, so these are defaults that must survive the store
		// and reload.
		assertEquals("Courier New", letta.getRiquadro(5).getFont());
		assertEquals("10", letta.getRiquadro(5).getSize());
		assertEquals(1, letta.getNRiquadro67());
		assertEquals("pagina 2: merce", letta.getRiq6Succ(0).getContent());
		assertEquals("pagina 2: quantità", letta.getRiq7Succ(0).getContent());
		assertEquals("Mario Rossi", letta.getRetroRCH().getDica1());
		assertEquals("01.11", letta.getVarie().getAteco());
		assertEquals(1, letta.getAllegati().size());
		assertEquals("fattura 12/2024", letta.getAllegatiatPos(0).getDescr());
		assertEquals("A0000123_1.pdf", letta.getAllegatiatPos(0).getPathDest());
		assertEquals("1", letta.getAllegatiatPos(0).getDocFirmato());
		assertEquals(1, letta.getFattureVendita().size());
		assertEquals("12", letta.getFattureVendita().get(0).getNFatt());
		assertEquals("01/02/2024", letta.getFattureVendita().get(0).getData());

		// RichiestaOld rilegge e risalva la richiesta con le pagine successive dei riquadri 6/7
		new RichiestaOld(path).store();
		// Continuation box 7 must still hold its content after RichiestaOld has rewritten the
		// file.
		assertEquals("pagina 2: quantità", new Richiesta(path).getRiq7Succ(0).getContent());
	}
}
