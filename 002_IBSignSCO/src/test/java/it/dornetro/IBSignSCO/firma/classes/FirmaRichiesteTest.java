/*
 * Drives the sign-and-send flow for requests end to end. A request folder tree is written under a
 * temp state folder and the local vendor service is started on it. ScannerRichieste then loads the
 * requests, the helper firma builds the row the dialog would build, and FirmaRichieste signs and
 * sends it with the test token. Tests check what reached the service's received folder, the state
 * written back to richiesta.properties and which local files remain. All tests share static state:
 * the server, the Display, and one dial_attesafirma whose widgets are also assigned to
 * dial_richiesteSCO's static fields. eventi pumps the event loop after each test, so queued UI
 * work and any alert run and close.
 */
package it.dornetro.IBSignSCO.firma.classes;

import static it.dornetro.IBSignSCO.library.ServizioProva.scrivi;
import static org.junit.jupiter.api.Assertions.*;

import it.dornetro.IBSignSCO.firma.dial_attesafirma;
import it.dornetro.IBSignSCO.library.ServizioProva;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.ui.PreferencesData;
import it.dornetro.IBSignSCO.ui.richiesteSCO.dial_richiesteSCO;
import it.dornetro.ibs.classes.rch.Allegato;
import it.dornetro.ibs.classes.rch.FatturaVendita;
import it.dornetro.ibs.classes.rch.Richiesta;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.bouncycastle.cms.CMSSignedData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.vendor.VendorServer;

/**
 * "Visualizza e firma richieste": requests loaded by ScannerRichieste, signed on the device
 * stand-in by FirmaRichieste as dial_richiesteSCO joins them, sent to the vendor service stand-in.
 */
class FirmaRichiesteTest {
	/**
	 * Static, so BeforeAll, AfterAll and every test share one folder for the whole class.
	 */
	@TempDir static Path dir;
	static Path stato, ric;
	static VendorServer server;
	static Shell shell;
	static dial_attesafirma attesa;

	@BeforeAll
	static void avvia() throws Exception {
		stato = dir.resolve("stato");
		ric = stato.resolve("richieste/DITTA01");
		// RCH0001 is sent with SEND_RCH: one file to sign (S) and one sent as it is (N).
		richiesta("RCH0001", "SEND_RCH", "documento.txt=S\nnota.txt=N\n");
		scrivi(ric.resolve("RCH0001/documento.txt"), "da firmare\n");
		scrivi(ric.resolve("RCH0001/nota.txt"), "non firmare\n");
		richiestaCerto("R0000123");
		// RCH0003 has no command and no attachment list; it is only used to be sent back.
		richiesta("RCH0003", "", "");
		scrivi(ric.resolve("RCH0003/doc.txt"), "x");
		// RCH0004 is the request signed with a wrong PIN.
		richiesta("RCH0004", "SEND_RCH", "");
		scrivi(ric.resolve("RCH0004/pin.txt"), "pin errato");
		// Settings for DITTA01 with empty user and pass, so the credentials have to be typed into
		// the dialog.
		scrivi(stato.resolve("certo/DITTA01.properties"), "user=\npass=\nrea=1\nprovincia=MI\ncf=X\ndenominazione=Ditta Prova Srl\n"
				+ "sigla=DP\ncciaa=MI\nsede=Milano\ntipoinvio=1\nindirizzo=Via Roma 1\ncomune=Milano\ncap=20100\nprov=MI\n");
		server = ServizioProva.avvia(stato, dir.resolve("prog"), "DITTA01");

		// what main and loadSettings prepare: Cert'O data (no credentials yet: dial_Certo asks them), preferences, the device
		variables.useCerto = true;
		// Fires once after 500 ms, while verificaDatiCerto waits for credentials. It fills the
		// Text children of each open shell, in order, with user and password, then presses
		// "Accedi". It must be scheduled before the call that opens the dialog.
		Display.getDefault().timerExec(500, () -> {
			for (Shell s : Display.getDefault().getShells()) {
				String[] testi = {"mario.rossi", "Cert0!pw"};
				int i = 0;
				for (Control c : s.getChildren())
					if (c instanceof Text) ((Text) c).setText(testi[i++]);
					else if (c instanceof Button && ((Button) c).getText().equals("Accedi")) {
						c.notifyListeners(SWT.Selection, null);
						return;
					}
			}
		});
		// The credentials typed here are the ones sendCerto later finds at the start of the CSV.
		Util.verificaDatiCerto();
		PreferencesData.init(null);
		PreferencesData.set("path.archiviazione", dir.resolve("archivio").toString());
		Files.createDirectories(dir.resolve("archivio"));
		// Detects the devices and selects the first, which FirmaRichieste signs with.
		Util.rilevaDispositivi();
		Util.setDispSelected(0);

		// the labels the background tasks update, as the dialogs have them
		shell = new Shell(Display.getDefault());
		attesa = new dial_attesafirma(shell, 0);
		// A single ProgressBar and a single Label are shared by all the progress fields that the
		// background tasks update, so those updates find live widgets without opening the dialogs.
		attesa.progFile = attesa.progTot = dial_richiesteSCO.progressBar = new ProgressBar(shell, 0);
		attesa.lblFrase = attesa.lblPercent = attesa.lblAvanzamento = attesa.lblFirmaRichiesta = attesa.lblFirmaFile
				= dial_richiesteSCO.lbstimp = dial_richiesteSCO.lbPercent = new Label(shell, 0);
	}

