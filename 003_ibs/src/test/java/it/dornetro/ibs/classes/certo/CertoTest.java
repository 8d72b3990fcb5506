/*
 * Integration tests that drive the application's portal classes against a local vendor web server
 * and a MariaDB test database. A static setup writes per-company credential, fee and dossier
 * property files into a temporary folder and starts the server on that folder; the tests then
 * expect those values back through the UI and database classes. GUI tests chain their steps
 * through CallBack results collected in a list, choosing each next step by how many results have
 * arrived, and a 60-second timer closes the shell so the wait always ends. Database tests key
 * their rows on a nanoTime-based name so reruns do not collide.
 */
package it.dornetro.ibs.classes.certo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.ibs.classes.rch.Richiesta;
import it.dornetro.ibs.classes.task.CallBack;
import it.dornetro.ibs.library.StringEncrypter;
import it.dornetro.mysql.RecordSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.vendor.VendorServer;

/**
 * Il portale Cert'O (stand-in stubs.vendor.PortaleCerto, raggiunto da WebKitGTK tramite
 * http_proxy=http://127.0.0.3:80 impostato da surefire) guidato da dial_Certo, dial_Certo_2,
 * browserCerto18122014 e stato_richiesteCertoLib; XMLCerto su un file RCH. Stati in wc04r su MariaDB (stubs/db/setup.sh).
 */
class CertoTest {
	/**
	 * Static, so every test shares the same folder; it is handed to the vendor server when it
	 * starts.
	 */
	@TempDir
	static Path stato;
	static VendorServer portale;

	@BeforeAll
	static void avvia() throws Exception {
		Files.createDirectories(stato.resolve("certo/pratiche"));
		// DITTA01 carries the full company data that the lookup test expects back; DITTA02's
		// password contains a semicolon, which the login dialog test types in.
		Files.writeString(stato.resolve("certo/DITTA01.properties"), "user=mario\npass=segreta\nprovincia=MI\nrea=1234567\n"
				+ "cf=01234567890\ndenominazione=Ditta Prova Srl\nsigla=SEDE\nindirizzo=Via Roma 1\ncomune=Milano\ncciaa=Milano\nsede=Sede di Milano\n");
		Files.writeString(stato.resolve("certo/DITTA02.properties"), "user=luigi\npass=seg;reta\n");
		Files.createDirectories(stato.resolve("fondo"));
		Files.writeString(stato.resolve("fondo/DITTA01.properties"), "tariffa=25.00\ndiritti=100.00\n");
		// pratiche gia' inviate, chiuse o respinte dalla camera (come le scrive un tester)
		pratica("CO9000001", "stato=Chiusa\nspedita=03-11-2025\nprotocollo=PTCO/1\nnumero_co=IT-555\ndata_rilascio=05-11-2025\ndiritti_riscossi=12\n");
		// Two dossiers in final states: the test of wc04r expects the protocol, CO number, fee and
		// release date of the first, and the rejection date and note of the second, to be copied
		// into the table.
		pratica("CO9000002", "stato=Respinta\nspedita=04-11-2025\nprotocollo=PTCO/2\ndata_respinta=06-11-2025\nnote=Fattura mancante\n");
		portale = VendorServer.avvia(stato, "127.0.0.3", 0, 80, null, null);
	}

	/**
	 * A page other than the home page, loaded before getFondo so that the fee must be read after
	 * navigating back.
	 */
	static final String PRATICHE = "http://praticacdor.infocamere.it/ptco/PraticheChiuse.action";

	static void pratica(String codice, String p) throws Exception {
		Files.createDirectories(stato.resolve("certo/pratiche/" + codice));
		// Each dossier belongs to DITTA01 through the na line written before the caller's
		// properties.
		Files.writeString(stato.resolve("certo/pratiche/" + codice + "/pratica.properties"), "na=DITTA01\n" + p);
	}

	@AfterAll
	static void ferma() {
		portale.ferma();
	}

