/*
 * Builds each settings page on a test shell, sets its widgets, calls finalSave, then runs riavvia
 * (loadSettings and loadProxy, as at start). It checks both the fields of variables and a freshly
 * loaded page. Dialogs and message boxes opened by the code are handled by robot, a Runnable
 * re-armed every 200 ms on the Display. The robot records and closes each MessageBox, answers Yes
 * to the one whose text is in si, and works through passi, a queue of button labels with texts to
 * type. avvia writes a fresh general config before every test, and ripristina resets the static
 * fields in variables that the tests change.
 */
package it.dornetro.IBSignSCO.ui;

import static org.junit.jupiter.api.Assertions.*;

import it.dornetro.IBSignSCO.firma.classes.PINSmartCard;
import it.dornetro.IBSignSCO.library.ServizioProva;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.settings.comp_DittaCard;
import it.dornetro.IBSignSCO.settings.comp_PIN;
import it.dornetro.IBSignSCO.settings.comp_arch;
import it.dornetro.IBSignSCO.settings.comp_generali;
import it.dornetro.IBSignSCO.settings.comp_impserver;
import it.dornetro.IBSignSCO.settings.comp_infoPostazione;
import it.dornetro.IBSignSCO.settings.comp_percorsi;
import it.dornetro.IBSignSCO.settings.dial_SettingProg;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.StringEncrypter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.vendor.VendorServer;

/**
 * The settings pages (Proxy: comp_proxyTest) saved and read back by the next start
 * (loadSettings run again), the start password, the PIN of the PIN page used by signing on the device
 * stand-in, the Cert'O credentials through the vendor stand-in; all behind the licence check.
 */
class ImpostazioniTest {
	/**
	 * An instance field, so each test gets an empty folder and its own settings files.
	 */
	@TempDir Path dir;
	Shell shell;
	/**
	 * Message texts in the order the robot saw them; tests compare the whole list.
	 */
	final List<String> messaggi = new ArrayList<String>();
	/**
	 * Each entry is {button label, String[] texts}. Entries are used in order, one per dialog, so
	 * a test queues them before the action that opens the dialog.
	 */
	final ArrayDeque<Object[]> passi = new ArrayDeque<Object[]>();
	/**
	 * Set by a test just before the question it wants answered Yes appears.
	 */
	String si = ""; // the question answered "Si"

