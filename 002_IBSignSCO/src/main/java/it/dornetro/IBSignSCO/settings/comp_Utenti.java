/*
 * Settings panel listing users in a two-column table (Utente, Tipo), with a button that opens
 * dial_PersDittaFirma for the selected row. loadContent decrypts the users file to a temporary
 * copy, loads it as properties, clears the table through popolaTable and deletes the copy.
 * finalSave round-trips the general config through decrypt, load, store and encrypt. It returns
 * true when no error text was collected.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

public class comp_Utenti extends CompositeExtend {
	private Table table;
	private Button btnPersonalizza;
	private CLabel lblElencoUtenti;

	public comp_Utenti(Composite parent, int style) {
		super(parent, style);
		this.setSize(548, 340);

		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		table.setBounds(10, 46, 528, 245);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn tblclmnNewColumn_0 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_0.setWidth(405);
		tblclmnNewColumn_0.setText("Utente");
		
		TableColumn tblclmnTipo = new TableColumn(table, SWT.NONE);
		tblclmnTipo.setWidth(78);
		tblclmnTipo.setText("Tipo");
		
		btnPersonalizza = new Button(this, SWT.NONE);
		btnPersonalizza.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// With no row selected the index is -1 and only an alert is shown.
					if (table.getSelectionIndex() != -1) { 
						dial_PersDittaFirma dial = new dial_PersDittaFirma(new Shell(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
						// The admin name comes from data stored on the row under "NameAdmin", and
						// the company name from the row's first column.
						dial.setNameAdmin(table.getSelection()[0].getData("NameAdmin").toString());
						dial.setNomeDitta(table.getSelection()[0].getText(0));
						dial.open();
						// The list is reloaded after the dialog, so any change made there is
						// shown.
						loadContent();
					} else {
						IBSAppUi.alert("Selezionare una ditta");
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		});
		btnPersonalizza.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnPersonalizza.setBounds(415, 297, 123, 33);
		btnPersonalizza.setText("Personalizza");
		
		lblElencoUtenti = new CLabel(this, SWT.NONE);
		lblElencoUtenti.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		lblElencoUtenti.setBounds(10, 10, 528, 30);
		lblElencoUtenti.setText("Elenco utenti");
		
	}
	
	public void loadContent() {
		try {
			// The temporary copy is deleted only after popolaTable returns; an exception skips the
			// delete and is printed.
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();
			IBSFileEncryptor.decrypt(variables.pathFileUtenti,pathFileConfTmp);
			Tools.loadProperty(pathFileConfTmp);
			
			popolaTable();
			new File(pathFileConfTmp).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void popolaTable() throws IOException, SQLException {
		// Removes every row from the table.
		table.removeAll();
	}
	
	@Override
	public boolean finalSave() {
		try {
			
			String error = "";
			
			String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();
			IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			
			
			// The properties are written back as they were loaded, then re-encrypted over the
			// general config.
			try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
				prop.store(out, null);
			}
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);
			
			new File(pathFileConfTmp).delete();
			// Any collected messages are shown in one alert and the save is reported as failed.
			if (error.equals("")) {
				return true;
			} else {
				IBSAppUi.alert("Non sono presenti i seguenti campi obbligatori:\n\n" + error);
			}
			return false;
	
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return false;
	}
}
