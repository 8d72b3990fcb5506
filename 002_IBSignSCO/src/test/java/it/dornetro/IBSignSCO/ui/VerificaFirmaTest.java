/*
 * Opens dial_VisFirma on files signed through firmaFiles. FirmaFileTest.avvio runs once, with -P,
 * so signing finds the PIN already stored. finestra builds the dialog and loads a file without
 * entering its event loop. righe maps each table row by its first-column label, so tests read
 * values by field name. The tests cover a valid and an altered signature, a countersignature, and
 * extraction with -s -e.
 */
package it.dornetro.IBSignSCO.ui;

import static org.junit.jupiter.api.Assertions.*;

import it.dornetro.IBSignLib.classes.Certificato;
import it.dornetro.IBSignLib.classes.IBSVerificaFirma;
import it.dornetro.IBSignSCO.firma.dial_VisFirma;
import it.dornetro.IBSignSCO.library.variables;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.wb.swt.SWTResourceManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Verifica firma" and -e: dial_VisFirma on files signed on the device stand-in (slot 0, PIN 12345678),
 * behind the licence check.
 */
class VerificaFirmaTest {
	@TempDir static Path dir;

	@BeforeAll
	static void prepara() throws Exception {
		// -P stores the PIN, so firmaFiles signs without a dialog.
		FirmaFileTest.avvio(dir.resolve("prog"), "-b", dir.resolve("prog").toString(), "-P", "12345678");
		// The parent shell for every dialog_VisFirma and PIN dialog in this class.
		AppIBSignSCO.shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void ripristina() {
		variables.pinFirma = "";
		variables.saveNF = false;
	}

	@Test
	void firmaValidaEAlterata() throws Exception {
		String p7m = firmato("valido.pdf");
		dial_VisFirma d = finestra(p7m);
		Map<String, TableItem> t = righe(d);
		// Column 1 holds the value of each labelled row.
		assertTrue(t.get("Esito Firma").getText(1).startsWith("FIRMA CADES OK"));
		assertEquals(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN), t.get("Esito Firma").getForeground(1));
		assertEquals("Mario Rossi", t.get("Firmatario").getText(1));
		assertEquals("TINIT-RSSMRA80A01H501U", t.get("Codice Fiscale").getText(1));
		assertEquals("20261234567", t.get("Cod. Identificativo").getText(1));
		assertEquals("Ditta Prova Srl", t.get("Organizzazione").getText(1));
		assertEquals("SHA256WITHRSA", t.get("Algorit. Digest").getText(1).toUpperCase());
		// The date as dd/mm/yyyy hh.mm.ss, followed by a line reading (UTC Time).
		assertTrue(t.get("Data Firma").getText(1).matches("\\d\\d/\\d\\d/20\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d \\n\\(UTC Time\\)"));
		assertEquals("Mario Rossi", ((Tree) campo(d, "tree")).getItem(0).getText());
		// "Stampa firma selezionata": the report file, then the desktop's print (not supported on Linux)
		long t0 = System.currentTimeMillis() - 1000;
		FirmaFileTest.pulsante((Shell) campo(d, "shell"), "Stampa firma selezionata").notifyListeners(SWT.Selection, null);
		// The report goes to the temp folder with a name ending in valido.pdf.ver; only reports
		// from this run match.
		File[] ver = new File(System.getProperty("java.io.tmpdir")).listFiles(f -> f.getName().endsWith("valido.pdf.ver") && f.lastModified() >= t0);
		assertTrue(Files.readString(ver[0].toPath()).contains("Codice Fiscale\t\tTINIT-RSSMRA80A01H501U"));

		byte[] b = Files.readAllBytes(Path.of(p7m));
		// ISO-8859-1 maps each byte to one char, so the string index is the byte index of the
		// content written by scrivi.
		int i = new String(b, "ISO-8859-1").indexOf("documento valido.pdf");
		// Changing one content byte must make the signature invalid and shown in red.
		b[i] = 'D';
		Files.write(dir.resolve("alterato.pdf.p7m"), b);
		t = righe(finestra(dir.resolve("alterato.pdf.p7m").toString()));
		assertTrue(t.get("Esito Firma").getText(1).startsWith("Firma non valida"));
		assertEquals(SWTResourceManager.getColor(SWT.COLOR_RED), t.get("Esito Firma").getForeground(1));
	}

