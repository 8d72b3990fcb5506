/*
 * Drives the program's signing paths end to end and checks every produced .p7m. prepara parses the
 * command line once and loads the settings, so the static state in AppIBSignSCO and variables (the
 * file pair, the PIN, the paths) is shared by all tests in the class. Each test then calls
 * firmaFiles or presses a main-window button. verifica reopens each output and checks integrity, a
 * single signer and byte-equal content. chiudiMessaggio reads and closes the modal message boxes
 * that would otherwise block the SWT thread, and pulsante finds buttons by label.
 */
package it.dornetro.IBSignSCO.ui;

import static org.junit.jupiter.api.Assertions.*;

import it.dornetro.IBSignLib.classes.Certificato;
import it.dornetro.IBSignLib.classes.IBSVerificaFirma;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.StringEncrypter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Firma un documento", "Firma più documenti", "Firma file in cartella privata" and -f / -P:
 * signing on the device stand-in (slot 0, PIN 12345678), behind the licence check; each .p7m is
 * checked with 001 IBSVerificaFirma.
 */
class FirmaFileTest {
	/**
	 * Static, so one folder serves the whole class. Each test writes into its own subfolder, which
	 * keeps the file count in cartellaPrivata free of other tests' files.
	 */
	@TempDir static Path dir;
	static Path prog;

	@BeforeAll
	static void prepara() throws Exception {
		// prog is the -b folder, where -P stores the PIN and the settings are kept.
		prog = dir.resolve("prog");
		Files.writeString(dir.resolve("contratto.pdf"), "%PDF-1.4 contratto di prova\n");
		// Same options as a real command line: rilevaParametri records source and destination in
		// fileFirma, which unFileDaComando reads back.
		avvio(prog, "-b", prog.toString(), "-P", "12345678",
				"-f", dir.resolve("contratto.pdf").toString(), dir.resolve("firmato.p7m").toString());
	}

	/* also used by VerificaFirmaTest: the options, then what main and loadSettings prepare (behind the licence) */
	static void avvio(Path prog, String... opzioni) throws Exception {
		// the options as given on the command line (-P saves the PIN in the -b folder)
		AppIBSignSCO.setArgsOptions();
		// rilevaParametri is private and static, so it is reached by reflection and invoked with a
		// null target.
		Method m = AppIBSignSCO.class.getDeclaredMethod("rilevaParametri", String[].class);
		m.setAccessible(true);
		// The cast to Object makes invoke take the whole array as the one parameter instead of
		// spreading it over varargs.
		m.invoke(null, (Object) opzioni);

		// what main prepares before loadSettings, and a general config as the licence step leaves it
		variables.setPath(prog.toString());
		// Read after setPath, so the log path follows the folder just set.
		IBSLog.pathFileLog = variables.pathFileLog;
		variables.encript = new StringEncrypter("DES");
		// The minimal general config (licence type, client flag, licence code, client code) that
		// loadSettings expects once the licence step has run.
		Properties p = new Properties();
		p.setProperty("TIPO-LIC", "N");
		p.setProperty("ISAG-CLIENT", "FALSE");
		p.setProperty("COD-LIC", "ABCD-1234");
		p.setProperty("CODICE-CLIENT", "DITTA01");
		IBSFileEncryptor.saveFilePropertiesEncripted(p, variables.pathFileConfGenerali);
		// loadSettings is a private instance method, so it is invoked on a fresh AppIBSignSCO; it
		// reads the PIN stored by -P into variables.pinFirma.
		m = AppIBSignSCO.class.getDeclaredMethod("loadSettings");
		m.setAccessible(true);
		m.invoke(new AppIBSignSCO());
	}

	/**
	 * Resets the shared fields this class changes so later test classes do not inherit the PIN or
	 * private-folder mode.
	 */
	@AfterAll
	static void ripristina() {
		variables.pinFirma = "";
		variables.attFolderPriv = false;
	}

	@Test
	void unFileDaComando() throws Exception {
		// The private static array filled by -f: index 0 is the source, index 1 the destination.
		Field f = AppIBSignSCO.class.getDeclaredField("fileFirma");
		f.setAccessible(true);
		String[] file = (String[]) f.get(null);
		assertArrayEquals(new String[] {dir.resolve("contratto.pdf").toString(), dir.resolve("firmato.p7m").toString()}, file);
		assertEquals("12345678", variables.pinFirma, "PIN saved by -P, read by loadSettings");
		// what main does with -f after the licence check
		AppIBSignSCO.shell = new Shell(Display.getDefault());
		// firmaFiles pairs its source and destination arrays index by index. AppIBSignSCO.shell is
		// set just before so any dialog it opens has a parent.
		new AppIBSignSCO().firmaFiles(new String[] {file[0]}, new String[] {file[1]}, null);
		verifica(file[0], file[1]);
	}

	@Test
	void dueFileInUnaVolta() throws Exception {
		String a = scrivi(dir.resolve("due"), "fattura.pdf"), b = scrivi(dir.resolve("due"), "ordine.pdf");
		AppIBSignSCO.shell = new Shell(Display.getDefault());
		// One call with two pairs; each destination is its source plus ".p7m".
		new AppIBSignSCO().firmaFiles(new String[] {a, b}, new String[] {a + ".p7m", b + ".p7m"}, null);
		verifica(a, a + ".p7m");
		verifica(b, b + ".p7m");
	}

