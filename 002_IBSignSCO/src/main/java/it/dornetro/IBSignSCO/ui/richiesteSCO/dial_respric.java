/*
 * Shows a modal SWT dialog where the user can send a CO request back with a free-text note. open()
 * builds the widgets, centres the window on the primary monitor and then blocks in the event loop
 * until the shell is disposed. It then returns the shared result field. Chiudi leaves that field
 * as "ESCI". Conferma, after the user answers yes to a confirmation prompt, sets it to the trimmed
 * note.
 */
package it.dornetro.IBSignSCO.ui.richiesteSCO;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog per restituire la richiesta CO al compilatore con una nota
 * 
 *
 */
public class dial_respric extends Dialog {

	/**
	 * Default value also returned when the window is closed from its title bar, since only the two
	 * buttons assign result.
	 */
	protected Object result = "ESCI";
	protected Shell shell;
	private Text txtNote;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_respric(Shell parent, int style) {
		super(parent, style);
		setText("Restituzione richiesta CO al compilatore");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Must run first because the shell itself is created inside createContents.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// open() blocks here until shell.close() in a button listener disposes the shell.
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
		shell = new Shell(getParent(), getStyle());
		shell.setSize(450, 300);
		Monitor primary = shell.getDisplay ().getPrimaryMonitor ();
		Rectangle bounds = primary.getBounds ();
		Rectangle rect = shell.getBounds ();
		// Centres on the primary monitor, e.g. a monitor 1920 wide at x 0 with the 450-wide shell
		// gives x = (1920 - 450) / 2 = 735.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation (x, y);

		shell.setText(getText());
		
		Label lblNote = new Label(shell, SWT.NONE);
		lblNote.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.BOLD));
		lblNote.setBounds(10, 10, 424, 15);
		lblNote.setText("Restituzione richiesta CO a  '" + variables.ragLicenza +"'");
		
		txtNote = new Text(shell, SWT.BORDER | SWT.MULTI);
		txtNote.setBounds(10, 103, 424, 128);
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				result = "ESCI";
				
				shell.close();
			}
		});
		btnEsci.setBounds(359, 237, 75, 25);
		btnEsci.setText("Chiudi");
		
		Button btnConferma = new Button(shell, SWT.NONE);
		btnConferma.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.BOLD));
		btnConferma.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				
				// If the user declines, result stays unchanged and the dialog remains open.
				if (IBSAppUi.Confirm("Confermi di ritornare la richiesta?")){
				
					// A blank note yields an empty string, which still differs from the "ESCI"
					// cancel value.
					result = txtNote.getText().trim();
						
					shell.close();
				}
			}
		});
		btnConferma.setBounds(10, 237, 75, 25);
		btnConferma.setText("Conferma");
		
		Label lblConQuestaFunzionalit = new Label(shell, SWT.WRAP);
		lblConQuestaFunzionalit.setText("Con questa funzionalità è possibile restituire a '"+ variables.ragLicenza +"'  una richiesta CO pronta per la firma digitale e non ancora inviata alla Camera di Commercio. Nel campo 'Note' è possibile scrivere un breve messaggio per '"+ variables.ragLicenza +"' .\r\nPer concludere la restituzione della richiesta CO clicca su 'Conferma'.");
		lblConQuestaFunzionalit.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.NONE));
		lblConQuestaFunzionalit.setBounds(10, 31, 424, 66);
	}
}
