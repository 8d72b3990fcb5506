/*
 * Builds the server-mode panel: a checkbox that enables the automatic search interval field, which
 * defaults to 60 seconds. loadContent decrypts the general configuration to a temporary file and
 * copies modalitaServer and secondiIntervalloServer into the widgets and shared variables.
 * finalSave writes them back and re-encrypts the file. Every save also turns off signature
 * confirmation and administrator notifications, both in the properties and in the shared
 * variables.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Finestra Impostazioni server
 * 
 * @see CompositeExtend
 */
public class comp_impserver extends CompositeExtend {
	private Button btnAbilitaModalitServer;
	private CLabel lblTempoDiIntervallo;
	private Text txtSecondi;

	public comp_impserver(Composite parent, int style) {
		super(parent, style);
		setSize(416, 96);

		btnAbilitaModalitServer = new Button(this, SWT.CHECK);
		btnAbilitaModalitServer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the interval label and field enabled only while server mode is checked.
				txtSecondi.setEnabled(btnAbilitaModalitServer.getSelection());
				lblTempoDiIntervallo.setEnabled(btnAbilitaModalitServer.getSelection());
			}
		});
		btnAbilitaModalitServer.setText("Abilita modalità server");
		btnAbilitaModalitServer.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnAbilitaModalitServer.setBounds(10, 10, 206, 27);

		lblTempoDiIntervallo = new CLabel(this, SWT.NONE);
		lblTempoDiIntervallo.setText("Intervallo ricerca automatica");
		lblTempoDiIntervallo.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		lblTempoDiIntervallo.setEnabled(false);
		lblTempoDiIntervallo.setBounds(10, 43, 219, 27);

		txtSecondi = new Text(this, SWT.BORDER);
		txtSecondi.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		txtSecondi.setEnabled(false);
		txtSecondi.setBounds(235, 43, 44, 27);
		// The field starts at "60" and disabled; loadContent overwrites it only when a non-empty
		// interval is stored.
		txtSecondi.setText("60");

		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		lblNewLabel.setBounds(284, 46, 64, 20);
		lblNewLabel.setText("secondi");

	}

	@Override
	public void loadContent() {
		try {
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();

			// decripto il file
			IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);

			Properties prop = Tools.loadProperty(pathFileConfTmp);

			// Nothing changes unless modalitaServer is present and non-empty; any value other than
			// "SI" turns server mode off.
			if (prop.getProperty("modalitaServer") != null && !prop.getProperty("modalitaServer").equals("")) {

				variables.modalitaServer = prop.getProperty("modalitaServer").equals("SI") ? true : false;
				btnAbilitaModalitServer.setSelection(variables.modalitaServer);
				lblTempoDiIntervallo.setEnabled(btnAbilitaModalitServer.getSelection());
				txtSecondi.setEnabled(btnAbilitaModalitServer.getSelection());

				if (prop.getProperty("secondiIntervalloServer") != null
						&& !prop.getProperty("secondiIntervalloServer").equals("")) {
					txtSecondi.setText(prop.getProperty("secondiIntervalloServer"));
					// The stored interval is parsed into variables.secondiRicercaAuto; a
					// non-numeric value throws and is caught below, after the field text has
					// already been set.
					variables.secondiRicercaAuto = Integer.parseInt(txtSecondi.getText());
				}
			}

			// cancello file temporaneo
			new File(pathFileConfTmp).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean finalSave() {
		String secondi = "60";
		try {

			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();

			// decripto il file
			IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);

			Properties prop = Tools.loadProperty(pathFileConfTmp);

			// The file value stays "60" unless server mode is checked and the field is non-empty;
			// for example, unchecked with "30" writes "60".
			if (btnAbilitaModalitServer.getSelection() && !StringUtils.isEmpty(txtSecondi.getText()))
				secondi = StringUtils.trim(txtSecondi.getText());

			// The shared interval is parsed from the field whether or not server mode is checked,
			// so the example above still sets it to 30; a blank field gives 0, and non-numeric
			// text throws, so finalSave returns false.
			variables.secondiRicercaAuto = !txtSecondi.getText().trim().equals("") ? Integer.parseInt(txtSecondi
					.getText()) : 0;
			prop.setProperty("modalitaServer", (btnAbilitaModalitServer.getSelection() ? "SI" : "NO"));
			prop.setProperty("secondiIntervalloServer", secondi);

			// in caso di modifica modalità disabilitate
			variables.confermaFirma = false;
			prop.setProperty("CONFERMA_FIRMA", "NO");

			prop.setProperty("notificheadmin", "NO");
			prop.setProperty("emailnotificaadmin", "");

			// These are read back from the properties just set, so they always end up false and
			// the empty string.
			variables.attivaNotificaAdmin = prop.getProperty("notificheadmin").equals("SI");
			variables.emailNotificaAdmin = prop.getProperty("emailnotificaadmin");

			try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
				prop.store(out, null);
			}

			// cifro il file
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);

			// cancello file temporaneo
			new File(pathFileConfTmp).delete();

		} catch (Exception e) {
			// Any failure returns false; the file is re-encrypted only when every step before it
			// has succeeded.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