	@Test
	void cartellaPrivata() throws Exception {
		Path priv = dir.resolve("privata");
		// Four files end up in the folder: c.txt already has a signed copy, and a.pdf and b.txt do
		// not.
		String a = scrivi(priv, "a.pdf"), b = scrivi(priv, "b.txt"), c = scrivi(priv, "c.txt");
		Files.writeString(priv.resolve("c.txt.p7m"), "gia' firmato");
		variables.pathFolderPriv = priv.toString();
		variables.attFolderPriv = true;
		// the main window as open() builds it
		Field f = AppIBSignSCO.class.getDeclaredField("display");
		f.setAccessible(true);
		f.set(null, Display.getDefault());
		AppIBSignSCO w = new AppIBSignSCO();
		w.createContents();
		f = AppIBSignSCO.class.getDeclaredField("lbFilePriv");
		f.setAccessible(true);
		Label lb = (Label) f.get(w);
		// Only a.pdf and b.txt are counted, since each lacks a signed copy.
		assertEquals("2", lb.getText());
		assertTrue(lb.getVisible());
		// notifyListeners runs the Selection listener directly, as a click would, without an event
		// loop.
		pulsante(AppIBSignSCO.shell, "Firma file in cartella privata").notifyListeners(SWT.Selection, null);
		verifica(a, a + ".p7m");
		verifica(b, b + ".p7m");
		// The existing signed copy is left untouched and its source is not removed.
		assertEquals("gia' firmato", Files.readString(priv.resolve("c.txt.p7m")));
		assertTrue(Files.exists(Path.of(c)));
		// After signing, the counter drops to 0.
		assertEquals("0", lb.getText());
		AppIBSignSCO.shell.dispose();
	}

	@Test
	void pinErrato() throws Exception {
		String a = scrivi(dir.resolve("errato"), "lettera.pdf");
		Display d = Display.getDefault();
		// A one-element array, so the Runnable can hand the message text back to the test.
		String[] messaggio = {null};
		Runnable chiudi = chiudiMessaggio(messaggio);
		// Armed before firmaFiles, because the error box is modal and the call does not return
		// until the box is closed.
		d.timerExec(200, chiudi);
		variables.pinFirma = "00000000";
		try {
			AppIBSignSCO.shell = new Shell(d);
			new AppIBSignSCO().firmaFiles(new String[] {a}, new String[] {a + ".p7m"}, null);
		} finally {
			// A delay of -1 cancels the timer; chiudi reschedules itself, so without this it would
			// keep running.
			d.timerExec(-1, chiudi);
			// Restores the PIN stored by prepara for the tests that follow.
			variables.pinFirma = "12345678";
		}
		assertEquals("Codice PIN errato, riprovare (numero massimo tentativi: 3)", messaggio[0]);
		// A wrong PIN leaves no output file.
		assertFalse(Files.exists(Path.of(a + ".p7m")));
	}

	/* also used by UpdateCheckTest: every 200 ms, reads and closes the program's message box */
	static Runnable chiudiMessaggio(String[] messaggio) {
		Display d = Display.getDefault();
		return new Runnable() {
			public void run() {
				// The GTK port keeps the open modal dialog under this display data key. Disposing
				// the parent shell closes the box and lets the blocked call return.
				Object m = d.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (m instanceof MessageBox) {
					messaggio[0] = ((MessageBox) m).getMessage();
					((MessageBox) m).getParent().dispose();
				}
				// Re-armed on every tick, whether or not a box was found.
				d.timerExec(200, this);
			}
		};
	}

	/* signer, valid signature, content equal to the source; the source stays */
	static void verifica(String src, String p7m) throws Exception {
		IBSVerificaFirma v = new IBSVerificaFirma(p7m);
		assertTrue(v.isIntegro(), p7m);
		Certificato[] c = v.readSignature();
		// Exactly one signature is expected.
		assertEquals(1, c.length);
		assertEquals("Mario Rossi", c[0].getValue("CN"));
		assertTrue(c[0].getValue("VER").startsWith("FIRMA CADES OK"), c[0].toString());
		// The content is extracted next to the .p7m, compared byte for byte with the source, then
		// deleted so the folder keeps only the source and the signed file.
		String orig = p7m + ".orig";
		v.estraiFile(orig);
		assertArrayEquals(Files.readAllBytes(Path.of(src)), Files.readAllBytes(Path.of(orig)));
		Files.delete(Path.of(orig));
	}

	/**
	 * Creates the folder if needed and writes "documento <nome>" plus a newline; VerificaFirmaTest
	 * searches for that text inside a .p7m.
	 */
	static String scrivi(Path cartella, String nome) throws Exception {
		Files.createDirectories(cartella);
		return Files.writeString(cartella.resolve(nome), "documento " + nome + "\n").toString();
	}

	/**
	 * Depth-first search that returns the first Button whose text matches exactly, or null if none
	 * does.
	 */
	static Button pulsante(Control c, String testo) {
		if (c instanceof Button && ((Button) c).getText().equals(testo)) return (Button) c;
		if (c instanceof org.eclipse.swt.widgets.Composite)
			for (Control x : ((org.eclipse.swt.widgets.Composite) c).getChildren()) {
				Button b = pulsante(x, testo);
				if (b != null) return b;
			}
		return null;
	}
}