	/* closes the program's messages (recorded); presses, in turn, the buttons of the dialogs that open */
	final Runnable robot = new Runnable() {
		// The shell on which a matching button was last seen. The robot acts only when it sees the
		// same shell again on a later tick, so the dialog has finished opening.
		Shell vista;
		public void run() {
			Display d = Display.getDefault();
			// Re-armed first, so every return below still leaves the robot running.
			d.timerExec(200, this);
			Object m = d.getData("org.eclipse.swt.internal.gtk.getModalDialog");
			// A box whose parent is already disposed is neither recorded nor closed again.
			if (m instanceof MessageBox && !((MessageBox) m).getParent().isDisposed()) {
				messaggi.add(((MessageBox) m).getMessage());
				if (si.equals(((MessageBox) m).getMessage())) try {
					// Emits the native GTK response signal with SWT.YES on the dialog's handle,
					// read through campo, as if Yes had been pressed.
					OS.g_signal_emit_by_name((long) campo(m, "handle"), OS.response, SWT.YES);
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				((MessageBox) m).getParent().dispose();
				return;
			}
			// peek, not poll: a step stays queued until its button is found enabled on a visible
			// shell.
			Object[] p = passi.peek();
			for (Shell s : d.getShells()) {
				Button b = p != null && s.isVisible() ? FirmaFileTest.pulsante(s, (String) p[0]) : null;
				if (b != null && b.isEnabled() && s != vista) vista = s; // acts at the next tick, the dialog open
				else if (b != null && b.isEnabled()) {
					// The step is used up, and the shell's direct visible Text children are filled
					// in child order. Extra fields beyond the given texts are left as they are.
					passi.poll();
					int i = 0;
					String[] testi = (String[]) p[1];
					for (Control c : s.getChildren())
						if (c instanceof Text && c.getVisible() && i < testi.length) ((Text) c).setText(testi[i++]);
					b.notifyListeners(SWT.Selection, null);
					return;
				}
			}
		}
	};

	@BeforeEach
	void avvia() throws Exception {
		// what main prepares before loadSettings, and a general config as the licence step leaves it
		variables.setPath(dir.resolve("prog").toString());
		IBSLog.pathFileLog = variables.pathFileLog;
		variables.encript = new StringEncrypter("DES");
		Properties p = new Properties();
		p.setProperty("TIPO-LIC", "N");
		p.setProperty("ISAG-CLIENT", "FALSE");
		p.setProperty("COD-LIC", "ABCD-1234");
		p.setProperty("CODICE-CLIENT", "DITTA01");
		// No start password (PASS_START empty), and certo set to N; credenzialiCerto turns certo
		// on itself.
		p.setProperty("NOME-CLIENT", "Ditta Prova Srl");
		p.setProperty("PASS_START", "");
		p.setProperty("certo", "N");
		IBSFileEncryptor.saveFilePropertiesEncripted(p, variables.pathFileConfGenerali);
		// The config just written is loaded before any page is built, as at a real start.
		riavvia();
		shell = new Shell(Display.getDefault());
		// The robot runs for the whole test, from the first tick after 200 ms.
		Display.getDefault().timerExec(200, robot);
	}

	@AfterEach
	void ripristina() {
		// Cancelled before the shell is disposed, so no tick runs against a test that has ended.
		Display.getDefault().timerExec(-1, robot);
		shell.dispose();
		// variables is static and shared by every test class, so each field the tests change is
		// reset here.
		variables.pinFirma = "";
		variables.attFolderPriv = false;
		variables.modalitaServer = false;
		variables.useCerto = false;
		variables.datiCerto.clear();
		variables.tipoconf = "";
	}

	@Test
	void generaliEPasswordAvvio() throws Exception {
		comp_generali c = new comp_generali(shell, SWT.NONE);
		c.loadContent();
		// campo reads the page's private widget by field name; the caller's type decides the cast.
		Button priv = campo(c, "ckFirmaPriv");
		priv.setSelection(true);
		priv.notifyListeners(SWT.Selection, null);
		String privata = dir.resolve("privata").toString();
		((Text) campo(c, "txtFolderPriv")).setText(privata);
		// finalSave returns true only when the page validated and saved.
		assertTrue(c.finalSave());
		// start password: new
		passi.add(new Object[] {"Salva", new String[] {"Avvio!1", "Avvio!1"}});
		Button pass = campo(c, "ckAbilitaPassStart");
		pass.setSelection(true);
		pass.notifyListeners(SWT.Selection, null);

		// After the restart, passLogin holds the start password read from the config.
		AppIBSignSCO a = riavvia();
		assertTrue(variables.attFolderPriv);
		assertEquals(privata, variables.pathFolderPriv);
		assertEquals("Avvio!1", campo(a, "passLogin"));
		c = new comp_generali(shell, SWT.NONE);
		c.loadContent();
		assertTrue(((Button) campo(c, "ckFirmaPriv")).getSelection());
		assertEquals(privata, ((Text) campo(c, "txtFolderPriv")).getText());
		assertTrue(((Button) campo(c, "ckAbilitaPassStart")).getSelection());
		// change, then delete
		passi.add(new Object[] {"Salva", new String[] {"Avvio!1", "Nuova#2", "Nuova#2"}});
		((Button) campo(c, "btnModificaPassword")).notifyListeners(SWT.Selection, null);
		// The change dialog takes the old password, then the new one twice; the restart shows the
		// new one was saved.
		assertEquals("Nuova#2", campo(riavvia(), "passLogin"));
		// Deleting asks only for the current password.
		passi.add(new Object[] {"Salva", new String[] {"Nuova#2"}});
		((Button) campo(c, "btnEliminaPassword")).notifyListeners(SWT.Selection, null);
		// Deleting the password also clears the checkbox.
		assertFalse(((Button) campo(c, "ckAbilitaPassStart")).getSelection());
		assertEquals("", campo(riavvia(), "passLogin"));
		// One confirmation each for create, change and delete, with the program's exact text.
		assertEquals(List.of("Operazione eseguita corrrettamente", "Operazione eseguita corrrettamente",
				"Operazione eseguita corrrettamente"), messaggi);
	}

	@Test
	void fileTemporaneiCancellati() throws Exception {
		// A snapshot of the decrypted temporary files that already exist, so only those created by
		// this test are compared.
		Set<String> prima = temporanei();
		comp_generali c = new comp_generali(shell, SWT.NONE);
		c.loadContent();
		((Button) campo(c, "ckFirmaPriv")).setSelection(true);
		// The private-folder checkbox with no folder fails validation, and the error box is
		// recorded.
		assertFalse(c.finalSave()); // no folder
		// The two passwords differ, so saving reports an error; the second step cancels the dialog
		// afterwards.
		passi.add(new Object[] {"Salva", new String[] {"Avvio!1", "Avvio!2"}});
		passi.add(new Object[] {"Annulla", new String[0]});
		Button pass = campo(c, "ckAbilitaPassStart");
		pass.setSelection(true);
		pass.notifyListeners(SWT.Selection, null);
		assertEquals(List.of("Non sono presenti i seguenti dati obbligatori:\n\nPath cartella Firma Privata non inserito\n",
				"Errore nell'inserimento delle password"), messaggi);
		// Equal sets show that every decrypted file created while saving was removed.
		assertEquals(prima, temporanei()); // the settings decrypted, the start password among them
	}

	@Test
	void passwordAvvioGiustaESbagliata() throws Exception {
		Properties p = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali);
		// Stored directly in the config, as if set earlier from the settings page.
		p.setProperty("PASS_START", "Avvio!1");
		IBSFileEncryptor.saveFilePropertiesEncripted(p, variables.pathFileConfGenerali);
		assertEquals("Avvio!1", campo(riavvia(), "passLogin")); // main then opens dial_Login
		// The wrong password first, then the right one; a single error message is expected in
		// between.
		passi.add(new Object[] {"Conferma", new String[] {"sbagliata"}});
		passi.add(new Object[] {"Conferma", new String[] {"Avvio!1"}});
		// open returns "OK" once the right password is confirmed.
		assertEquals("OK", new dial_Login(new Shell(Display.getDefault()), SWT.APPLICATION_MODAL).open());
		assertEquals(List.of("Errore: password non corretta"), messaggi);
	}

