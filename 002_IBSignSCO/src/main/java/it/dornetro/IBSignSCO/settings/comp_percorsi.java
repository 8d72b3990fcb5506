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
	private Text txtPathTemp;
	private Button btnTemp;
	
	public comp_percorsi(Composite parent, int style) {
		super(parent, style);
		setSize(548, 142); 
				
		txtPathTemp = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		txtPathTemp.setBounds(220, 43, 271, 27);
		txtPathTemp.setTextLimit(128);
		txtPathTemp.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		txtPathTemp.setEditable(false);
		txtPathTemp.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		CLabel lblCartellaFileTemporanei = new CLabel(this, SWT.NONE);
		lblCartellaFileTemporanei.setBounds(10, 43, 197, 27);
		lblCartellaFileTemporanei.setText("Cartella archiviazione documenti firmati");
		lblCartellaFileTemporanei.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		
		CLabel label_1 = new CLabel(this, SWT.NONE);
		label_1.setBounds(10, 10, 197, 27);
		label_1.setText("Percorso avvio programma");
		label_1.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		
		txtPathProg = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		txtPathProg.setEnabled(false);
		txtPathProg.setBounds(220, 10, 271, 27);
		txtPathProg.setTextLimit(128);
		txtPathProg.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		txtPathProg.setEditable(false);
		txtPathProg.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		btnTemp = new Button(this, SWT.NONE);
		btnTemp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
		        String path = Tools.cercaCartella(txtPathTemp.getText());
				if (path != null && !path.equals("")) {
					txtPathTemp.setText(path);
				}
			}
		});
		btnTemp.setText("...");
		btnTemp.setBounds(497, 43, 29, 27);

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void loadContent() {
		txtPathTemp.setText(PreferencesData.get("path.archiviazione"));
	}

	
	@Override
	public boolean finalSave() {
		PreferencesData.set("path.archiviazione", txtPathTemp.getText());
		PreferencesData.save();
		return true;
	}
}
