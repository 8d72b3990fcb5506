/*
 * Shows an SWT dialog for the connected signing devices. open builds the window through
 * createContents, which adds a title label and an exit button and then calls carica to query the
 * smart card terminals. open then runs the event loop until the shell is disposed and returns
 * result. carica ends the whole process with code 9 when no terminal is found and with code 0 on a
 * connection error. Otherwise it prints each terminal's info to standard output rather than into
 * the window.
 */
package it.dornetro.IBSignSCO.settings;

import es.gob.jmulticard.apdu.connection.ApduConnectionException;
import es.gob.jmulticard.jse.smartcardio.SmartcardIoConnection;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_smartcard extends Dialog {

	protected Object result;
	protected Shell shell;
	public dial_smartcard(Shell parent, int style) {
		super(parent, style);
		// The dialog title comes from variables.labelversion, and createContents copies it onto
		// the shell.
		setText(variables.labelversion);
	}

	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This loop blocks the caller until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(820, 300);
		IBSAppUi.centraShell(shell);

		shell.setText(getText());
		
		CLabel lblSmartcardInserite = new CLabel(shell, SWT.NONE);
		lblSmartcardInserite.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblSmartcardInserite.setBounds(10, 10, 800, 27);
		lblSmartcardInserite.setText("Dispositivi di firma collegati (Smart Card, Token USB, ...)");
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			 public void widgetSelected(SelectionEvent e) {
				// This ends the whole JVM, not just the dialog.
				System.exit(0);
			}
		});
		btnEsci.setBounds(710, 237, 100, 29);
		btnEsci.setText("Esci");
		
		
		// open calls createContents before shell.open, so carica can end the process before the
		// window is ever shown.
		carica();
		
	}
	
	private void carica() {
		SmartcardIoConnection conn = new SmartcardIoConnection();
		try {
			final long[] terminals = conn.getTerminals(true);
			if (terminals.length==0) {
				IBSLog.writeLog("[DS01] Nessun dispositivo di firma collegato");
				System.exit(9);
			} else {

			    for (int i = 0; i < terminals.length; i++) {
			    	String info = conn.getTerminalInfo(i);
			    	System.out.println(info);
			    }
				
			}
			
			
			
		} catch (ApduConnectionException e1) {
			IBSLog.writeLog("[DS99] Errore generico nel collegamento al dispositivo di firma ## "+e1.getMessage());
			// The exit code is 0 here, unlike the 9 used when no terminal is found.
			System.exit(0);
			
			
		}
		
	}
	
}