	@Test
	void postazioneDisattivaLicenza() throws Exception {
		comp_infoPostazione c = new comp_infoPostazione(shell, SWT.NONE);
		c.loadContent();
		assertEquals("ABCD-1234", ((Text) campo(c, "txtCodLicenza")).getText());
		// Disabling the licence deletes the general config file.
		FirmaFileTest.pulsante(c, "Disattiva licenza").notifyListeners(SWT.Selection, null);
		// the next start has no general config: main asks for the licence again
		assertFalse(new File(variables.pathFileConfGenerali).exists());
	}

	@Test
	void archiviazioneEPercorsi() throws Exception {
		comp_arch a = new comp_arch(shell, SWT.NONE);
		a.loadContent();
		// Each checkbox is selected and its listener fired, so the page reacts as it would to a
		// user click.
		for (String b : new String[] {"btnarcfileaut", "btnArchiviaDocumentiFirmati", "btnall", "btnArchiviaFileCon", "btnSuffisso"}) {
			((Button) campo(a, b)).setSelection(true);
			((Button) campo(a, b)).notifyListeners(SWT.Selection, null);
		}
		String archivio = dir.resolve("archivio").toString(), firmati = dir.resolve("firmati").toString();
		((Text) campo(a, "txtpathall")).setText(archivio);
		((Text) campo(a, "txtpresuf")).setText("_firmato");
		assertTrue(a.finalSave());
		comp_percorsi c = new comp_percorsi(shell, SWT.NONE);
		c.loadContent();
		((Text) campo(c, "txtPathArchiviazione")).setText(firmati);
		// The archive path is kept by the Percorsi page, apart from the Archiviazione page's own
		// folder.
		assertTrue(c.finalSave());

		riavvia();
		// The folder did not exist before the restart.
		assertTrue(new File(firmati).isDirectory()); // loadSettings makes the archive folder
		c = new comp_percorsi(shell, SWT.NONE);
		c.loadContent();
		assertEquals(firmati, ((Text) campo(c, "txtPathArchiviazione")).getText());
		a = new comp_arch(shell, SWT.NONE);
		a.loadContent();
		for (String b : new String[] {"btnarcfileaut", "btnArchiviaDocumentiFirmati", "btnall", "btnArchiviaFileCon", "btnSuffisso"})
			assertTrue(((Button) campo(a, b)).getSelection(), b);
		assertFalse(((Button) campo(a, "btnPrefisso")).getSelection());
		assertEquals(archivio, ((Text) campo(a, "txtpathall")).getText());
		assertEquals("_firmato", ((Text) campo(a, "txtpresuf")).getText());
	}

