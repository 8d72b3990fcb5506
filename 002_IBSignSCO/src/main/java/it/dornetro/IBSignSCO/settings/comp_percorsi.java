/*
 * Shows a settings panel with two read-only path fields. The archive-folder path can be changed
 * only through the "..." folder chooser. loadContent fills that field from the
 * "path.archiviazione" preference, and finalSave writes it back and persists the preferences. The
 * panel is driven through the CompositeExtend methods it overrides.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.ui.PreferencesData;
import it.dornetro.ibs.library.Tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class comp_percorsi extends CompositeExtend {
	private Text txtPathProg;
	private Text txtPathArchiviazione;
	private Button btnSfogliaArchiviazione;
	
	public comp_percorsi(Composite parent, int style) {
		super(parent, style);
		setSize(548, 142); 
				
		// Read-only, so the archive path can come only from loadContent or from the browse
		// button's folder chooser, never from typing.
		txtPathArchiviazione = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		txtPathArchiviazione.setBounds(220, 43, 271, 27);
		txtPathArchiviazione.setTextLimit(128);
		txtPathArchiviazione.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		txtPathArchiviazione.setEditable(false);
		txtPathArchiviazione.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		CLabel lblCartellaArchiviazione = new CLabel(this, SWT.NONE);
		lblCartellaArchiviazione.setBounds(10, 43, 197, 27);
		lblCartellaArchiviazione.setText("Cartella archiviazione documenti firmati");
		lblCartellaArchiviazione.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		
		CLabel label_1 = new CLabel(this, SWT.NONE);
		label_1.setBounds(10, 10, 197, 27);
		label_1.setText("Percorso avvio programma");
		label_1.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		
		// Both disabled and read-only, so this field is for display only and cannot take focus.
		txtPathProg = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		txtPathProg.setEnabled(false);
		txtPathProg.setBounds(220, 10, 271, 27);
		txtPathProg.setTextLimit(128);
		txtPathProg.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		txtPathProg.setEditable(false);
		txtPathProg.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		btnSfogliaArchiviazione = new Button(this, SWT.NONE);
		btnSfogliaArchiviazione.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
		        // The current path is passed to the folder chooser as its starting point. A null
		        // or empty result leaves the field, and so the value finalSave will store,
		        // unchanged.
		        String path = Tools.cercaCartella(txtPathArchiviazione.getText());
				if (path != null && !path.equals("")) {
					txtPathArchiviazione.setText(path);
				}
			}
		});
		btnSfogliaArchiviazione.setText("...");
		btnSfogliaArchiviazione.setBounds(497, 43, 29, 27);

	}

	/**
	 * SWT's default checkSubclass throws an SWTException when a widget class outside SWT is
	 * instantiated, so without this override the constructor would fail.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void loadContent() {
		// PreferencesData.get must return a non-null string here, because SWT's Text.setText
		// rejects null with an IllegalArgumentException.
		txtPathArchiviazione.setText(PreferencesData.get("path.archiviazione"));
	}

	
	@Override
	public boolean finalSave() {
		// The preference is set and then saved to storage in that order. The method always returns
		// true, so a caller never sees this panel refuse a save.
		PreferencesData.set("path.archiviazione", txtPathArchiviazione.getText());
		PreferencesData.save();
		return true;
	}
}
