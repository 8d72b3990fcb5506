/*
 * Shows a modal SWT dialog that asks for a PIN and returns it from open(). open() builds the
 * widgets, pre-fills the password field from variables.pinFirma when that is non-empty, then runs
 * the event loop until the shell is disposed. Pressing Enter in the field or clicking Firma copies
 * the field text into pin and closes the shell. Annulla closes it without touching pin, so open()
 * returns null, as it also does when an empty PIN is confirmed.
 */
package it.dornetro.IBSignSCO.firma;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_pin extends Dialog {

	protected String result = "ERRORE";
	protected Shell shell;
	protected Text textPin;
	public String pin = "";
	private boolean inFirma = false;

	public dial_pin(Shell parent, int style) {
		super(parent, style);
		// The title is variables.frasepin, or variables.labelversion when frasepin is empty.
		setText(variables.frasepin.equals("") ? variables.labelversion : variables.frasepin);
	}

	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// open() blocks here, pumping events until one of the listeners closes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Only the two confirm handlers write pin, so an empty string means either cancelled or
		// confirmed blank, and both give null.
		if (!pin.equals(""))
			return pin;
		else return null;
	}

	private void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while the PIN is
		// asked.
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setSize(298, 164);
		IBSAppUi.centraShell(shell);
		shell.setText(getText());
		
		CLabel lblNewLabel = new CLabel(shell, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblNewLabel.setBounds(24, 24, 112, 25);
		lblNewLabel.setText("Inserirsci PIN:");
		
		textPin = new Text(shell, SWT.BORDER | SWT.RIGHT | SWT.PASSWORD);
		textPin.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		textPin.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter or keypad Enter confirms
				if (e.keyCode ==  SWT.CR || e.keyCode == SWT.KEYPAD_CR){
				// These are the same steps as the Firma button, so Enter and a click confirm
				// alike.
				pin=textPin.getText();
				result = "OK";
				shell.close();
				}
			}
		});
		textPin.setBounds(142, 24, 124, 24);
		
		Button btnFirma = new Button(shell, SWT.NONE);
		btnFirma.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		btnFirma.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pin=textPin.getText();
				result = "OK";
				shell.close();
			}
		});
		btnFirma.setBounds(182, 70, 84, 27);
		btnFirma.setText("Firma");
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnEsci.setBounds(24, 70, 84, 27);
		btnEsci.setText("Annulla");
		
		// This must run after textPin is created, or loadPin would use a null field.
		loadPin();
	}
	
	/**
	 * Pre-filling sets only the field text, and pin stays empty until the user confirms.
	 */
	private void loadPin(){
		if(!variables.pinFirma.equals(""))
			textPin.setText(variables.pinFirma);
	}

	public boolean isInFirma() {
		return inFirma;
	}

	public void setInFirma(boolean inFirma) {
		this.inFirma = inFirma;
	}
}