	/** Login dalle credenziali ricordate in ditta_certo, stato delle richieste in wc04r (sconosciuta, chiusa, respinta); login rifiutato. */
	@Test
	void loginEStatoRichieste() throws Exception {
		IBSConnect conn = new IBSConnect("ibs", "localhost", "3306", "ibs", "ibs");
		// The password is stored DES-encrypted, as ditta_certo holds it, and na is made unique
		// with nanoTime so rows left by earlier runs are not matched.
		String pwd = new StringEncrypter("DES").encrypt("segreta"), na = "CERTO" + System.nanoTime();
		conn.query("INSERT INTO ditta_certo (dc1_NameAdmin, dc1_Rag1, dc1_Username, dc1_PasswordCrypt, dc1_Ricorda) VALUES ('" + na + "', 'Ditta', 'mario', '" + pwd + "', 'S')");
		// One unknown dossier code plus the two prepared above; the suffixes 0, A and B fix their
		// order under ORDER BY NomeGenerale, which the row indexes 0 to 2 below rely on.
		conn.query("INSERT INTO wc04r (wc04r_NomeGenerale, wc04r_NameAdmin, wc04r_RifCerto, wc04r_status) VALUES ('" + na + "0', '" + na + "', 'CO9999999', 'T'), ('"
				+ na + "A', '" + na + "', 'CO9000001', 'T'), ('" + na + "B', '" + na + "', 'CO9000002', 'T')");
		// The assertions that follow show that this single call both logs in and writes the
		// dossier states into wc04r.
		assertTrue(new stato_richiesteCertoLib(na, conn, conn, null).loginCerto("Ditta", false));
		RecordSet r = conn.query("SELECT wc04r_status AS s, wc04r_NumeroCO AS nco, wc04r_CostoCO AS costo, wc04r_DataRilascio AS ril, wc04r_NProtRilascio AS prot,"
				+ " wc04r_DtRespinta AS resp, wc04r_NoteRespinta AS note FROM wc04r WHERE wc04r_NameAdmin = '" + na + "' ORDER BY wc04r_NomeGenerale");
		// la pratica sconosciuta al portale: respinta oggi (data e ora troncate dal server non strict)
		assertEquals("R " + java.time.LocalDate.now() + " Pratica non inviata correttamente", String.join(" ", r.getValue(0, "s"), r.getValue(0, "resp"), r.getValue(0, "note")));
		// Values are read through the SQL aliases; costo 12 comes from the dossier's
		// diritti_riscossi.
		assertEquals("A IT-555 12 2025-11-05 PTCO/1", String.join(" ", r.getValue(1, "s"), r.getValue(1, "nco"), r.getValue(1, "costo"), r.getValue(1, "ril"), r.getValue(1, "prot")));
		assertEquals("R 2025-11-06 Fattura mancante", String.join(" ", r.getValue(2, "s"), r.getValue(2, "resp"), r.getValue(2, "note")));

		// Only the stored password changes, so the same company must now fail to log in.
		conn.query("UPDATE ditta_certo SET dc1_PasswordCrypt = '" + new StringEncrypter("DES").encrypt("sbagliata") + "' WHERE dc1_NameAdmin = '" + na + "'");
		assertFalse(new stato_richiesteCertoLib(na, conn, conn, null).loginCerto("Ditta", false));
	}

	/** Credenziali scritte nel dialogo di accesso con "Ricorda": password con un punto e virgola; in ditta_certo solo cifrata. */
	@Test
	void loginDalDialogoERicorda() throws Exception {
		IBSConnect conn = new IBSConnect("ibs", "localhost", "3306", "ibs", "ibs");
		String na = "CERTO" + System.nanoTime();
		Display d = Display.getDefault();
		// The timer is armed before loginCerto runs and re-arms itself every 500 ms until a shell
		// whose title starts with Accesso exists, then fills and submits it from the event loop.
		d.timerExec(500, new Runnable() {
			public void run() {
				for (Shell s : d.getShells())
					if (s.getText().startsWith("Accesso")) {
						List<Text> campi = new ArrayList<>();
						for (Control c : s.getChildren()) {
							// Text fields are taken in child order: the first must be the user
							// name, the second the password.
							if (c instanceof Text t) campi.add(t);
							if (c instanceof Button b && b.getText().equals("Ricorda")) b.setSelection(true);
						}
						campi.get(0).setText("luigi");
						campi.get(1).setText("seg;reta");
						for (Control c : s.getChildren())
							if (c instanceof Button b && b.getText().equals("Entra")) {
								b.notifyListeners(SWT.Selection, new Event()); // il dialogo si chiude
								return;
							}
					}
				d.timerExec(500, this);
			}
		});
		assertTrue(new stato_richiesteCertoLib(na, conn, conn, null).loginCerto("Ditta Due", false));
		RecordSet r = conn.query("SELECT dc1_Username AS u, dc1_PasswordCrypt AS pc, dc1_Password AS p, dc1_Ricorda AS ric FROM ditta_certo WHERE dc1_NameAdmin = '" + na + "'");
		// The brackets make an empty plain dc1_Password column visible in the compared string,
		// while the encrypted column must decrypt back to the typed password, semicolon included.
		assertEquals("luigi seg;reta [] S", r.getValue(0, "u") + " " + new StringEncrypter("DES").decrypt(r.getValue(0, "pc")) + " [" + r.getValue(0, "p") + "] " + r.getValue(0, "ric"));
	}

