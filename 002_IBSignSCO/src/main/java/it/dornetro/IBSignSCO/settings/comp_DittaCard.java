/*
 * Settings panel that lists the detected signing devices and edits two flags in the encrypted
 * general settings file. loadContent refreshes the list, selects the first device and reads the
 * flags. finalSave writes the flags back and copies them into variables.checkSmartCard and
 * variables.usaFirmaDitta. Selecting a row, or opening the signers dialog, passes the current
 * index to Util.setDispSelected.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Gestione dispositivi: dispositivi di firma rilevati, controllo della smart card
 * della ditta, tipo di firma e personalizzazione dei firmatari
 *
 * @see CompositeExtend
 */
public class comp_DittaCard extends CompositeExtend {
	private List listDisp;
	private Button ckSmartDitta;
	private Button ckFirmaDitta;

	public comp_DittaCard(Composite parent, int style) {
		super(parent, style);
		setSize(548, 340);

		CLabel lblDispositivi = new CLabel(this, SWT.NONE);
		lblDispositivi.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.ITALIC));
		lblDispositivi.setBounds(18, 10, 300, 27);
		lblDispositivi.setText("Dispositivi di firma rilevati");

		listDisp = new List(this, SWT.BORDER | SWT.V_SCROLL);
		listDisp.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		listDisp.setBounds(18, 43, 512, 120);
		listDisp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Util.setDispSelected(listDisp.getSelectionIndex());
			}
		});

		ckSmartDitta = new Button(this, SWT.CHECK);
		ckSmartDitta.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		ckSmartDitta.setBounds(18, 175, 512, 27);
		ckSmartDitta.setText("Controlla che la smart card sia della ditta");

		ckFirmaDitta = new Button(this, SWT.CHECK);
		ckFirmaDitta.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		ckFirmaDitta.setBounds(18, 208, 512, 27);
		ckFirmaDitta.setText("Firma con i dispositivi della ditta");

		Button btnFirmatari = new Button(this, SWT.NONE);
		btnFirmatari.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnFirmatari.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With no row selected the index is -1, so the dialog opens with whatever device
				// was selected before.
				if (listDisp.getSelectionIndex() != -1)
					Util.setDispSelected(listDisp.getSelectionIndex());
				dial_PersDittaFirma dial = new dial_PersDittaFirma(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				dial.setNomeDitta(variables.ragDitta);
				dial.setNameAdmin(variables.nameAdmin);
				dial.open();
			}
		});
		btnFirmatari.setBounds(18, 250, 220, 33);
		btnFirmatari.setText("Personalizzazione firmatari");
	}

	@Override
	public void loadContent() {
		// Any exception stops the whole load. For example, if device detection fails, the
		// checkboxes are not read from the file.
		try {
			// dispositivi collegati
			Util.rilevaDispositivi();
			// Clearing first stops repeated loads from adding the same devices twice.
			listDisp.removeAll();
			for (int i = 0; i < variables.dispositivirilevati.size(); i++) {
				listDisp.add(variables.dispositivirilevati.get(i));
			}
			// With no devices, nothing is selected and Util.setDispSelected is not called, so the
			// previous choice stays in effect.
			if (listDisp.getItemCount() > 0) {
				listDisp.select(0);
				Util.setDispSelected(0);
			}

			// impostazioni generali
			Properties prop = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali);
			ckSmartDitta.setSelection("S".equals(prop.getProperty("CheckSmartDitta")));
			// The default "Ditta" ticks this box when tipoFirma is missing. CheckSmartDitta has no
			// default, so when it is missing its box stays unticked.
			ckFirmaDitta.setSelection("Ditta".equals(prop.getProperty("tipoFirma", "Ditta")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean finalSave() {
		try {
			// Reloads the file and changes only these two keys, so the other settings in it are
			// written back unchanged.
			Properties prop = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali);

			prop.setProperty("CheckSmartDitta", ckSmartDitta.getSelection() ? "S" : "N");
			prop.setProperty("tipoFirma", ckFirmaDitta.getSelection() ? "Ditta" : "Personale");

			IBSFileEncryptor.saveFilePropertiesEncripted(prop, variables.pathFileConfGenerali);

			// The in-memory flags change only after the save succeeds. An exception skips these
			// lines and makes finalSave return false.
			variables.checkSmartCard = ckSmartDitta.getSelection();
			variables.usaFirmaDitta = ckFirmaDitta.getSelection();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