	@AfterEach
	void eventi() {
		Display d = Display.getDefault();
		// Any other shell, such as an alert, is disposed after 300 ms.
		d.timerExec(300, () -> { for (Shell s : d.getShells()) if (s != shell) s.dispose(); }); // an alert, if any
		boolean[] fine = {false};
		d.timerExec(1000, () -> fine[0] = true);
		while (!fine[0]) if (!d.readAndDispatch()) d.sleep();
	}

	@AfterAll
	static void ferma() {
		shell.dispose();
		server.ferma();
	}

	@Test
	void sendRch() throws Exception {
		ArrayList<Object[]> f = firma("RCH0001", "12345678");
		// The last element of the first result row is the outcome: "OK" on success, "ERROR: ..."
		// otherwise.
		assertEquals("OK", f.get(0)[f.get(0).length - 1]);
		// Only documento.txt was flagged S, so only it arrives as a .p7m, and its content must be
		// the original text.
		byte[] p7m = Files.readAllBytes(stato.resolve("ricevuti/DITTA01/RCH0001/documento.txt.p7m"));
		assertEquals("da firmare\n", new String((byte[]) new CMSSignedData(p7m).getSignedContent().getContent()));
		assertTrue(Files.readString(ric.resolve("RCH0001/richiesta.properties")).contains("stato=trasmessa"));
	}

	@Test
	void sendCerto() throws Exception {
		ArrayList<Object[]> f = firma("R0000123", "12345678");
		assertEquals("OK", f.get(0)[f.get(0).length - 1]);
		Set<String> voci = new TreeSet<>();
		// The received zip must hold the RCH, the signed XML, the ini, both PDFs and a generated
		// CSV.
		try (ZipFile z = new ZipFile(stato.resolve("ricevuti/DITTA01/R0000123/R0000123.zip").toFile())) {
			z.stream().forEach(e -> voci.add(e.getName()));
			String csv = new String(z.getInputStream(z.getEntry("R0000123.csv")).readAllBytes());
			assertTrue(csv.startsWith("mario.rossi,Cert0!pw,1,MI,"), csv); // the credentials typed in dial_Certo
		}
		assertEquals(Set.of("R0000123.RCH", "R0000123.xml.p7m", "R0000123_DTEX.ini", "R0000123_F1.pdf", "R0000123_1.pdf",
				"R0000123.csv"), voci);
		// After success the request is closed, the signed XML is copied to path.archiviazione and
		// the local RCH copy is removed.
		assertTrue(Files.readString(ric.resolve("R0000123/richiesta.properties")).contains("stato=chiusa"));
		assertTrue(Files.exists(dir.resolve("archivio/R0000123.xml.p7m")));
		assertFalse(Files.exists(Path.of(variables.pathData, "DITTA01", "R0000123.RCH")));
	}

	@Test
	void certoUploadRifiutato() throws Exception {
		richiestaCerto("R0000124");
		// A directory at the zip's target path makes the service's write fail, so the upload gets
		// a 500 and the local working files are kept.
		Files.createDirectories(stato.resolve("ricevuti/DITTA01/R0000124/R0000124.zip")); // the service cannot store the zip: 500
		ArrayList<Object[]> f = firma("R0000124", "12345678");
		assertTrue(f.get(0)[f.get(0).length - 1].toString().startsWith("ERROR: "));
		assertTrue(Files.exists(Path.of(variables.pathData, "DITTA01", "R0000124.RCH")));
		assertTrue(Files.exists(Path.of(variables.pathData, "DITTA01", "R0000124_DTEX.ini")));
	}