	@Test
	void controfirma() throws Exception {
		String p7m = firmato("controfirmato.pdf");
		// With saveNF on, signer names are appended to pathSaveNF.
		variables.saveNF = true; // the signers' names saved
		dial_VisFirma d = finestra(p7m);
		Display display = Display.getDefault();
		// Controfirma blocks in the PIN dialog, so this timer presses Firma on any visible dialog
		// every 300 ms.
		Runnable conferma = new Runnable() { // "Firma" in dial_pin, PIN saved by -P
			public void run() {
				for (Shell s : display.getShells()) {
					Button b = FirmaFileTest.pulsante(s, "Firma");
					if (b != null && s.isVisible()) b.notifyListeners(SWT.Selection, null);
				}
				display.timerExec(300, this);
			}
		};
		display.timerExec(300, conferma);
		try {
			FirmaFileTest.pulsante((Shell) campo(d, "shell"), "Controfirma").notifyListeners(SWT.Selection, null);
		} finally {
			display.timerExec(-1, conferma);
		}
		Tree tree = (Tree) campo(d, "tree");
		// The countersignature is shown as a child of the first signer.
		assertEquals("Mario Rossi   (controfirma)", tree.getItem(0).getItem(0).getText());
		assertEquals("Firme apposte al file   2", ((CLabel) campo(d, "lblFirmeApposteAl")).getText());
		// Each name is followed by ###: one for the signature opened, one for the
		// countersignature.
		assertEquals("Mario Rossi###Mario Rossi###", Files.readString(Path.of(variables.pathSaveNF)));
		Certificato[] c = new IBSVerificaFirma(p7m).readSignature();
		// Two certificates, the second being the countersignature; both must verify.
		assertEquals(2, c.length);
		assertEquals("Mario Rossi", c[1].getValue("CONTROFIRMA"));
		assertTrue(c[1].getValue("VER").startsWith("FIRMA CADES OK"), c[1].toString());
		assertTrue(c[0].getValue("VER").startsWith("FIRMA CADES OK"), c[0].toString());
	}

	@Test
	void estraiConE() throws Exception {
		String p7m = firmato("estratto.pdf"), orig = p7m.replace(".p7m", "");
		byte[] b = Files.readAllBytes(Path.of(orig));
		// The source is deleted, so only extraction can recreate it.
		Files.delete(Path.of(orig));
		// The options are parsed again with -s and -e; the earlier -P run left the PIN in place.
		FirmaFileTest.avvio(dir.resolve("prog"), "-b", dir.resolve("prog").toString(), "-s", p7m, "-e");
		new AppIBSignSCO().apriFirmato(); // what main does with -s -e after the licence check
		assertArrayEquals(b, Files.readAllBytes(Path.of(orig)));
	}

	static String firmato(String nome) throws Exception {
		String src = FirmaFileTest.scrivi(dir, nome);
		// Uses AppIBSignSCO.shell, created in prepara, as the parent for any dialog.
		new AppIBSignSCO().firmaFiles(new String[] {src}, new String[] {src + ".p7m"}, null);
		return src + ".p7m";
	}

	/* dial_VisFirma as open() fills it, without its event loop */
	static dial_VisFirma finestra(String file) throws Exception {
		dial_VisFirma d = new dial_VisFirma(AppIBSignSCO.shell, SWT.DIALOG_TRIM);
		// Set before createContents, in case building the window reads it.
		d.fileVerifica = file;
		Method m = dial_VisFirma.class.getDeclaredMethod("createContents");
		m.setAccessible(true);
		m.invoke(d);
		// Fills the table and tree for the given file.
		d.loadContent(file);
		return d;
	}

	static Map<String, TableItem> righe(dial_VisFirma d) throws Exception {
		Map<String, TableItem> r = new HashMap<>();
		// Rows with the same label overwrite each other, so the last one wins.
		for (TableItem i : ((Table) campo(d, "table")).getItems()) r.put(i.getText(0), i);
		return r;
	}

	/**
	 * Unlike ImpostazioniTest.campo, it returns Object, and callers cast.
	 */
	static Object campo(Object o, String nome) throws Exception {
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}
}