	@Test
	void impostazioniServer() throws Exception {
		comp_impserver c = new comp_impserver(shell, SWT.NONE);
		c.loadContent();
		Button ck = campo(c, "btnAbilitaModalitServer");
		ck.setSelection(true);
		ck.notifyListeners(SWT.Selection, null);
		((Text) campo(c, "txtSecondi")).setText("45");
		assertTrue(c.finalSave());
		// Cleared after saving, so the values asserted after riavvia come from the config and not
		// from memory.
		variables.modalitaServer = false;
		variables.secondiRicercaAuto = 0;

		riavvia();
		assertTrue(variables.modalitaServer);
		assertEquals(45, variables.secondiRicercaAuto);
		c = new comp_impserver(shell, SWT.NONE);
		c.loadContent();
		assertTrue(((Button) campo(c, "btnAbilitaModalitServer")).getSelection());
		assertEquals("45", ((Text) campo(c, "txtSecondi")).getText());
	}

	@Test
	void gestioneDispositiviEFirmatari() throws Exception {
		comp_DittaCard c = new comp_DittaCard(shell, SWT.NONE);
		c.loadContent();
		// The card reader list holds a single device.
		assertArrayEquals(new String[] {"Virtual PCD 00 00 #0"}, ((org.eclipse.swt.widgets.List) campo(c, "listDisp")).getItems());
		Button smart = campo(c, "ckSmartDitta"), ditta = campo(c, "ckFirmaDitta");
		assertFalse(smart.getSelection()); // CheckSmartDitta=N, tipoFirma=Ditta: loadSettings' defaults
		assertTrue(ditta.getSelection());
		smart.setSelection(true);
		ditta.setSelection(false);
		assertTrue(c.finalSave());
		// a card personalised earlier, then the device's signer and PIN (dial_PersDittaFirma asks the PIN, the .smc keeps both)
		Files.writeString(Path.of(variables.pathSmartCard, "DITTA01.smc"), "Ditta Prova Srl\nS1,Lettore 1,Mario Rossi,[PIN]\n");
		// The steps for Personalizzazione firmatari: add a row, confirm the PIN with Firma, then
		// leave with Esci.
		passi.add(new Object[] {"Aggiungi", new String[0]});
		passi.add(new Object[] {"Firma", new String[] {"12345678"}});
		passi.add(new Object[] {"Esci", new String[0]});
		FirmaFileTest.pulsante(c, "Personalizzazione firmatari").notifyListeners(SWT.Selection, null);
		String smc = Files.readString(Path.of(variables.pathSmartCard, "DITTA01.smc"));
		// The line already in the file is kept ahead of the new one.
		assertTrue(smc.startsWith("Ditta Prova Srl\nS1,Lettore 1,Mario Rossi,"), smc);
		// The new line has an empty first field, the reader name second and an empty third field.
		assertTrue(smc.contains("\n,Virtual PCD 00 00 #0,,"), smc);

		riavvia();
		assertTrue(variables.checkSmartCard);
		assertFalse(variables.usaFirmaDitta);
		c = new comp_DittaCard(shell, SWT.NONE);
		c.loadContent();
		assertTrue(((Button) campo(c, "ckSmartDitta")).getSelection());
		assertFalse(((Button) campo(c, "ckFirmaDitta")).getSelection());
		// Element 1 is the second field of the line whose first field matches: the empty key gives
		// the new reader, S1 the existing line.
		assertEquals("Virtual PCD 00 00 #0", Util.datiSmartCard("", "DITTA01")[1]);
		assertEquals("Lettore 1", Util.datiSmartCard("S1", "DITTA01")[1]);
		assertEquals(List.of(), messaggi);
	}