	@Test
	void firmaFileUploadRifiutato() throws Exception {
		scrivi(ric.resolve("RCH0007/richiesta.properties"), "descr=File da firmare\nrag=Ditta Prova Srl\n"
				+ "datai=2025-01-10 10:00:00\nserver=S\ncommand=\nproc=FIRMA\n");
		scrivi(ric.resolve("RCH0007/allegati.properties"), "a.txt=S\nb.txt=S\n");
		scrivi(ric.resolve("RCH0007/a.txt"), "a");
		scrivi(ric.resolve("RCH0007/b.txt"), "b");
		// The same trick for the first file only: one failed upload out of two is enough for an
		// ERROR result and no "stato=firmata".
		Files.createDirectories(stato.resolve("ricevuti/DITTA01/RCH0007/a.txt.p7m")); // the first upload fails (500), the second works
		ArrayList<Object[]> f = firma("RCH0007", "12345678");
		assertTrue(f.get(0)[f.get(0).length - 1].toString().startsWith("ERROR: "));
		assertFalse(Files.readString(ric.resolve("RCH0007/richiesta.properties")).contains("stato=firmata"));
	}

	@Test
	void sendRchUrlSenzaSchema() throws Exception {
		// The SEND_RCH address starts with "//" and has no scheme; the send must still succeed.
		richiesta("RCH0008", "SEND_RCH=//a1.vendor.example/sprint/trasmetti-rch?na=DITTA01&ng=RCH0008", "");
		scrivi(ric.resolve("RCH0008/doc.txt"), "x");
		ArrayList<Object[]> f = firma("RCH0008", "12345678");
		assertEquals("OK", f.get(0)[f.get(0).length - 1]);
		assertTrue(Files.readString(ric.resolve("RCH0008/richiesta.properties")).contains("stato=trasmessa"));
	}

	@Test
	void scaricaAllegati() throws Exception {
		richiesta("RCH0005", "", "");
		// A name with spaces, an ampersand and an accented letter must be downloaded under the
		// same name.
		scrivi(ric.resolve("RCH0005/offerta & ordine è.txt"), "offerta");
		// RCH0006 lists a file that is not in its folder, so it must be missing from the loaded
		// rows while RCH0005 is present.
		richiesta("RCH0006", "", "manca.txt=S\n");
		ArrayList<Object[]> r = new ScannerRichieste("DITTA01").call();
		assertEquals("[RCH0005]", r.stream().map(x -> x[4]).filter(x -> x.equals("RCH0005") || x.equals("RCH0006")).toList().toString());
		assertEquals("offerta", Files.readString(Path.of(variables.pathData, "DITTA01", "offerta & ordine è.txt")));
	}

	@Test
	void ricaricaDispositiviModalitaServer() throws Exception {
		// the requests dialog as open() builds it in server mode (eventi disposes it); the labels of the other cases are kept
		Object[] etichette = {dial_richiesteSCO.progressBar, dial_richiesteSCO.lbstimp, dial_richiesteSCO.lbPercent};
		variables.modalitaServer = true;
		try {
			// Reflection reaches the non-public createContents and builds the dialog's widgets
			// without open().
			Method m = dial_richiesteSCO.class.getDeclaredMethod("createContents");
			m.setAccessible(true);
			m.invoke(new dial_richiesteSCO(shell, SWT.NONE));
			for (Control c : dial_richiesteSCO.shell.getChildren())
				if (c instanceof Button && ((Button) c).getText().equals("Ricarica dispositivi di firma")) c.notifyListeners(SWT.Selection, null);
		} finally {
			variables.modalitaServer = false;
			dial_richiesteSCO.progressBar = (ProgressBar) etichette[0];
			dial_richiesteSCO.lbstimp = (Label) etichette[1];
			dial_richiesteSCO.lbPercent = (Label) etichette[2];
		}
	}

	@Test
	void riportaInCompilazione() throws Exception {
		// Sending RCH0003 back with a note removes it from the requests in signing and stores the
		// note in its properties.
		Util.respingirichiestaIBSign("manca la fattura", "", "RCH0003", "");
		assertFalse(Util.caricaRichiesteInFirma().toString().contains("RCH0003"));
		assertTrue(Files.readString(ric.resolve("RCH0003/richiesta.properties")).contains("note=manca la fattura"));
	}

