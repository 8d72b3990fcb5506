/*
 * A modal settings dialog that sets, changes or clears the start password stored under PASS_START
 * in the encrypted general configuration file. The caller picks the mode with setStato before
 * open(). createContents builds the widgets, and impostaCampi then shows only the fields that mode
 * needs. Salva decrypts the configuration into a temporary file and loads it as properties. It
 * checks the typed values against the stored password, and on success writes the properties back,
 * re-encrypts them over the original and closes the shell, so open() returns "OK".
 */
package it.dornetro.IBSignSCO.settings;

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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_PasswordStart extends Dialog {

	/**
	 * result stays "ERRORE" unless a save branch succeeds and sets "OK"; open() returns it once
	 * the shell is disposed, so Annulla or any failed attempt yields "ERRORE".
	 */
	protected Object result="ERRORE";
	protected Shell shell;

	private Text txtAttuale;
	private Text txtNuova;
	private Text txtReinserire;
	
	/**
	 * stato selects the mode: "nuova", "modifica" or "elimina". Any other value leaves every field
	 * visible and makes Salva do nothing. It must be set before open(), because createContents and
	 * the Salva handler read it.
	 */
	private String stato = "nuova";
	private CLabel lblNuova;
	private CLabel lblReinserire;
	private CLabel lblAttuale;
	
	public dial_PasswordStart(Shell parent, int style) {
		super(parent, style);
		// The title is built from stato's value at construction, which is "nuova", so a later
		// setStato does not change it; createContents copies this text onto the shell.
		setText("Impostazioni "+stato+" password iniziale");
	}
	
	/**
	 * Runs its own event loop until the shell is disposed by Salva's success path or by Annulla,
	 * then hands back result.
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
	
	private void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		shell = new Shell(getParent(), SWT.NO_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(495, 174);
		IBSAppUi.centraShell(shell);
		
		
		shell.setText(getText());
		
		lblAttuale = new CLabel(shell, SWT.NONE);
		lblAttuale.setText("Password attuale");
		lblAttuale.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		lblAttuale.setBounds(10, 10, 242, 27);
		
		txtAttuale = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		txtAttuale.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		txtAttuale.setBounds(258, 10, 227, 27);
		
		lblNuova = new CLabel(shell, SWT.NONE);
		lblNuova.setText("Nuova password");
		lblNuova.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		lblNuova.setBounds(10, 43, 242, 27);
		
		txtNuova = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		txtNuova.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		txtNuova.setBounds(258, 43, 227, 27);
		
		lblReinserire = new CLabel(shell, SWT.NONE);
		lblReinserire.setText("Reinserire nuova password");
		lblReinserire.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		lblReinserire.setBounds(10, 78, 242, 27);
		
		txtReinserire = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		txtReinserire.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		txtReinserire.setBounds(258, 78, 227, 27);
		
		Button btnNewButton = new Button(shell, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The temporary file only reserves a path. It is deleted right after loading,
					// and the same path is recreated later for the plain properties before
					// re-encryption.
					String pathFileConfTmp=File.createTempFile("impIBSign", ".dat").getCanonicalPath();
					
					// The general configuration is stored encrypted, so it is decrypted to the
					// temporary path to be read as properties, and the plain copy is removed at
					// once.
					IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);
					Properties prop = Tools.loadProperty(pathFileConfTmp);
					new File(pathFileConfTmp).delete();
										
					// On any failed check, every branch shows the same message and refocuses a
					// field. The dialog stays open and result is unchanged, so the user can try
					// again.
					switch (stato) {
					case "nuova":
						if (!txtNuova.getText().equals("") && !txtReinserire.getText().equals("")) {
							// A new start password is accepted only while the stored PASS_START is
							// empty; once one is set, this branch always rejects the input.
							if (prop.getProperty("PASS_START").equals("")) {
								if (txtNuova.getText().equals(txtReinserire.getText())) {
									prop.setProperty("PASS_START", txtNuova.getText());
									
									result="OK";
									
									IBSAppUi.alert("Operazione eseguita corrrettamente");
									
									// The updated properties are written in plain form to the
									// temporary path, encrypted back over the configuration file,
									// and the plain copy is deleted; closing the shell then ends
									// open()'s loop.
									try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
										prop.store(out, null);
									}

									IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);
									new File(pathFileConfTmp).delete();
									
									shell.close();
								} else {
									IBSAppUi.alert("Errore nell'inserimento delle password");
									txtNuova.forceFocus();
								}
							} else {
								IBSAppUi.alert("Errore nell'inserimento delle password");
								txtNuova.forceFocus();
							}
						} else {
							IBSAppUi.alert("Errore nell'inserimento delle password");
							txtNuova.forceFocus();
						}
						break;
					case "modifica":
						if (!txtAttuale.getText().equals("") && !txtNuova.getText().equals("") && !txtReinserire.getText().equals("")) {				
							// The current password must match the stored PASS_START exactly,
							// including case, before it can be replaced.
							if (txtAttuale.getText().equals(prop.getProperty("PASS_START"))) {
								if (txtNuova.getText().equals(txtReinserire.getText())) {
									prop.setProperty("PASS_START", txtNuova.getText());
									
									result="OK";
									
									IBSAppUi.alert("Operazione eseguita corrrettamente");
									
									try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
										prop.store(out, null);
									}
									
									IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);
									new File(pathFileConfTmp).delete();
									
									shell.close();
								} else {
									IBSAppUi.alert("Errore nell'inserimento delle password");
									txtNuova.forceFocus();
								}
							}  else {
								IBSAppUi.alert("Errore nell'inserimento delle password");
								txtNuova.forceFocus();
							}
						} else {
							IBSAppUi.alert("Errore nell'inserimento delle password");
							txtNuova.forceFocus();
						}
						break;
					case "elimina":
						if (!txtAttuale.getText().equals("")) {
							if (txtAttuale.getText().equals(prop.getProperty("PASS_START"))) {
								// Clearing stores an empty PASS_START rather than removing the
								// key, which is the state the "nuova" branch accepts.
								prop.setProperty("PASS_START", "");

								result="OK";
								
								IBSAppUi.alert("Operazione eseguita corrrettamente");
								
								try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
									prop.store(out, null);
								}

								IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);
								new File(pathFileConfTmp).delete();
								
								shell.close();
							} else {
								IBSAppUi.alert("Errore nell'inserimento delle password");
								txtAttuale.forceFocus();
							}
						} else {
							IBSAppUi.alert("Errore nell'inserimento delle password");
							txtAttuale.forceFocus();
						}
						break;
					default:
						break;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		btnNewButton.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnNewButton.setBounds(379, 131, 106, 33);
		btnNewButton.setText("Salva");
		
		Button btnAnnulla = new Button(shell, SWT.NONE);
		btnAnnulla.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnAnnulla.setText("Annulla");
		btnAnnulla.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnAnnulla.setBounds(258, 131, 115, 33);
		
		impostaCampi();
	}
	
	/**
	 * In "nuova" the current-password row is hidden and in "modifica" all three rows are shown. In
	 * "elimina" the two new-password rows are hidden and the current-password row keeps its
	 * default visibility.
	 */
	private void impostaCampi() {
		switch (stato) {
		case "nuova":
			lblAttuale.setVisible(false);
			txtAttuale.setVisible(false);

			lblNuova.setVisible(true);
			txtNuova.setVisible(true);

			lblReinserire.setVisible(true);
			txtReinserire.setVisible(true);
			
			break;
		case "modifica":
			lblAttuale.setVisible(true);
			txtAttuale.setVisible(true);

			lblNuova.setVisible(true);
			txtNuova.setVisible(true);

			lblReinserire.setVisible(true);
			txtReinserire.setVisible(true);
			
			break;
		case "elimina":
			lblNuova.setVisible(false);
			txtNuova.setVisible(false);

			lblReinserire.setVisible(false);
			txtReinserire.setVisible(false);
			
			break;
		default:
			break;
		}
	}
	
	public String getStato() {
		return stato;
	}

	public void setStato(String stato) {
		this.stato = stato;
	}
}
