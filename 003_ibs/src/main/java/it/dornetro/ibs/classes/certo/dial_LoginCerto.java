/*
 * Modal SWT login dialog that collects a user name, a password and a remember flag. open builds
 * the widgets, runs the event loop until the shell is disposed and returns result. A successful
 * login stores user, password and S or N joined by semicolons, then closes the shell. Closing the
 * window any other way returns the initial "ERRORE", while Esci ends the whole application.
 * setDefaultUserName must be called before open to prefill the user field.
 */
package it.dornetro.ibs.classes.certo;

import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.sql.SQLException;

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

public class dial_LoginCerto extends Dialog {

	/**
	 * Value returned by open. It stays "ERRORE" unless login succeeds.
	 */
	protected Object result = "ERRORE";
	protected Shell shlAccessoCerto;
	private Text txtPassword;
	private Text txtUtente;
	
	private Button ckSalvaCredenziali;
	/**
	 * Read only in createContents, so a change made after open has no effect on the text field.
	 */
	private String defaultUserName = "";

	/**
	 * Create the dialog.
	 */
	public dial_LoginCerto(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		shlAccessoCerto.open();
		shlAccessoCerto.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, which happens when login closes it or the
		// user closes the window.
		while (!shlAccessoCerto.isDisposed()) {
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
		shlAccessoCerto = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shlAccessoCerto.setSize(384, 216);
		IBSAppUi.centraShell(shlAccessoCerto);
		shlAccessoCerto.setText("Accesso http://praticacdor.infocamere.it/");

		CLabel lblUsername = new CLabel(shlAccessoCerto, SWT.NONE);
		lblUsername.setText("Nome utente");
		lblUsername.setFont(SWTResourceManager.getFont("Tahoma", 14, SWT.NORMAL));
		lblUsername.setBounds(10, 46, 119, 27);

		txtUtente = new Text(shlAccessoCerto, SWT.BORDER);
		txtUtente.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		txtUtente.setBounds(135, 46, 228, 27);
		txtUtente.setText(defaultUserName);

		CLabel lblPasswordIdentificativa = new CLabel(shlAccessoCerto, SWT.NONE);
		lblPasswordIdentificativa.setFont(SWTResourceManager.getFont("Tahoma", 14, SWT.NORMAL));
		lblPasswordIdentificativa.setBounds(10, 79, 119, 27);
		lblPasswordIdentificativa.setText("Password");

		txtPassword = new Text(shlAccessoCerto, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		txtPassword.setBounds(135, 79, 228, 27);
		txtPassword.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter in the password field calls login without checking the password, so an
				// empty password is accepted here, unlike with the Entra button.
				if (e.keyCode == SWT.CR || e.keyCode ==  SWT.KEYPAD_CR) // keyCode 13: enter    |   altro keyCode: 16777296
				{
					try {
						String user = txtUtente.getText();
						String pass = txtPassword.getText();
						login(user, pass);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

		Button btnEntra = new Button(shlAccessoCerto, SWT.NONE);
		btnEntra.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Both fields must be non-empty before login is called.
					if(!txtUtente.getText().equals("") && !txtPassword.getText().equals("") ){
						String user = txtUtente.getText();
						String pass = txtPassword.getText();
						login(user, pass);
					}else{
						IBSAppUi.alert("Nome utente e/o password non inseriti.");
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		});
		btnEntra.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		btnEntra.setBounds(247, 147, 116, 30);
		btnEntra.setText("Entra");
		
		Button btnEsci = new Button(shlAccessoCerto, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Terminates the JVM, not just the dialog, so open never returns.
				System.exit(0);
			}
		});
		btnEsci.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		btnEsci.setText("Esci");
		btnEsci.setBounds(10, 147, 106, 30);

		CLabel lblLogin = new CLabel(shlAccessoCerto, SWT.NONE);
		lblLogin.setAlignment(SWT.CENTER);
		lblLogin.setText("Accesso");
		lblLogin.setFont(SWTResourceManager.getFont("Tahoma", 15, SWT.NORMAL));
		lblLogin.setBounds(10, 10, 353, 27);
		
		// Its state is read only in login, where it becomes the S or N flag.
		ckSalvaCredenziali = new Button(shlAccessoCerto, SWT.CHECK);
		ckSalvaCredenziali.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		ckSalvaCredenziali.setBounds(135, 112, 132, 29);
		ckSalvaCredenziali.setText("Ricorda");
	}

	/**
	 * Only the user name is validated. On an empty name it alerts and refocuses the user field,
	 * leaving the dialog open.
	 */
	public void login(String user, String pass) throws SQLException {

		String error = "";
		if(user.equals("")) error += "Nome utente non inserito.\n";

		if(!error.equals("")){
			IBSAppUi.alert("Sono stati riscontrati i seguenti errori:\n\n" + error);
			txtUtente.forceFocus();
		}else{
			// With user abc, password xyz and Ricorda unchecked, the result is "abc;xyz;N".
			// Closing the shell ends the loop in open, which then returns this value.
			result = user + ";" + pass + ";" + (ckSalvaCredenziali.getSelection() ? "S" : "N" );
			shlAccessoCerto.close();
		}
	}

	public String getDefaultUserName() {
		return defaultUserName;
	}

	public void setDefaultUserName(String defaultUserName) {
		this.defaultUserName = defaultUserName;
	}
}