	@Test
	void pinErrato() throws Exception {
		// A wrong PIN gives an empty result: the downloaded file stays unsigned locally, nothing
		// reaches the service and the request is still waiting to be signed.
		assertTrue(firma("RCH0004", "00000000").isEmpty());
		assertTrue(Files.exists(Path.of(variables.pathData, "DITTA01", "pin.txt")));
		assertFalse(Files.exists(Path.of(variables.pathData, "DITTA01", "pin.txt.p7m")));
		assertFalse(Files.exists(stato.resolve("ricevuti/DITTA01/RCH0004")));
		assertTrue(Util.caricaRichiesteInFirma().toString().contains("RCH0004"));
	}

	/** A Cert'O request: its RCH (one attachment, one invoice), the XML to sign, the DTEX ini and the PDFs. */
	static void richiestaCerto(String ng) throws Exception {
		// Only the XML is flagged S; the RCH, the ini and the PDFs are sent as they are.
		richiesta(ng, "SEND_CERTO=rchfile=" + ng + ".RCH&xmlfile=" + ng + ".xml",
				ng + ".RCH=N\n" + ng + ".xml=S\n" + ng + "_DTEX.ini=N\n" + ng + "_1.pdf=N\n" + ng + "_F1.pdf=N\n");
		// The RCH is written by Richiesta.store with one attachment and one invoice, whose
		// destination names match the PDFs created below.
		Richiesta r = new Richiesta("Certificato di origine", ric.resolve(ng + "/" + ng + ".RCH").toString());
		r.getHeader().setNg(ng);
		r.getHeader().setNomeDitta("Ditta Prova Srl");
		r.getHeader().setNameAdminDitta("DITTA01");
		Allegato al = new Allegato();
		al.setNumProg(1);
		al.setPathDest(ng + "_1.pdf");
		r.addAllegato(al);
		FatturaVendita fv = new FatturaVendita();
		fv.setNumProg(1);
		fv.setPathDest(ng + "_F1.pdf");
		r.addFattVend(fv);
		r.store();
		for (String f : new String[] {ng + ".xml", ng + "_DTEX.ini", ng + "_1.pdf", ng + "_F1.pdf"})
			scrivi(ric.resolve(ng + "/" + f), "<TIPOPRATICA>co</TIPOPRATICA> " + f);
	}

	static void richiesta(String ng, String command, String allegati) throws Exception {
		scrivi(ric.resolve(ng + "/richiesta.properties"), "descr=Richiesta " + ng + "\nrag=Ditta Prova Srl\n"
				+ "datai=2025-01-10 10:00:00\nserver=S\ncommand=" + command + "\nproc=\n");
		// With an empty string no allegati.properties is written, so the request has no attachment
		// list at all.
		if (!allegati.isEmpty()) scrivi(ric.resolve(ng + "/allegati.properties"), allegati);
	}

	/** ScannerRichieste loads the requests; the row of ng is made as dial_richiesteSCO.firmaFile makes it and signed. */
	@SuppressWarnings("unchecked")
	static ArrayList<Object[]> firma(String ng, String pin) throws Exception {
		// Shadows the static folder field; here it holds the rows passed to FirmaRichieste.
		ArrayList<Object[]> ric = new ArrayList<>();
		for (Object[] r : new ScannerRichieste("DITTA01").call()) {
			if (!r[4].equals(ng)) continue;
			ArrayList<String> src = new ArrayList<>(), dest = new ArrayList<>(), fileSend = new ArrayList<>();
			for (String[] a : (ArrayList<String[]>) r[5]) {
				// Each attachment is a {name, flag} pair. E.g. documento.txt=S and nota.txt=N give
				// src [documento.txt], dest [documento.txt.p7m] and fileSend [documento.txt.p7m,
				// nota.txt].
				if (a[1].equals("S")) { src.add(a[0]); dest.add(a[0] + ".p7m"); }
				fileSend.add(a[1].equals("S") ? a[0] + ".p7m" : a[0]);
			}
			// The row is assembled from the scanner row's columns in the order FirmaRichieste
			// reads them, with the three lists in between.
			ric.add(new Object[] {r[7], r[4], r[6], src.toArray(new String[0]), dest.toArray(new String[0]), "SpeedyCO", 0,
					r[8], r[1], r[9], r[10], r[11], fileSend});
		}
		// Exactly one row must match ng; the message names the request.
		assertEquals(1, ric.size(), ng);
		return new FirmaRichieste(ric, pin, attesa).call();
	}
}
