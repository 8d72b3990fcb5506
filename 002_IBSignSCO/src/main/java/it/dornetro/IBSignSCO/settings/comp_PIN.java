/*
 * Settings panel for choosing a smart card device, entering its PIN and choosing where that PIN is
 * stored. Picking a device from the combo enables the PIN field and the "Salva PIN" checkbox and
 * opens the modal dial_pin. A non-empty result is put into the PIN field and passed as the
 * selection index to Util.setDispSelected. The checkbox enables the storage radios. loadContent
 * fills the combo, and finalSave validates the input, writes the chosen mode into the encrypted
 * general config and hands the PIN to PINSmartCard.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.firma.classes.PINSmartCard;
import it.dornetro.IBSignSCO.firma.dial_pin;
import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.Util;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class comp_PIN extends CompositeExtend {
	private Text txtPIN;
	private Button radioLocaleLanDb;
	private Button radioLocaleLan;
	private Button radioLocale;
	private Button cksalvapin;
	private Combo comboSmartCard;
	
	public comp_PIN(Composite parent, int style) {
		super(parent, style);
		this.setSize(548, 340);

		CLabel lblNewLabel = new CLabel(this, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblNewLabel.setBounds(10, 10, 205, 27);
		lblNewLabel.setText("Selettore Smart Card");
		
		comboSmartCard = new Combo(this, SWT.BORDER);
		comboSmartCard.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		comboSmartCard.setItems(new String[] {});
		comboSmartCard.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex returns -1 when no list entry is selected, for example when
				// text was typed into this editable combo; then nothing is enabled or asked.
				if(comboSmartCard.getSelectionIndex() != -1 ) {
					cksalvapin.setEnabled(true);
					txtPIN.setEnabled(true);
					
					dial_pin dial = new dial_pin(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL); 
					String ret = (String)dial.open();
					// A null or empty dialog result leaves both the PIN field and the selected
					// device unchanged.
					if(ret != null && !ret.equals("")) {
						Util.setDispSelected(comboSmartCard.getSelectionIndex());
						txtPIN.setText(ret);
					}
				}
			}
		});
		comboSmartCard.setBounds(221, 10, 317, 27);
		
		cksalvapin = new Button(this, SWT.CHECK);
		cksalvapin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				radioLocale.setEnabled(cksalvapin.getSelection());
				radioLocaleLan.setEnabled(cksalvapin.getSelection());
				// The third storage option needs the checkbox on and a license type of exactly
				// "N"; the other two need only the checkbox.
				radioLocaleLanDb.setEnabled(cksalvapin.getSelection()&& variables.typeLicenza.equals("N"));
				
			}
		});
		cksalvapin.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		cksalvapin.setBounds(13, 53, 118, 27);
		cksalvapin.setText("Salva PIN");
		// Stays disabled until a device is picked from the combo.
		cksalvapin.setEnabled(false);
		
		radioLocale = new Button(this, SWT.RADIO);
		radioLocale.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		radioLocale.setBounds(137, 53, 90, 27);
		radioLocale.setText("Locale");
		
		radioLocaleLan = new Button(this, SWT.RADIO);
		radioLocaleLan.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		radioLocaleLan.setText("Locale e LAN");
		radioLocaleLan.setBounds(233, 53, 127, 27);
		
		radioLocaleLanDb = new Button(this, SWT.RADIO);
		radioLocaleLanDb.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		radioLocaleLanDb.setText("Locale, LAN, DB IBS");
		radioLocaleLanDb.setBounds(366, 53, 172, 27);
		
		CLabel lblPinSmartCard = new CLabel(this, SWT.NONE);
		lblPinSmartCard.setText("PIN Smart Card");
		lblPinSmartCard.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblPinSmartCard.setBounds(10, 96, 205, 27);
		
		txtPIN = new Text(this, SWT.BORDER | SWT.PASSWORD);
		// The PIN field accepts at most 16 characters.
		txtPIN.setTextLimit(16);
		txtPIN.setBounds(221, 96, 159, 27);
		txtPIN.setEnabled(false);
		
		// Initial state: the checkbox starts unselected, so all three radios start disabled,
		// whatever the license type.
		radioLocale.setEnabled(cksalvapin.getSelection());
		radioLocaleLan.setEnabled(cksalvapin.getSelection());
		radioLocaleLanDb.setEnabled(cksalvapin.getSelection());

	}

	@Override
	protected void checkSubclass() {
		
		
	}

	@Override
	public void loadContent() {
		
		Util.rilevaDispositivi();
		cksalvapin.setSelection(false);
		// Items are inserted at index i, so combo index i matches element i of
		// variables.dispositivirilevati, which is the index later given to Util.setDispSelected.
		for(int i=0; i<variables.dispositivirilevati.size(); i++) {
			comboSmartCard.add(variables.dispositivirilevati.get(i),i);
		}
		
		
		
	}

	@Override
	public boolean finalSave() {
		try {
			String error = "";
			// Errors are collected rather than returned one at a time; with no radio chosen and an
			// empty PIN, both lines appear in a single alert.
			if(!radioLocale.getSelection() && !radioLocaleLan.getSelection() && !radioLocaleLanDb.getSelection())
				error += "Selezionare tipo di salvataggio\n";
			if(txtPIN.getText().equals(""))
				error += "Inserire codice PIN\n";
			
			if(!error.equals("")) {
				IBSAppUi.alert("Impossibile salvare a causa dei seguenti errori:\n"+error);
				return false;
			}else {
				
				// The config is edited on a decrypted temporary copy: decrypt, load, change,
				// store, re-encrypt over the original, then delete the copy.
				String pathFileConfTmp = File.createTempFile("impIBSign", ".dat").getCanonicalPath();
				IBSFileEncryptor.decrypt(variables.pathFileConfGenerali, pathFileConfTmp);
				Properties prop = Tools.loadProperty(pathFileConfTmp);
				
				// The three radios share one parent, so SWT lets at most one be selected and only
				// one of these assignments takes effect.
				if(radioLocale.getSelection()) 		prop.setProperty("TipoSalvataggioPIN", "Locale");
				if(radioLocaleLan.getSelection()) 	prop.setProperty("TipoSalvataggioPIN", "LocaleLan");
				if(radioLocaleLanDb.getSelection()) prop.setProperty("TipoSalvataggioPIN", "LocaleLanDb");
				
				// The stream is closed by try-with-resources before encrypt reads the temporary
				// file back.
				try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
					prop.store(out, null);
				}
				IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileConfGenerali);
				new File(pathFileConfTmp).delete();
				
				// salva il PIN del dispositivo scelto nel modo scelto
				PINSmartCard pinSmartCard = new PINSmartCard(comboSmartCard.getText());
				// Only the LAN variants also receive variables.pathData; the device is identified
				// by the combo's visible text.
				if(radioLocale.getSelection()) 		pinSmartCard.saveToLocale(txtPIN.getText());
				if(radioLocaleLan.getSelection()) 	pinSmartCard.saveToLocaleLan(txtPIN.getText(), variables.pathData);
				if(radioLocaleLanDb.getSelection()) pinSmartCard.saveToLocaleLanDb(txtPIN.getText(), variables.pathData);
			}
			// Reached only after both the config and the PIN were written.
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception in validation, file handling or PIN saving is printed and reported as a
		// failed save.
		return false;
	}
}
