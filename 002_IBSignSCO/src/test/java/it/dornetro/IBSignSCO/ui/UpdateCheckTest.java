/*
 * Runs the start sequence against a local vendor server that ServizioProva sets up. avvia parses
 * -b, starts the server on that base folder and writes a minimal general config once for the
 * class. Each test writes the version file the server serves, then calls avvio. avvio runs
 * loadSettings and pumps the Display until the threads it started end, returning any message box
 * text. segnalazioneErrore checks the error report that arrives on the server.
 */
package it.dornetro.IBSignSCO.ui;

import static org.junit.jupiter.api.Assertions.*;

import it.dornetro.IBSignSCO.library.ServizioProva;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.vendor.VendorServer;

/**
 * Behind the licence check: the settings in the -b folder, the update check
 * that loadSettings starts, the error report; on the vendor stand-in (127.0.0.2).
 */
class UpdateCheckTest {
	@TempDir static Path dir;
	static VendorServer server;
	static Path stato;

	@BeforeAll
	static void avvia() throws Exception {
		Path prog = dir.resolve("base");
		// The option set must be built before rilevaParametri can parse -b.
		AppIBSignSCO.setArgsOptions();
		Method m = AppIBSignSCO.class.getDeclaredMethod("rilevaParametri", String[].class);
		m.setAccessible(true);
		m.invoke(null, (Object) new String[] {"-b", prog.toString()});
		Field f = AppIBSignSCO.class.getDeclaredField("baseDir");
		f.setAccessible(true);
		// -b ends up in the private static baseDir.
		assertEquals(prog.toString(), f.get(null));
		stato = dir.resolve("stato");
		// what main prepares from baseDir (variables.setPath(baseDir), ...), and the general config of the licence step
		server = ServizioProva.avvia(stato, Path.of((String) f.get(null)), "DITTA01");
		Properties p = new Properties();
		p.setProperty("TIPO-LIC", "N");
		p.setProperty("ISAG-CLIENT", "FALSE");
		p.setProperty("NOME-CLIENT", "Ditta Prova Srl");
		IBSFileEncryptor.saveFilePropertiesEncripted(p, variables.pathFileConfGenerali);
	}

	@AfterAll
	static void ferma() {
		server.ferma();
	}

	@Test
	void nuovaRevisione() throws Exception {
		// Revision 211 is announced; the expected message quotes that number.
		ServizioProva.scrivi(stato.resolve("versione.properties"), "revision=211\ndownload=https://a1.vendor.example/ibsignsco/download\n");
		assertEquals("\u00c8 disponibile una nuova versione del programma (revisione 211).\nAprire la pagina di download?", avvio());
		// -b: settings, preferences and log in the given folder
		Path prog = dir.resolve("base");
		assertTrue(Files.exists(prog.resolve("config/impostazioni.dat")));
		assertTrue(Files.readString(prog.resolve("preferences.txt")).contains("update.check=true"));
		// With -b, the log file goes to <base>/log/IBSignSCO.log.
		assertEquals(prog + File.separator + "log" + File.separator + "IBSignSCO.log", IBSLog.pathFileLog);
	}

	@Test
	void stessaRevisione() throws Exception {
		// A revision equal to the program's own REVISION: no message is expected.
		ServizioProva.scrivi(stato.resolve("versione.properties"), "revision=" + AppIBSignSCO.REVISION + "\ndownload=https://a1.vendor.example/ibsignsco/download\n");
		assertNull(avvio());
	}

	@Test
	void segnalazioneErrore() throws Exception {
		assertTrue(IBSLog.sendErrorMail(new Exception("lettura smartcard non riuscita"), variables.ragDitta, variables.nomeProg, variables.httpRequ, ""));
		// Each report the server receives is stored as one file, so exactly one is expected.
		File[] s = stato.resolve("ricevuti/segnalazioni").toFile().listFiles();
		assertEquals(1, s.length);
		String testo = Files.readString(s[0].toPath());
		assertTrue(testo.startsWith("alias: Assistenza pro attiva [" + variables.ragDitta + "]\nogg: Errore dal programma " + variables.nomeProg + "\n"), testo);
		assertTrue(testo.contains("Motivazione:lettura smartcard non riuscita"), testo);
	}

	/* loadSettings as main calls it; returns the message the update check showed (null: none) */
	static String avvio() throws Exception {
		Display d = Display.getDefault();
		String[] messaggio = {null};
		Runnable chiudi = FirmaFileTest.chiudiMessaggio(messaggio);
		// Threads alive before loadSettings; any thread not in this set was started by it, for
		// example the update check.
		Set<Thread> prima = Thread.getAllStackTraces().keySet();
		Method m = AppIBSignSCO.class.getDeclaredMethod("loadSettings");
		m.setAccessible(true);
		m.invoke(new AppIBSignSCO());
		// Started after loadSettings returns, so the pumping loop below shows and then closes the
		// message box.
		d.timerExec(200, chiudi);
		// One 10-second limit shared by all the waits below.
		long fine = System.currentTimeMillis() + 10000;
		// Pumps events while each new thread is alive, sleeping 20 ms when none are pending; the
		// following loop drains whatever is left.
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (!prima.contains(t) && t.isAlive() && System.currentTimeMillis() < fine)
				if (!d.readAndDispatch()) Thread.sleep(20);
		while (d.readAndDispatch());
		d.timerExec(-1, chiudi);
		return messaggio[0];
	}
}
