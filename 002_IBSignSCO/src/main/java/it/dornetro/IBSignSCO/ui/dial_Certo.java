/*
 * Modal dialog that asks for a username and password and checks them against the remote
 * "login-certo" service before the caller continues. open builds the widgets, then runs the SWT
 * event loop until the shell is disposed. It returns "OK" after a successful login, "KO" if the
 * last attempt was rejected and the user then closed the window, or the initial "ERRORE". Pressing
 * Enter in the password field and clicking Accedi both call login; Chiudi terminates the whole
 * application. On success the credentials are stored in variables.datiCerto at positions 0 and 1
 * for other code to use.
 */
package it.dornetro.IBSignSCO.ui;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_Certo extends Dialog {

	/**
	 * Returned unchanged when the window is closed from its title bar before any login attempt.
	 */
	protected Object result = "ERRORE";
	protected Shell shell;
	private Text txtUtente;
	private Text txtPassword;

	public dial_Certo(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, either by login closing it or by the user
		// closing the window.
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
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setSize(384, 172);
		IBSAppUi.centraShell(shell);
		shell.setText(variables.labelversion);

		CLabel lblUsername = new CLabel(shell, SWT.NONE);
		lblUsername.setText("Nome utente");
		lblUsername.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.BOLD));
		lblUsername.setBounds(10, 42, 119, 27);

		txtUtente = new Text(shell, SWT.BORDER);
		txtUtente.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtUtente.setBounds(135, 42, 228, 27);

		CLabel lblPasswordIdentificativa = new CLabel(shell, SWT.NONE);
		lblPasswordIdentificativa.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.BOLD));
		lblPasswordIdentificativa.setBounds(10, 75, 119, 27);
		lblPasswordIdentificativa.setText("Password");

		txtPassword = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		txtPassword.setBounds(135, 75, 228, 27);
		txtPassword.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Enter or keypad Enter triggers login; a connection error is shown as an
				// alert and the dialog stays open for another try.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
					try {
						login();
					} catch (UnirestException e1) {
						e1.printStackTrace();
						IBSAppUi.alert("[015] Errore nella connessione ai servizi Sprint: " + e1.getMessage());
					}
			}
		});

		Button btnEntra = new Button(shell, SWT.NONE);
		btnEntra.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					login();
				} catch (UnirestException e1) {
					e1.printStackTrace();
					IBSAppUi.alert("[015] Errore nella connessione ai servizi Sprint: " + e1.getMessage());
				}
			}
		});
		btnEntra.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnEntra.setBounds(135, 108, 106, 30);
		btnEntra.setText("Accedi");

		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exits the JVM instead of closing the dialog, so open never returns a result on
				// this path.
				System.exit(0);
			}
		});
		btnEsci.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnEsci.setText("Chiudi");
		btnEsci.setBounds(257, 108, 106, 30);

		Label lblNewLabel = new Label(shell, SWT.NONE);
		lblNewLabel.setAlignment(SWT.CENTER);
		lblNewLabel.setBounds(10, 10, 353, 26);
		lblNewLabel.setText("Accesso a sito Registro imprese (www.registroimprese.it)");
	}

	public void login() throws UnirestException {
		// Both fields must be non-empty; otherwise no request is sent and only the [013] alert
		// appears.
		if (!StringUtils.isEmpty(txtUtente.getText()) && !StringUtils.isEmpty(txtPassword.getText())) {
			Date date = new Date();
			long time = date.getTime();
			// The digest is the SHA-1 hex of the username, the millisecond timestamp and
			// variables.api_chiave_segreta, concatenated. For example, user "abc" at time 1234
			// hashes "abc1234" followed by the key, which binds the digest to the timestamp sent
			// alongside it.
			String mac = DigestUtils.sha1Hex(txtUtente.getText() + time + variables.api_chiave_segreta);
			// The password travels as a plain form field next to the timestamp and digest; the
			// JSON body of the reply is parsed but only its status code is used below.
			HttpResponse<JsonNode> resp = Unirest.post(variables.api_url + "login-certo").field("app", variables.api_app_name)
					.field("na", variables.nameAdmin).field("user", txtUtente.getText())
					.field("password", txtPassword.getText())
					.field("timestamp", time).field("mac", mac).asJson();
			
			// Only HTTP 200 counts as success; any other status keeps the dialog open with result
			// "KO" so the user can retry.
			if (resp.getStatus() == 200) {
				variables.datiCerto.set(0, txtUtente.getText());
				variables.datiCerto.set(1, txtPassword.getText());
				result = "OK";
				shell.close();
			} else {
				result = "KO";
				IBSAppUi.alert("[014] Utente e/o password errati. Impossibile accedere ai servizi Sprint.");
			}
		} else {
			IBSAppUi.alert("[013] Per accedere al sito Registro imprese inserire il nome utente e la password. ");
		}
	}

}
