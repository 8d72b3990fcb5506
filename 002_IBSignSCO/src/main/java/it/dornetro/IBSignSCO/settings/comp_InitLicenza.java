/*
 * A settings panel for entering a license code and an optional startup password, stored in an
 * encrypted general configuration file. loadContent decrypts that file to a temporary copy and, if
 * it exists, shows the saved code read-only and reveals the deactivate button and license type
 * label. finalSave checks the fields and hands off to the static attivaLicenza. That method asks
 * Util.attivaLicenza for the license data, merges it into the existing properties, updates shared
 * static values in variables, and encrypts the result back. Deactivation deletes the configuration
 * file and restarts the program through a generated batch file.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.json.JSONObject;

public class comp_InitLicenza extends CompositeExtend {
	private Text txtCodLicenza;
	private Button btnLicenza;
	private CLabel lblTipoLicenza;
	private Label lblNuova;
	private Text txtNuova;
	private Label lblReinserire;
	private Text txtReinserire;
	/**
	 * Starts disabled, and nothing shown here enables it. Any selection event, checked or
	 * unchecked, enables the four password widgets.
	 */
	private Button ckAbilitaPassStart;

	public comp_InitLicenza(Composite parent, int style) {
		super(parent, style);
		// Every child uses absolute bounds, so this fixed size must still contain the widest row,
		// which ends at x=495.
		this.setSize(516, 200);
		
		CLabel lblInserireIlProprio = new CLabel(this, SWT.NONE);
		lblInserireIlProprio.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblInserireIlProprio.setBounds(10, 105, 161, 27);
		lblInserireIlProprio.setText("Codice licenza");
		
		txtCodLicenza = new Text(this, SWT.BORDER);
		txtCodLicenza.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		// Input is capped at 19 characters.
		txtCodLicenza.setTextLimit(19);
		txtCodLicenza.setBounds(177, 105, 318, 27);
		txtCodLicenza.forceFocus();
		
		btnLicenza = new Button(this, SWT.NONE);
		btnLicenza.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// On confirmation the configuration file is deleted before the restart, so the
					// restarted program finds no stored license.
					if(IBSAppUi.Confirm("Disattivando la licenza verranno cancellate le impostazioni generali della ditta e verrà riavviato il programma, confermi disattivazione licenza?", variables.labelversion)){
						new File(variables.pathFileConfGenerali).delete();
						batchRiavvio();
					}	
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		btnLicenza.setBounds(334, 42, 112, 29);
		btnLicenza.setText("Disattiva licenza");
		// Hidden until loadContent finds an existing configuration file.
		btnLicenza.setVisible(false);
		
		
		lblTipoLicenza = new CLabel(this, SWT.NONE);
		// The text is built once, here, from variables.labelLicenza. A later activation changes
		// that variable but not this label.
		lblTipoLicenza.setText("Tipo licenza: " + variables.labelLicenza);
		lblTipoLicenza.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblTipoLicenza.setBounds(10, 138, 485, 27);
		lblTipoLicenza.setVisible(false);
		
		ckAbilitaPassStart = new Button(this, SWT.CHECK);
		ckAbilitaPassStart.setEnabled(false);
		ckAbilitaPassStart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				lblNuova.setEnabled(true);
				txtNuova.setEnabled(true);
				lblReinserire.setEnabled(true);
				txtReinserire.setEnabled(true);				
			}
		});
		ckAbilitaPassStart.setText("Abilita richiesta password utente all'avvio");
		ckAbilitaPassStart.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		ckAbilitaPassStart.setBounds(10, 6, 485, 27);
		
		lblNuova = new Label(this, SWT.NONE);
		lblNuova.setEnabled(false);
		lblNuova.setText("Inserire password");
		lblNuova.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblNuova.setBounds(20, 42, 251, 21);
		
		txtNuova = new Text(this, SWT.BORDER | SWT.PASSWORD);
		txtNuova.setEnabled(false);
		txtNuova.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtNuova.setBounds(277, 39, 218, 27);
		
		lblReinserire = new Label(this, SWT.NONE);
		lblReinserire.setEnabled(false);
		lblReinserire.setText("Reinserire password");
		lblReinserire.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblReinserire.setBounds(20, 75, 251, 21);
		
		txtReinserire = new Text(this, SWT.BORDER | SWT.PASSWORD);
		txtReinserire.setEnabled(false);
		txtReinserire.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtReinserire.setBounds(277, 72, 218, 27);
	}

	// Writes a batch that waits for the program to close and then starts it again, then exits
	protected void batchRiavvio() throws IOException {
		// The batch file is written to the shared temp folder and overwritten on each restart.
		String pathBatch = variables.pathTemp + "RestarProgram.bat";
		String txt = "";
		txt += "@echo Attesa chiusura programma in corso..." + '\n';
		txt += "@echo off" + '\n';
		txt += ":RITENTA" + '\n';
		// find exits with 1 when the image name is not in the task list and 0 when it is. So
		// errorlevel 1 jumps to OP2 (the program has closed), and errorlevel 0 falls through to
		// OP1 and loops back to RITENTA.
		txt += "tasklist /FI \"IMAGENAME eq " + variables.nomeProg + "\" | find /i \"" + variables.nomeProg + "\">nul" + '\n';
		txt += "IF ERRORLEVEL 2 GOTO OP1" + '\n';
		txt += "IF ERRORLEVEL 1 GOTO OP2" + '\n';
		txt += ":OP1" + '\n';
		txt += "goto RITENTA" + '\n';
		txt += ":OP2" + '\n';
		txt += "cls" + '\n';
		txt += "@echo Copia dei file in corso..." + '\n';
		// The window title is the executable name without ".exe", and the program is started again
		// with the NOUPD argument.
		txt += "START \"" + variables.nomeProg.replace(".exe", "") + "\" \"" + variables.pathProg + variables.nomeProg + "\" NOUPD" + '\n';
		txt += "exit";
		IBSFile.file_put_contents(pathBatch, txt.getBytes(), false);
		// The batch runs in a separate window through cmd START. System.exit then ends this
		// process, which the batch loop is waiting for.
		Runtime.getRuntime().exec("cmd /c START \"RestarProgram\" \"" + pathBatch + "\"");
		System.exit(0);

	}
	

	/**
	 * An empty override lets SWT accept this class as a subclass of its Composite widget.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	@Override
	public void loadContent() {
		try {
			// The temporary file is created even when no configuration exists, and is deleted at
			// the end either way.
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();
			if (new File(variables.pathFileConfGenerali).exists()) {
				IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);
				Properties prop = Tools.loadProperty(pathFileConfTmp);
				txtCodLicenza.setText(prop.getProperty("COD-LIC").equals("") ? "" : prop.getProperty("COD-LIC"));
				// The loaded code is also kept on the widget under the key "initState".
				txtCodLicenza.setData("initState", prop.getProperty("COD-LIC"));
				// A saved code cannot be edited here. Only deactivation clears it.
				txtCodLicenza.setEnabled(false);
				btnLicenza.setVisible(true);
				lblTipoLicenza.setVisible(true);
				
			}
			new File(pathFileConfTmp).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

	@Override
	public boolean finalSave() {

		try {

			// The license code is used as typed, while both password fields are trimmed.
			String lic = txtCodLicenza.getText();
			String mail ="" ;
			// The e-mail is always empty, and the name is "firma " followed by the company name.
			String nome = "firma " + variables.ragDitta;
			String nuova = txtNuova.getText().trim();
			String reinserire = txtReinserire.getText().trim();
			String error = "";
			
			if(nuova.equals("") && !nuova.equals(reinserire)) {
				error += "Password non inserita correttamente" + "\n";
			}
			if (StringUtils.isEmpty(lic)) {
				error += "Codice licenza non inserito" + "\n";
			}
			if (error.equals("")) {
				// The raw, untrimmed password text is passed on, not the trimmed value used in the
				// checks.
				return attivaLicenza(lic, mail, nome, txtNuova.getText());
			} else {
				IBSAppUi.alert(error);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Returns false when Util.attivaLicenza gives null. Returns true only after the encrypted file
	 * is written. Any exception, including a missing JSON key, is logged and shown as an x00L
	 * alert, and false is returned.
	 */
	public static boolean attivaLicenza(String lic, String mail, String nome,String pwsStart) {
		try {
			JSONObject resLic = Util.attivaLicenza(lic);
			if (resLic == null) return false;
			
			// Existing properties are loaded first, so keys this method does not set are kept in
			// the rewritten file.
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();
			Properties prop = new Properties();
			if (new File(variables.pathFileConfGenerali).exists()) {
				IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);
				prop = Tools.loadProperty(pathFileConfTmp);
			}
			
			variables.typeLicenza = resLic.getJSONObject("dati").getString("tipoLic");
			prop.setProperty("NOME-CLIENT", resLic.getJSONObject("ut").getString("rag")); //ragione sociale azienda
			prop.setProperty("CODICE-CLIENT", resLic.getJSONObject("dati").getString("NameAdmin"));
			prop.setProperty("ID-CLIENT", resLic.getJSONObject("ut").getInt("id")+"");
			prop.setProperty("ISAG-CLIENT",resLic.getJSONObject("ut").getString("isAg").equals("S") ? "TRUE":"FALSE");
			
			prop.setProperty("certo", resLic.getJSONObject("ut").getString("certo"));
			
			prop.setProperty("TIPO-LIC", resLic.getJSONObject("dati").getString("tipoLic")); //LITE, NORMAL, SPRINT
			prop.setProperty("firmaCO", resLic.getJSONObject("dati").getString("firmaCO"));
			prop.setProperty("firmaLocale", resLic.getJSONObject("dati").getString("firmaLocale"));
			
			prop.setProperty("COD-LIC", lic);
			// CODICE-SERVER and METODO keep any stored value. The "fr" values are used only when
			// the key is absent, for example on a first activation.
			prop.setProperty("CODICE-SERVER", prop.getProperty("CODICE-SERVER") != null ? prop.getProperty("CODICE-SERVER") :  resLic.getJSONObject("fr").getString("codf"));
			prop.setProperty("METODO", prop.getProperty("METODO") != null ? prop.getProperty("METODO") : resLic.getJSONObject("fr").getString("codm"));
			// When the checkbox was never used, this stores an empty string.
			prop.setProperty("PASS_START", pwsStart);
			String RagLicAgenzia="";
			
			// If ut.NameAdminAgenzia is non-empty, RAG-LIC becomes int.ragAgenzia, or ut.rag when
			// ragAgenzia is empty. Otherwise it is ut.rag.
			if(StringUtils.isNotEmpty(resLic.getJSONObject("ut").getString("NameAdminAgenzia"))){
				RagLicAgenzia=resLic.getJSONObject("int").getString("ragAgenzia");
			} 
			prop.setProperty("RAG-LIC",StringUtils.isEmpty(RagLicAgenzia) ? resLic.getJSONObject("ut").getString("rag") :RagLicAgenzia);
			
			// Only the codes L, N and S set a label. Any other tipoLic leaves labelLicenza
			// unchanged.
			if(variables.typeLicenza.equals("L")){
				variables.labelLicenza  = "Lite";
			}
			if(variables.typeLicenza.equals("N")){
				variables.labelLicenza  = "Standard";
			}	
			if(variables.typeLicenza.equals("S")){
				variables.labelLicenza  = "Sprint";
			}	
			
			variables.emailNotifica = "";
			
			// The properties are written in plain form to the temporary file, encrypted over the
			// configuration file, and the plain copy is then deleted.
			prop.store(new FileOutputStream(pathFileConfTmp), null);
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);
			new File(pathFileConfTmp).delete();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			IBSLog.writeError(e);
			IBSAppUi.alert("[x00L] Errore attivazione licenza:" + e.getMessage());
		}
		return false;
	}
}
