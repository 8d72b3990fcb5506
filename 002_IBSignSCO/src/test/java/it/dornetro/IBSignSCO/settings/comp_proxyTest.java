/*
 * Checks the proxy settings round trip. After the paths are set as at start, the Proxy page is
 * filled in and saved with finalSave, and variables.loadProxy must read the same values back. The
 * password must be stored encrypted. The Text fields are found by scanning the page's children in
 * order, so the test depends on the page's layout order: server, port, user, password.
 */
package it.dornetro.IBSignSCO.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.StringEncrypter;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Avvio: percorsi del programma e proxy salvato dalla pagina Proxy, riletto da loadProxy
 */
class comp_proxyTest {

	@TempDir
	Path cartella;

	@Test
	void proxySalvatoERiletto() throws Exception {
		// come main prima del controllo della licenza
		variables.setPath(cartella.toString());
		IBSLog.pathFileLog = variables.pathFileLog;
		variables.encript = new StringEncrypter("DES");
		// setPath creates the temp folder, and a fresh folder has no proxy file yet.
		assertTrue(new File(variables.pathTemp).isDirectory());
		assertFalse(new File(variables.pathFileConfProxy).exists());

		Shell shell = new Shell(Display.getDefault());
		try {
			comp_proxy c = new comp_proxy(shell, SWT.NONE);
			c.loadContent();
			comp_proxy.btnProxy.setSelection(true);
			// setSelection fires no event, so the Selection listener is notified by hand to enable
			// the fields.
			comp_proxy.btnProxy.notifyListeners(SWT.Selection, null);
			// campi nell'ordine della pagina: server, porta, username, password
			List<Text> campi = new ArrayList<Text>();
			for (Control ctl : c.getChildren())
				if (ctl instanceof Text) campi.add((Text) ctl);
			campi.get(0).setText("proxy.ditta.lan");
			campi.get(1).setText("3128");
			campi.get(2).setText("mario");
			campi.get(3).setText("Segreta!42");
			assertTrue(c.finalSave());
		} finally {
			shell.dispose();
		}

		// nel file la password e' cifrata
		String file = new String(Files.readAllBytes(new File(variables.pathFileConfProxy).toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(file.contains("Segreta!42"));
		Properties prop = new Properties();
		prop.load(new StringReader(file));
		// Relies on encrypt giving the same output for the same input, so the stored value equals
		// a fresh encryption.
		assertEquals(variables.encript.encrypt("Segreta!42"), prop.getProperty("pass"));

		variables.loadProxy();
		assertTrue(variables.usaproxy);
		assertEquals("proxy.ditta.lan", variables.hostproxy);
		assertEquals("3128", variables.portproxy);
		assertEquals("mario", variables.userproxy);
		assertEquals("Segreta!42", variables.passproxy);
		// loadProxy also configures httpRequ, with the decrypted password.
		assertEquals("proxy.ditta.lan", variables.httpRequ.getHostproxy());
		assertEquals("Segreta!42", variables.httpRequ.getPass());
	}
}