	/** Fondo Telemaco sulla home, ricerca dell'impresa per provincia e REA (popup) e suo codice fiscale. */
	@Test
	void ricercaImpresaEFondo() {
		List<Object> esiti = new ArrayList<>();
		dial_Certo certo = new dial_Certo(new Shell(), SWT.DIALOG_TRIM);
		// A one-element array lets the lambda refer to itself when it passes back(...) for the
		// next step.
		Consumer<Object>[] poi = new Consumer[1];
		poi[0] = esito -> {
			esiti.add(esito);
			// Each result is appended first, so the new size picks the step: after the login the
			// fee is read, after the fee the company lookup runs, and after the lookup the shell
			// closes.
			switch (esiti.size()) {
				case 1 -> { // from another page: getFondo waits for the home page
					certo.browser.setUrl(PRATICHE);
					dopoCaricamento(certo.browser, () -> certo.getFondo(back(esiti, poi[0])));
				}
				case 2 -> dopoCaricamento(certo.browser, () -> certo.datiDitta(back(esiti, poi[0]), "MI", "1234567"));
				// asyncExec defers the close until the current callback has returned.
				case 3 -> Display.getDefault().asyncExec(certo.shell::close);
			}
		};
		// The chain starts when the dialog's browser reports a completed page load.
		certo.progressMaster = new ProgressAdapter() {
			public void completed(ProgressEvent e) {
				certo.loginCerto(back(esiti, poi[0]), "mario", "segreta");
			}
		};
		// After 60 seconds the shell is closed even if a step never answers, so the wait ends and
		// the assertions report whatever results arrived.
		Display.getDefault().timerExec(60000, () -> { if (!certo.shell.isDisposed()) certo.shell.close(); });
		certo.open(false);
		assertEquals(true, esiti.get(0));
		Object[] ditta = (Object[]) esiti.get(2);
		// The expected text fixes both values exactly as they print: the list form of element 1
		// and the fiscal code in element 2.
		assertEquals("[Ditta Prova Srl##Via Roma 1 Milano##SEDE]; 01234567890", ditta[1] + " " + ditta[2]); // elenco e codice fiscale
		Object[] fondo = (Object[]) esiti.get(1);
		assertEquals("25.00 100.00", fondo[0] + " " + fondo[1]);
	}

	/**
	 * Successes go to the step lambda when one is given, otherwise straight into esiti; onError
	 * also records the exception in esiti, so a failure shows up as an unexpected element in the
	 * compared lists.
	 */
	static CallBack<Object, Object> back(List<Object> esiti, Consumer<Object> poi) {
		return new CallBack<Object, Object>() {
			public void onStart(Object o) { }
			public void onSucces(Object o) { if (poi != null) poi.accept(o); else esiti.add(o); }
			public void onError(Exception e) { esiti.add(e); e.printStackTrace(); }
		};
	}

	/** Runs r once the browser has loaded the page it was sent to. */
	static void dopoCaricamento(Browser browser, Runnable r) {
		// Polls every 500 ms until the browser's complete data flag is TRUE and then runs r once;
		// nothing in this test sets that flag.
		Display.getDefault().timerExec(500, () -> {
			if (Boolean.TRUE.equals(browser.getData("complete"))) r.run();
			else dopoCaricamento(browser, r);
		});
	}

	/** dial_Certo_2: accesso rifiutato, poi accettato; il fondo letto dalla home anche partendo da un'altra pagina. */
	@Test
	void certo2AccessoEFondo() {
		List<Object> esiti = new ArrayList<>();
		dial_Certo_2 certo = new dial_Certo_2(new Shell(), SWT.DIALOG_TRIM);
		Consumer<Object>[] poi = new Consumer[1];
		poi[0] = esito -> {
			esiti.add(esito);
			switch (esiti.size()) {
				// Here the first result is the login made with the wrong password (false), so the
				// first step retries with the correct one before the fee is read.
				case 1 -> certo.loginCerto(back(esiti, poi[0]), "mario", "segreta");
				case 2 -> {
					certo.browser.setUrl(PRATICHE);
					dopoCaricamento(certo.browser, () -> certo.getFondo(back(esiti, poi[0])));
				}
				case 3 -> Display.getDefault().asyncExec(certo.shell::close);
			}
		};
		certo.progressMaster = new ProgressAdapter() {
			public void completed(ProgressEvent e) {
				certo.loginCerto(back(esiti, poi[0]), "mario", "sbagliata");
			}
		};
		Display.getDefault().timerExec(60000, () -> { if (!certo.shell.isDisposed()) certo.shell.close(); });
		certo.open(false);
		assertEquals(List.of(false, true), esiti.subList(0, 2));
		Object[] fondo = (Object[]) esiti.get(2);
		assertEquals("25.00 100.00", fondo[0] + " " + fondo[1]);
	}

