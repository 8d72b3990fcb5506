/*
 * Checks in the background, at most once a day, whether the download service lists a newer
 * revision than the running one, and if so asks the user whether to open the download page. The
 * constructor captures the default Display and starts a daemon thread that runs run. The question
 * is posted through asyncExec because SWT widgets may only be built on the UI thread. The check
 * time is saved in the preferences before the request, so a failed request still counts for that
 * day. Any error is only logged.
 */
package it.dornetro.IBSignSCO.ui;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSLog;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

/**
 * Controlla in background se e' disponibile una revisione del programma piu' recente
 * di AppIBSignSCO.REVISION e propone la pagina di download
 */
public class UpdateCheck implements Runnable {

	// risponde con la revisione (prima riga) e l'indirizzo della pagina di download (seconda riga)
	private static final String urlVersione = "https://a1.vendor.example/ibsignsco/versione";
	/**
	 * 86,400,000 ms; the product is computed in int and fits.
	 */
	private static final long UN_GIORNO = 24 * 60 * 60 * 1000;
	private Display display;

	public UpdateCheck() {
		display = Display.getDefault();
		Thread t = new Thread(this);
		// A daemon thread never keeps the JVM alive when the program exits.
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		try {
			//non ricontrolla prima di un giorno dall'ultimo controllo
			long ora = System.currentTimeMillis();
			String ultimo = PreferencesData.get("update.last");
			// E.g. a last check 3,600,000 ms ago is under one day, so the method returns without
			// any request.
			if (ultimo != null && ora - Long.parseLong(ultimo) < UN_GIORNO) return;
			PreferencesData.set("update.last", String.valueOf(ora));
			PreferencesData.save();

			HttpResponse<String> resp = Unirest.get(urlVersione).asString();
			if (resp.getStatus() != 200) return;
			// Splits on newlines, swallowing the whitespace around them, so "\r\n" endings and
			// padded lines still give exactly [revision, page].
			String[] righe = resp.getBody().trim().split("\\s*\n\\s*");
			int ultima = Integer.parseInt(righe[0].trim());
			String pagina = righe[1].trim();

			// Checking isDisposed means nothing is queued on a display that has already shut down.
			if (ultima > Integer.parseInt(AppIBSignSCO.REVISION) && !display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						MessageBox mb = new MessageBox(new Shell(display), SWT.YES | SWT.NO | SWT.ICON_INFORMATION);
						mb.setText(variables.labelversion);
						mb.setMessage("\u00c8 disponibile una nuova versione del programma (revisione " + ultima + ").\nAprire la pagina di download?");
						if (mb.open() == SWT.YES) {
							try {
								Desktop.getDesktop().browse(new URI(pagina));
							} catch (Exception e) {
								IBSLog.writeLog("[UC01] " + e.getMessage());
							}
						}
						// Disposes the parent Shell created just for the message, whatever the
						// answer.
						mb.getParent().dispose();
					}
				});
			}
		} catch (Exception e) {
			IBSLog.writeLog("[UC00] " + e.getMessage());
		}
	}
}
