/*
 * A dialog that maintains the administrator's list of signing devices in a comma-separated ".smc"
 * file named after nameAdmin. open() builds the widgets and fills the combo with the detected
 * devices. It then loads the file into a four-column table of serial, device name, signer and
 * encoded PIN. Aggiungi, Elimina and loading all end in saveFile, which rewrites the whole file
 * from the table, so the table is the single source the file is regenerated from. setNomeDitta and
 * setNameAdmin must be called before open(), because loading and saving read them.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.firma.classes.PINSmartCard;
import it.dornetro.IBSignSCO.firma.dial_pin;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_PersDittaFirma extends Dialog {

	protected Object result;
	protected Shell shlPersonalizzazioneFirmatari;
	private Table table;
	private Combo comboDisp;
	
	/**
	 * Written as the first, header line of the ".smc" file on every save; loading skips that line.
	 */
	private String nomeDitta="";
	/**
	 * Forms the file name pathSmartCard + nameAdmin + ".smc"; the default empty value gives a file
	 * named just ".smc".
	 */
	private String nameAdmin = "";
	
	/**
	 * Set when a loaded row lacked a PIN column or held the "[PIN]" placeholder; Esci then saves
	 * once more so the repaired rows reach the file.
	 */
	private boolean errorPIN = false;
	
	/**
	 * Create the dialog.
	 */
	public dial_PersDittaFirma(Shell parent, int style) {
		super(parent, style);
		// nomeDitta is still empty here. The visible shell title is set separately in
		// createContents and does not use this text.
		setText("Personalizzazione Firmatari - Ditta "+nomeDitta);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The widgets must exist before the combo and table are filled, so createContents runs
		// first.
		createContents();
		
		popolaComboDisp();
		loadFileFirma();
		
		shlPersonalizzazioneFirmatari.open();
		shlPersonalizzazioneFirmatari.layout();
		Display display = getParent().getDisplay();
		while (!shlPersonalizzazioneFirmatari.isDisposed()) {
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
		shlPersonalizzazioneFirmatari = new Shell(getParent(), getStyle());
		shlPersonalizzazioneFirmatari.setSize(570, 425);
		
		Monitor primary = shlPersonalizzazioneFirmatari.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shlPersonalizzazioneFirmatari.getBounds();

		// Centres the shell on the primary monitor; for a 1920x1080 monitor at 0,0 this gives x =
		// (1920-570)/2 = 675 and y = (1080-425)/2 = 327 after integer division.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shlPersonalizzazioneFirmatari.setLocation(x, y);
		
		shlPersonalizzazioneFirmatari.setText("Personalizzazione Firmatari");
		
		CLabel lblFirmatariDellaDitta = new CLabel(shlPersonalizzazioneFirmatari, SWT.NONE);
		lblFirmatariDellaDitta.setText("Elenco dispositivi di firma collegati");
		lblFirmatariDellaDitta.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		lblFirmatariDellaDitta.setBounds(10, 10, 544, 30);
		
		comboDisp = new Combo(shlPersonalizzazioneFirmatari, SWT.READ_ONLY);
		comboDisp.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		comboDisp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the device selected in Util in step with the combo index.
				Util.setDispSelected(comboDisp.getSelectionIndex());
			}
		});
		comboDisp.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		comboDisp.setBounds(10, 46, 544, 30);
		
		table = new Table(shlPersonalizzazioneFirmatari, SWT.BORDER | SWT.FULL_SELECTION);
		table.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		table.setBounds(10, 97, 544, 245);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// With no width set and resizing off, the Seriale and encPIN columns keep SWT's default
		// width of zero, so they hold data for saving without being visible.
		TableColumn tblclmnSeriale = new TableColumn(table, SWT.NONE);
		tblclmnSeriale.setResizable(false);
		tblclmnSeriale.setText("Seriale");
		
		TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn.setWidth(253);
		tblclmnNewColumn.setText("Smart Card");
		
		TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_1.setWidth(260);
		tblclmnNewColumn_1.setText("Firmatario");
		
		TableColumn tblclmnEncpin = new TableColumn(table, SWT.NONE);
		tblclmnEncpin.setResizable(false);
		tblclmnEncpin.setText("encPIN");
		
		Button btnAggiungi = new Button(shlPersonalizzazioneFirmatari, SWT.NONE);
		btnAggiungi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				aggiungiFirma();
			}
		});
		btnAggiungi.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnAggiungi.setBounds(146, 353, 130, 33);
		btnAggiungi.setText("Aggiungi");
		
		Button btnElimina = new Button(shlPersonalizzazioneFirmatari, SWT.NONE);
		btnElimina.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// getSelectionIndex returns -1 when no row is selected.
				if (table.getSelectionIndex()!=-1) {
					if (IBSAppUi.Confirm("Confermi eliminazione personalizzazione dispositivo - firmatario selezionato?")) {
						table.remove(table.getSelectionIndex());
						// The removal is saved at once; if it empties the table, saveFile deletes
						// the file.
						saveFile();
					}
				} else {
					IBSAppUi.alert("Selezionare un dispositivo di firma per continuare");
				}
			}
		});
		btnElimina.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnElimina.setText("Elimina");
		btnElimina.setBounds(10, 353, 130, 33);

		Button btnEsci = new Button(shlPersonalizzazioneFirmatari, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Other changes are saved as they happen, so on exit only PIN repairs from loading
				// need writing.
				if (errorPIN) {
					saveFile();
				}
				shlPersonalizzazioneFirmatari.close();
			}
		});
		btnEsci.setText("Esci");
		btnEsci.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		btnEsci.setBounds(424, 353, 130, 33);
	}
	
	@SuppressWarnings("unused")
	private void aggiungiFirma() {
		try {
			
			if (comboDisp.getSelectionIndex()!=-1) {
				Util.setDispSelected(comboDisp.getSelectionIndex());
				
				//controllo il seriale della firma se è già presente
				boolean trovato = false;
				for (int i=0; i<table.getItemCount(); i++) {
					// Column 0 holds the serial, so a match means this card is already listed and
					// is rejected.
					if (table.getItem(i).getText(0).equals(variables.serialFirma)) {
						trovato=true;
						break;
					}
				}
				
				if (!trovato) {
					dial_pin dial = new dial_pin(shlPersonalizzazioneFirmatari, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
					String ret = (String)dial.open();
					
					PINSmartCard pinsmc = new PINSmartCard(variables.serialFirma);
					
					// A null or empty return from the PIN dialog adds no row.
					if (ret!=null && !ret.equals("")) {
						TableItem it1 = new TableItem(table, SWT.NONE);
						// The fourth column is filled from PINInsert called with the literal
						// "[PIN]", and the signer column from loadCert.
						String encPIN = pinsmc.PINInsert("[PIN]");
						
						it1.setText(new String[] {variables.serialFirma,comboDisp.getText(),loadCert(), encPIN});
					}
					
					// The file is rewritten even when no row was added.
					saveFile();
				} else {
					IBSAppUi.alert("Smart Card gi\ufffd personalizzata");
				}
			} else {
				IBSAppUi.alert("Selezionare un dispositivo di firma per continuare");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void saveFile() {
		try {
			// The file is always regenerated whole from the table rather than edited line by line.
			String filename = variables.pathSmartCard+nameAdmin+".smc";
			
			/*
			 * Salvataggio sul file .smc dell'amministratore
			 *  */
			if (table.getItemCount()>0) {
				
				// The header overwrites the file, then each row is appended. A row of serial S1,
				// card C, empty signer and PIN value P becomes "S1,C,,P".
				IBSFile.file_put_contents(filename, (nomeDitta+"\n").getBytes(), false);
				
				for (int i=0; i<table.getItemCount(); i++) {
					IBSFile.file_put_contents(
							filename, 
							(table.getItem(i).getText(0)+","+table.getItem(i).getText(1)+","+table.getItem(i).getText(2)+","+table.getItem(i).getText(3)+"\n").getBytes(), 
							true);
				}
			} else {
				// An empty table leaves no file, which loadFileFirma treats as an empty list.
				new File(filename).delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Il nome del firmatario non viene ricavato: restituisce sempre una stringa vuota
	private String loadCert() throws NumberFormatException, KeyStoreException, IOException, CertificateException {
		return "";
	}
	
	/**
	 * Rebuilds the table from the ".smc" file. It fills in a missing or placeholder PIN, and
	 * saveFile runs after each row so the repaired data is written back.
	 */
	public void loadFileFirma() {
		try {
			table.removeAll();
			
			if ((new File(variables.pathSmartCard+nameAdmin+".smc")).exists()) {
				String[] firmatari = new String( IBSFile.file_get_contents(variables.pathSmartCard+nameAdmin+".smc") ).split("\n");
			
				
				// Index 0 is the company header line, so rows start at 1.
				for (int i=1; i<firmatari.length; i++) {
					TableItem it1 = new TableItem(table, SWT.NONE);
					String[] firm = firmatari[i].split(",");
					
					PINSmartCard p = new PINSmartCard(firm[0]);
					
					// A row with three fields, such as "S1,C,N", is copied into a four-slot array
					// and the new fourth slot gets the PIN value. A two-field row gets it in the
					// third slot instead.
					if (firm.length<=3) {
						errorPIN=true;
						String[] tmp = new String[firm.length+1];
						System.arraycopy(firm, 0, tmp, 0, firm.length);
						tmp[firm.length] = p.PINInsert("[PIN]");
						firm = tmp;
						tmp = null;
					
						it1.setText(firm);
					} else {
						// A literal "[PIN]" in the fourth field is replaced with the value from
						// PINInsert, and errorPIN is set.
						if (firm[3].equals("[PIN]")) {
							errorPIN=true;
							
							firm[3] = p.PINInsert("[PIN]");
						}
						
						it1.setText(firm);
					}
										
					//Controllo ed eventuale correzione errore sul PIN
					saveFile();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void popolaComboDisp() {
		// Util.rilevaDispositivi runs before variables.dispositivirilevati is read, and each
		// entry's list index becomes its combo index.
		Util.rilevaDispositivi();
		
		if (variables.dispositivirilevati.size()>0) {
			for (int i=0; i<variables.dispositivirilevati.size(); i++) {
				comboDisp.add(variables.dispositivirilevati.get(i), i);
			}
			
			comboDisp.select(0);
			// Selecting the first device in both the combo and Util makes Aggiungi work without
			// the user touching the combo.
			Util.setDispSelected(0);
		} else {
			IBSAppUi.alert("Nessun dispositivo inserito");
		}
	}

	public String getNomeDitta() {
		return nomeDitta;
	}

	public void setNomeDitta(String nomeDitta) {
		this.nomeDitta = nomeDitta;
	}

	public String getNameAdmin() {
		return nameAdmin;
	}

	public void setNameAdmin(String nameAdmin) {
		this.nameAdmin = nameAdmin;
	}
}
