/*
 * Calls Util's service functions against the local vendor service running on a temp state folder.
 * BeforeAll writes requests for two companies, a notice and a fee file, then starts the server. It
 * then sets the paths, the encrypter and the company name as the program does at start, and checks
 * the connection with testProxy. Each test reads back what the service builds from those files.
 * Two tests install a self-rescheduling timer that closes every open shell, cancelled in finally,
 * so the program's modal messages cannot block the run.
 */
package it.dornetro.IBSignSCO.library;

import static org.junit.jupiter.api.Assertions.*;

import it.dornetro.IBSignSCO.ui.AppIBSignSCO;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.StringEncrypter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.vendor.VendorServer;

/**
 * The calls of Util to the vendor service, made behind the licence check on the
 * vendor service stand-in, started here on 127.0.0.2 (the test JVM's hosts file, see pom.xml) with
 * a state folder written by the test.
 */
class UtilServizioTest {
	@TempDir static Path dir;
	static VendorServer server;

	@BeforeAll
	static void avvia() throws Exception {
		Path s = dir.resolve("stato"), r = s.resolve("richieste/DITTA01/RCH0001");
		scrivi(r.resolve("richiesta.properties"), "id=5\ndescr=Certificato di prova\nrag=Ditta Prova Srl\n"
				+ "datai=2025-01-10 10:00:00\nserver=S\ncommand=SEND_RCH\nproc=\n");
		scrivi(r.resolve("documento.txt"), "da firmare\n");
		scrivi(r.resolve("allegato.xml"), "<a/>\n");
		scrivi(r.resolve("allegati.properties"), "documento.txt=S\nallegato.xml=N\n");
		// RCH0002 is already transmitted and RCH0003 belongs to another company; neither may
		// appear among DITTA01's requests in signing.
		scrivi(s.resolve("richieste/DITTA01/RCH0002/richiesta.properties"), "id=6\nstato=trasmessa\n");
		scrivi(s.resolve("richieste/ALTRA/RCH0003/richiesta.properties"), "id=7\n");
		scrivi(s.resolve("avvisi/001.properties"), "data_pub=2025-01-02 09:30:00\ntitolo=Manutenzione\ntesto=Fermo sabato\n");
		scrivi(s.resolve("fondo/DITTA01.properties"), "tariffa=25.00\ndiritti=5.00\n");
		Path run = Path.of(System.getProperty("jdk.net.hosts.file")).getParent();
		server = VendorServer.avvia(s, "127.0.0.2", 443, 80, run.resolve("server.p12"), "changeit".toCharArray());

		// what main and loadSettings prepare
		System.setProperty("jsse.enableSNIExtension", "false");
		variables.setPath(dir.resolve("prog").toString());
		IBSLog.pathFileLog = variables.pathFileLog;
		variables.encript = new StringEncrypter("DES");
		variables.nameAdmin = "DITTA01";
		// The assertion message names the request testProxy makes, shown if the service does not
		// answer.
		assertTrue(Util.testProxy(false), "GET https://sprt.vendor.example/test/proxy");
	}

	@AfterAll
	static void ferma() {
		server.ferma();
	}

	@Test
	void richiesteEAllegati() throws Exception {
		JSONArray r = Util.caricaRichiesteInFirma();
		// Only RCH0001 is returned, with the id from its properties.
		assertEquals(1, r.length(), r.toString());
		assertEquals(5, r.getJSONObject(0).getInt("id"));
		assertEquals("RCH0001", r.getJSONObject(0).getString("ng"));
		// The bare SEND_RCH command comes back completed with the full address, carrying the
		// company and the request number.
		assertEquals("SEND_RCH=https://a1.vendor.example/sprint/trasmetti-rch?na=DITTA01&ng=RCH0001",
				r.getJSONObject(0).getString("command"));
		JSONArray a = Util.caricaAllegatiRichiestaInFirma("RCH0001");
		// The attachments come back in the order of allegati.properties, with their flags.
		assertEquals("[{\"nomefile\":\"documento.txt\",\"firma\":\"S\"},{\"nomefile\":\"allegato.xml\",\"firma\":\"N\"}]",
				a.toString());
	}

	@Test
	void avvisiEFondo() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		// avvisi writes into this static field, so it must be set before the call.
		AppIBSignSCO.txtAvvisi = new StyledText(shell, 0);
		Util.avvisi();
		// data_pub 2025-01-02 09:30:00 is shown as 02/01/2025 09:30, then the title, then the
		// text, then a blank line.
		assertEquals("02/01/2025 09:30 - Manutenzione\nFermo sabato\n\n", AppIBSignSCO.txtAvvisi.getText());
		Util.caricaFondo();
		assertEquals("25.00", variables.tariffa);
		assertEquals("5.00", variables.diritti);
		shell.dispose();
	}

	@Test
	@SuppressWarnings("removal")
	void licenzaRifiutata() throws Exception {
		Display d = Display.getDefault();
		Runnable chiudi = new Runnable() { // closes the program's refusal message (its parent shell)
			public void run() {
				for (Shell s : d.getShells()) s.dispose();
				// Reschedules itself every 200 ms, so the refusal message is closed whenever it
				// appears.
				d.timerExec(200, this);
			}
		};
		d.timerExec(200, chiudi);
		// Allows everything except exit, which becomes a SecurityException carrying the status;
		// the test thus sees exit code 9 instead of the JVM stopping.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) { }
			@Override public void checkExit(int stato) { throw new SecurityException("exit " + stato); }
		});
		try {
			SecurityException e = assertThrows(SecurityException.class, () -> Util.controllaLicenza("ABCD-1234", "DITTA01"));
			assertEquals("exit 9", e.getMessage());
		} finally {
			System.setSecurityManager(null);
			// A delay of -1 cancels the pending runnable.
			d.timerExec(-1, chiudi);
		}
		// The service records the refused licence in its own register.
		String registro = Files.readString(dir.resolve("stato/ricevuti/registro.log"));
		assertTrue(registro.contains("controlla-licenza rifiutata: licenza \"ABCD-1234\""), registro);
	}

	@Test
	void proxyTolto() throws Exception {
		// "Test proxy" with a proxy that does not answer ("[TP01]", closed here), then with none
		Display d = Display.getDefault();
		Runnable chiudi = new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) s.dispose();
				d.timerExec(200, this);
			}
		};
		d.timerExec(200, chiudi);
		try {
			// A proxy on port 9 of the local address, which does not answer, makes testProxy fail.
			Files.writeString(Path.of(variables.pathFileConfProxy), "tipo=TPPROXY\nusaproxy=SI\nhost=127.0.0.2\nport=9\n");
			assertFalse(Util.testProxy(false));
			Files.writeString(Path.of(variables.pathFileConfProxy), "tipo=NESSUNO\nusaproxy=NO\n");
			// With no proxy configured the same check must succeed again.
			assertTrue(Util.testProxy(false));
		} finally {
			d.timerExec(-1, chiudi);
		}
	}

	@Test
	void utenteSalvatoERiletto() throws Exception {
		// A user saved to the users file must be found again by login and password.
		Util.scriviUtentiToFile(new IBSignUtente[] {new IBSignUtente("01", "Mario Rossi", "mario", "Segreta!1")}, variables.pathFileUtenti);
		assertEquals("Mario Rossi", Util.getUtente(variables.pathFileUtenti, "mario", "Segreta!1").getNome());
	}

	static void scrivi(Path f, String testo) throws Exception {
		Files.createDirectories(f.getParent());
		Files.writeString(f, testo);
	}
}
