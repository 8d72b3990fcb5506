/*
 * Modal startup prompt that compares the typed password with the PASS_START property of the
 * encrypted general configuration file. open builds a window centred on the primary monitor and
 * blocks in the SWT event loop, returning "OK" when the passwords match. When the configuration
 * file does not exist, Conferma closes the dialog with "ERRORE" without checking the password. A
 * wrong password clears the field and keeps the dialog open. Esci, or any exception while the file
 * is read, terminates the application.
 */
package it.dornetro.IBSignSCO.ui;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_Login extends Dialog {

	protected Object result = "ERRORE";
	protected Shell shell;
	private Text text;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_Login(Shell parent, int style) {
		super(parent, style);
		
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setSize(317, 122);
		
		
		//Mi recupero il monitor
		Monitor primary = Display.getDefault().getPrimaryMonitor();
		//Mi recupero il rettangolo del monitor
		Rectangle bounds = primary.getBounds();
		//Mi recupero la grandezza della shell
		Rectangle rect = shell.getBounds();
		// Centres on the primary monitor: with a 1920-wide monitor at x 0 and the 317-wide shell,
		// x = 0 + (1920 - 317) / 2 = 801.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		
		shell.setText(variables.labelversion);
		
		CLabel lblPasswordIdentificativa = new CLabel(shell, SWT.NONE);
		lblPasswordIdentificativa.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblPasswordIdentificativa.setBounds(10, 10, 78, 27);
		lblPasswordIdentificativa.setText("Password");
		
		text = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		text.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		text.setBounds(94, 10, 207, 27);
		
		Button btnProcedi = new Button(shell, SWT.NONE);
		btnProcedi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				try {
					// A missing file skips the check entirely and hands "ERRORE" back to the
					// caller.
					if (new File(variables.pathFileConfGenerali).exists()) {
						
						// The file is read again on every click, so a change to it applies to the
						// next attempt.
						Properties prop = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali);
						
						// The match is exact and case-sensitive; if PASS_START is absent,
						// getProperty returns null, equals is false, and no input is accepted.
						if (text.getText().equals(prop.getProperty("PASS_START"))) {
							result = "OK";
							shell.close();
						} else {
							IBSAppUi.alert("Errore: password non corretta");
							text.setText("");
							text.forceFocus();
						}
					} else {
						result = "ERRORE";
						shell.close();
					}
						
				} catch (Exception e1) {
					e1.printStackTrace();
					// Any failure, including a file that cannot be decrypted, prints the trace and
					// exits, so open never returns on this path.
					System.exit(0);					
				}
			}
		});
		btnProcedi.setBounds(195, 54, 106, 30);
		btnProcedi.setText("Conferma");
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				System.exit(0);
			}
		});
		btnEsci.setText("Esci");
		btnEsci.setBounds(10, 54, 106, 30);

	}
}
