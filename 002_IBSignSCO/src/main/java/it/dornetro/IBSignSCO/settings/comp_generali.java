/*
 * Builds the general-settings panel: a start-up password section, a disabled signer e-mail field
 * and a private signing folder option, where each checkbox enables its dependent widgets through a
 * selection listener. The encrypted general configuration file is never read in place.
 * loadContent, finalSave and the password checkbox listener each decrypt it to a fresh temporary
 * file, read it as Properties and delete the copy. loadContent only shows whether a start-up
 * password exists. finalSave validates the private folder, copies it into the shared variables and
 * re-encrypts the updated properties over the original file.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Finestra Generali impostazioni
 * 
 * @see CompositeExtend
 */
public class comp_generali extends CompositeExtend {
	private Text txtEmailFirma;
	/**
	 * These widgets are fields because listeners created earlier in the constructor reach them;
	 * for example, the private-folder checkbox listener uses the label, text and button assigned
	 * after it.
	 */
	private Label lblCartellaPrivata;
	private Text txtFolderPriv;
	private Button ckFirmaPriv;
	private Button btnSfoglia;
	private Button btnModificaPassword;
	private Button ckAbilitaPassStart;
	private Button btnEliminaPassword;

	public comp_generali(Composite parent, int style) {
		super(parent, style);
		setSize(548, 220);

		CLabel lblEmailNotificaFirmatario = new CLabel(this, SWT.NONE);
		// The e-mail label and field are created disabled, and nothing in this class enables or
		// reads them.
		lblEmailNotificaFirmatario.setEnabled(false);
		lblEmailNotificaFirmatario.setBounds(10, 102, 206, 27);
		lblEmailNotificaFirmatario.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblEmailNotificaFirmatario.setText("E-mail notifica firmatario");

		txtEmailFirma = new Text(this, SWT.BORDER);
		txtEmailFirma.setEnabled(false);
		txtEmailFirma.setBounds(222, 102, 228, 27);
		txtEmailFirma.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));

		ckFirmaPriv = new Button(this, SWT.CHECK);
		ckFirmaPriv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the checkbox state onto the folder label, path and browse button; this
				// runs only on user clicks, so the initial state is set separately below.
				txtFolderPriv.setEnabled(ckFirmaPriv.getSelection());
				lblCartellaPrivata.setEnabled(ckFirmaPriv.getSelection());
				btnSfoglia.setEnabled(ckFirmaPriv.getSelection());
			}
		});
		ckFirmaPriv.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.ITALIC));
		ckFirmaPriv.setBounds(10, 156, 206, 16);
		ckFirmaPriv.setText("Firma file cartella privata");
		// The option can be changed only when the licence type is "N" and local signing is "S";
		// otherwise it stays disabled but still shows the saved variables.attFolderPriv value.
		ckFirmaPriv.setEnabled(variables.typeLicenza.equals("N") && variables.firmaLocale.equals("S"));
		ckFirmaPriv.setSelection(variables.attFolderPriv);

		lblCartellaPrivata = new Label(this, SWT.NONE);
		lblCartellaPrivata.setText("Cartella privata firma");
		lblCartellaPrivata.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblCartellaPrivata.setBounds(10, 178, 206, 21);
		// The dependent widgets take the checkbox's initial selection here, because SWT's
		// setSelection does not fire the selection listener.
		lblCartellaPrivata.setEnabled(ckFirmaPriv.getSelection());

		txtFolderPriv = new Text(this, SWT.BORDER);
		txtFolderPriv.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtFolderPriv.setBounds(222, 175, 228, 27);
		txtFolderPriv.setText(variables.pathFolderPriv);
		txtFolderPriv.setEnabled(ckFirmaPriv.getSelection());

		btnSfoglia = new Button(this, SWT.NONE);
		btnSfoglia.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				txtFolderPriv.setText(Tools.cercaCartella(""));
			}
		});
		btnSfoglia.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnSfoglia.setBounds(456, 174, 74, 29);
		btnSfoglia.setText("Sfoglia");
		btnSfoglia.setEnabled(ckFirmaPriv.getSelection());

		ckAbilitaPassStart = new Button(this, SWT.CHECK);
		ckAbilitaPassStart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnModificaPassword.setEnabled(ckAbilitaPassStart.getSelection());
				btnEliminaPassword.setEnabled(ckAbilitaPassStart.getSelection());

				try {
					// Each click decrypts the configuration afresh, so a password saved by an
					// earlier dialog in this session is seen here.
					String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();

					// decripto il file
					IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);

					Properties prop = Tools.loadProperty(pathFileConfTmp);
					// The creation dialog opens only when the box is being checked and the stored
					// PASS_START is empty; unchecking, or checking with a password already stored,
					// only toggles the two buttons.
					if (prop.getProperty("PASS_START").equals("") && ckAbilitaPassStart.getSelection()) {
						dial_PasswordStart dial = new dial_PasswordStart(new Shell(), SWT.APPLICATION_MODAL);
						dial.setStato("nuova");
						dial.open();
					}

					// cancello file temporaneo
					new File(pathFileConfTmp).delete();
				} catch (Exception e1) {
					// Failures are only printed, and the two buttons keep the state already set
					// above.
					e1.printStackTrace();
				}
			}
		});
		ckAbilitaPassStart.setText("Abilita richiesta password utente all'avvio");
		ckAbilitaPassStart.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		ckAbilitaPassStart.setBounds(10, 10, 520, 27);

		btnModificaPassword = new Button(this, SWT.NONE);
		btnModificaPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dial_PasswordStart dial = new dial_PasswordStart(new Shell(), SWT.APPLICATION_MODAL);
				dial.setStato("modifica");
				dial.open();
			}
		});
		btnModificaPassword.setText("Modifica password");
		btnModificaPassword.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnModificaPassword.setBounds(232, 44, 218, 29);

		btnEliminaPassword = new Button(this, SWT.NONE);
		btnEliminaPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				dial_PasswordStart dial = new dial_PasswordStart(new Shell(), SWT.APPLICATION_MODAL);
				dial.setStato("elimina");
				dial.open();

				// After the dialog closes, the checkbox is cleared and both buttons disabled,
				// whatever the dialog did.
				ckAbilitaPassStart.setSelection(false);
				btnModificaPassword.setEnabled(ckAbilitaPassStart.getSelection());
				btnEliminaPassword.setEnabled(ckAbilitaPassStart.getSelection());
			}
		});
		btnEliminaPassword.setText("Elimina password");
		btnEliminaPassword.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnEliminaPassword.setBounds(10, 44, 218, 29);

		// The start-up checkbox is still unselected at this point, so both buttons start disabled
		// until loadContent finds a stored password.
		btnModificaPassword.setEnabled(ckAbilitaPassStart.getSelection());
		btnEliminaPassword.setEnabled(ckAbilitaPassStart.getSelection());
	}

	@Override
	public void loadContent() {

		try {
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();

			// decripto il file
			IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);

			Properties prop = Tools.loadProperty(pathFileConfTmp);
			// A non-empty PASS_START checks the box and enables both buttons; an empty one leaves
			// the widgets as they are rather than clearing them.
			if (!prop.getProperty("PASS_START").equals("")) {
				btnModificaPassword.setEnabled(true);
				btnEliminaPassword.setEnabled(true);
				ckAbilitaPassStart.setSelection(true);
			}

			// cancello file temporaneo
			new File(pathFileConfTmp).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean finalSave() {
		try {
			String error = "";
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();

			// decripto il file
			IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);

			Properties prop = Tools.loadProperty(pathFileConfTmp);
			// The temporary copy is deleted right after loading; FileOutputStream recreates the
			// same path below when the updated properties are written.
			new File(pathFileConfTmp).delete();

			// Errors are appended as lines so several checks could share one alert; only a blank
			// path with the private folder enabled fails, so the box checked with "  " gives one
			// line and returns false before anything is written.
			if (ckFirmaPriv.getSelection() && txtFolderPriv.getText().trim().equals("")) {
				error += "Path cartella Firma Privata non inserito\n";
			}

			if (!error.equals("")) {
				IBSAppUi.alert("Non sono presenti i seguenti dati obbligatori:\n\n" + error);
				return false;
			}

			// The shared variables are updated first, then stored as attFolderPriv (SI/NO) and
			// folderPriv; every other property from the decrypted file is written back unchanged.
			variables.pathFolderPriv = txtFolderPriv.getText().trim();
			variables.attFolderPriv = ckFirmaPriv.getSelection();

			prop.setProperty("attFolderPriv", (variables.attFolderPriv ? "SI" : "NO"));
			prop.setProperty("folderPriv", variables.pathFolderPriv);

			try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
				prop.store(out, null);
			}

			// cifro il file
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);

			// cancello file temporaneo
			new File(pathFileConfTmp).delete();
		} catch (Exception e) {
			// Any failure in decrypting, loading, writing or encrypting returns false, so the
			// caller can treat the save as failed.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