	/** browserCerto18122014: accesso rifiutato, poi accettato; lo stato di due pratiche, una dopo l'altra, poi la richiamata. */
	@Test
	void browserCertoStatoDiPiuPratiche() {
		List<Object> esiti = new ArrayList<>();
		Shell shell = new Shell();
		browserCerto18122014 certo = new browserCerto18122014(shell, SWT.NONE);
		// No dialog open() is used here: this test opens its own shell and runs the dispatch loop
		// below.
		shell.open();
		ArrayList<LinkedHashMap<String, Object>> pratiche = new ArrayList<>();
		for (String codice : new String[] {"CO9000001", "CO9000002"})
			pratiche.add(new LinkedHashMap<>(Map.of("codicePratica", codice)));
		certo.userID = "mario";
		certo.password = "sbagliata";
		// back() hands each success to this lambda, which appends it and picks the next action by
		// the list size.
		certo.back = back(esiti, esito -> {
			esiti.add(esito);
			switch (esiti.size()) {
				case 1 -> {
					certo.password = "segreta";
					certo.login();
				}
				// Both dossiers are passed in one call, and the third result must be this same
				// list, as the final assertion checks.
				case 2 -> certo.getStatoRichiesta(pratiche);
				case 3 -> Display.getDefault().asyncExec(shell::close);
			}
		});
		// The first login starts only after the browser reports its initial page as loaded.
		dopoCaricamento(certo.browser, certo::login);
		Display.getDefault().timerExec(60000, () -> { if (!shell.isDisposed()) shell.close(); });
		// Dispatches events until the last step or the 60-second timer disposes the shell.
		while (!shell.isDisposed())
			if (!Display.getDefault().readAndDispatch()) Display.getDefault().sleep();
		assertEquals(List.of(false, true, pratiche), esiti);
	}

	/** XMLCerto: la domanda CO dal file RCH. */
	@Test
	void xmlDaRch(@TempDir Path dir) throws Exception {
		Richiesta ric = new Richiesta("Certificato di origine", dir.resolve("R1.RCH").toString());
		// Box 0 must come out as Speditore, and box 2's comma-separated countries as separate
		// uppercased Paese elements, according to the checks below.
		ric.getRiquadro(0).setContent("Ditta Prova Srl Via Roma 1");
		ric.getRiquadro(2).setContent("Italia, Francia");
		ric.getRiquadro(5).setContent("100 casse di vino");
		ric.getVarie().setPaeseDest("Svizzera");
		ric.getRetroRCH().setDica1("Italia");
		it.dornetro.ibs.classes.rch.FatturaVendita fv = new it.dornetro.ibs.classes.rch.FatturaVendita();
		fv.setnFatt("12");
		fv.setData("01/02/2024");
		ric.addFattVend(fv);
		ric.store();
		// A missing RCH file must already fail in the constructor, before write is ever called.
		assertThrows(IOException.class, () -> new XMLCerto(dir.resolve("manca.RCH").toString(), dir.resolve("manca.xml").toString()));
		XMLCerto x = new XMLCerto(dir.resolve("R1.RCH").toString(), dir.resolve("R1.xml").toString());
		x.setProvincia("MI");
		x.setRea("1234567");
		x.setCf("01234567890");
		x.setDenominazione("Ditta Prova Srl");
		x.write("CO");
		String xml = Files.readString(dir.resolve("R1.xml"));
		// Each fragment is searched for on its own, so element order and whitespace do not matter;
		// names are expected in upper case, e.g. Svizzera as SVIZZERA.
		for (String s : new String[] {"mob_ptco_CO.xsl", "<TIPOPRATICA>CO</TIPOPRATICA>", "<Provincia siglaProv=\"MI\"/>", "<Numero>1234567</Numero>",
				"<Speditore>Ditta Prova Srl Via Roma 1</Speditore>", "nomePaeseDestinazione=\"SVIZZERA\"", "<Paese>ITALIA</Paese>", "<Paese>FRANCIA</Paese>",
				"<ORIGINEMERCE>ORCOM</ORIGINEMERCE>", "<PaeseComunitario>ITALIA</PaeseComunitario>", "numero=\"12\""})
			assertTrue(xml.contains(s), s + " in " + xml);
	}
}