	/**
	 * Each row gives the radio field to select and the TipoSalvataggioPIN value it must write.
	 */
	@ParameterizedTest // "Locale", "Locale e LAN"
	@CsvSource({"radioLocale, Locale", "radioLocaleLan, LocaleLan"})
	void pinSalvatoUsatoInFirma(String modo, String tipo) throws Exception {
		Set<String> prima = temporanei();
		comp_PIN c = new comp_PIN(shell, SWT.NONE);
		c.loadContent();
		Combo disp = campo(c, "comboSmartCard");
		assertArrayEquals(new String[] {"Virtual PCD 00 00 #0"}, disp.getItems());
		// Queued before the device is chosen, because selecting it opens the PIN dialog.
		passi.add(new Object[] {"Firma", new String[] {"12345678"}}); // dial_pin, on choosing the device
		disp.select(0);
		disp.notifyListeners(SWT.Selection, null);
		Button salva = campo(c, "cksalvapin");
		salva.setSelection(true);
		salva.notifyListeners(SWT.Selection, null);
		((Button) campo(c, modo)).setSelection(true);
		assertTrue(c.finalSave());
		assertEquals(tipo, IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali).getProperty("TipoSalvataggioPIN"));

		// the program restarted: signing takes the saved PIN, nobody is asked for it
		variables.pinFirma = "";
		// pinFirma is cleared before the restart, so signing can only get the PIN from the saved
		// store.
		riavvia();
		String src = FirmaFileTest.scrivi(dir.resolve("doc"), "fattura.pdf");
		// A step that is used only if the PIN dialog opens; the assertion below checks it is still
		// queued.
		passi.add(new Object[] {"Annulla", new String[0]}); // dial_pin, if the PIN were asked
		AppIBSignSCO.shell = new Shell(Display.getDefault());
		new AppIBSignSCO().firmaFiles(new String[] {src}, new String[] {src + ".p7m"}, null);
		AppIBSignSCO.shell.dispose();
		assertEquals(1, passi.size(), "PIN asked");
		FirmaFileTest.verifica(src, src + ".p7m");
		// The signing path has put the saved PIN back into pinFirma.
		assertEquals("12345678", variables.pinFirma);
		assertEquals(List.of(), messaggi);
		assertEquals(prima, temporanei()); // the PIN decrypted
	}

	@Test
	void pinLocaleLanDb() throws Exception { // "Locale, LAN, DB IBS" as comp_PIN saves it
		PINSmartCard p = new PINSmartCard("Virtual PCD 00 00 #0");
		p.saveToLocaleLanDb("12345678", variables.pathData);
		// Saving and reading back go through the same object and the same reader name.
		assertEquals("12345678", p.getPINFromLocaleLanDb());
	}

	@Test
	void menuDaPaginaSenzaPannello() throws Exception {
		// a configuration type set: the first page, "Impostazioni IBSign", has no panel; the menu opens "Archiviazione"
		variables.tipoconf = "CONF1";
		// With tipoconf set, the dialog opens on a page without a panel.
		dial_SettingProg d = new dial_SettingProg(shell, SWT.DIALOG_TRIM);
		// Runs inside d.open()'s event loop: a MouseDown on the menu label, then disposing the
		// shell so open() returns.
		Display.getDefault().timerExec(500, () -> {
			try {
				for (Control l : ((Composite) campo(d, "menu")).getChildren())
					if (((CLabel) l).getText().equals("Archiviazione")) l.notifyListeners(SWT.MouseDown, new Event());
				((Shell) campo(d, "shell")).dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		d.open();
		// body holds the page now shown.
		assertTrue(campo(d, "body") instanceof comp_arch);
	}

	@Test
	void salvataggioRifiutatoNonChiude() throws Exception {
		// Generali with the private folder saved earlier; the folder cleared, then "Si" to saving on leaving the page, on Esci
		variables.attFolderPriv = true;
		// A saved folder is loaded into Generali, then cleared inside the timer so saving fails
		// validation.
		variables.pathFolderPriv = dir.toString();
		dial_SettingProg d = new dial_SettingProg(shell, SWT.DIALOG_TRIM);
		Object[] dopo = new Object[2];
		Display.getDefault().timerExec(500, () -> {
			try {
				((Text) campo(campo(d, "body"), "txtFolderPriv")).setText("");
				// Answered Yes; the save fails on the empty folder, so the page must stay.
				si = "Sono state apportate modifiche alle impostazioni, salvare i dati correnti?";
				for (Control l : ((Composite) campo(d, "menu")).getChildren())
					if (((CLabel) l).getText().equals("Proxy")) l.notifyListeners(SWT.MouseDown, new Event());
				// Read before leaving, to show Generali is still the page.
				dopo[0] = campo(d, "body");
				si = "Salvare le impostazioni?";
				Shell s = campo(d, "shell");
				FirmaFileTest.pulsante(s, "Esci").notifyListeners(SWT.Selection, null);
				// Recorded before the test disposes the shell itself.
				dopo[1] = s.isDisposed();
				s.dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		d.open();
		assertTrue(dopo[0] instanceof comp_generali, "page left, changes lost");
		assertEquals(false, dopo[1], "window closed, changes lost");
		// Two questions, each followed by the missing-folder error.
		assertEquals(4, messaggi.size(), messaggi.toString()); // each question, then the missing folder
	}

	@Test
	void credenzialiCerto() throws Exception {
		// Cert'O enabled for the user by the vendor (and by the licence: config key certo=S), no credentials
		Path stato = dir.resolve("stato");
		// The server's stored user record: empty user and password, with rea and cciaa set.
		ServizioProva.scrivi(stato.resolve("certo/DITTA01.properties"), "user=\npass=\nrea=123456\ncciaa=MI\n");
		VendorServer s = ServizioProva.avvia(stato, dir.resolve("prog"), "DITTA01");
		try {
			Properties p = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali);
			// Turning the key on in the config makes loadSettings set useCerto.
			p.setProperty("certo", "S");
			IBSFileEncryptor.saveFilePropertiesEncripted(p, variables.pathFileConfGenerali);
			riavvia();
			assertTrue(variables.useCerto);
			// The login dialog opened by verificaDatiCerto gets user and password; Accedi sends
			// them.
			passi.add(new Object[] {"Accedi", new String[] {"mario.rossi", "Cert0!pw"}});
			Util.verificaDatiCerto(); // opens dial_Certo
			assertTrue(passi.isEmpty());

			// the next start: dati-utente returns them
			variables.datiCerto.clear();
			// datiCerto is cleared before the restart, so the values below come back from the
			// server.
			riavvia();
			Util.verificaDatiCerto();
			assertTrue(variables.useCerto);
			// The first three entries are user, password and rea.
			assertEquals(List.of("mario.rossi", "Cert0!pw", "123456"), variables.datiCerto.subList(0, 3));
			assertEquals(List.of(), messaggi);
		} finally {
			// Stopped in finally, so a failing assertion does not leave the server running.
			s.ferma();
		}
	}

	/* the program's decrypted temporary files in the system's temp folder */
	static Set<String> temporanei() {
		// Files in java.io.tmpdir whose names start with tmpKey or impIBSign.
		return Set.of(new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("tmpKey") || n.startsWith("impIBSign")));
	}

	/* "the program restarted": what loadSettings and loadProxy read at start */
	static AppIBSignSCO riavvia() throws Exception {
		// A fresh instance; loadSettings writes its results into static variables and into the
		// instance's fields, such as passLogin.
		AppIBSignSCO a = new AppIBSignSCO();
		Method m = AppIBSignSCO.class.getDeclaredMethod("loadSettings");
		m.setAccessible(true);
		m.invoke(a);
		// Proxy settings are read separately, after loadSettings.
		variables.loadProxy();
		return a;
	}

	@SuppressWarnings("unchecked")
	static <T> T campo(Object o, String nome) throws Exception {
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
