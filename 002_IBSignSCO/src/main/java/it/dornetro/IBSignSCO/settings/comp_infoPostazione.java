/*
 * Shows the workstation's license key and type, plus a button that deactivates the license by
 * deleting the file at variables.pathFileConfGenerali and restarting the program. The restart
 * writes a batch script that waits for this process to end and then launches the program again,
 * after which the JVM exits. The key field is filled only by loadContent.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSFile;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * pagina dati impostazione postazione
 * 
 * @see CompositeExtend
 */
public class comp_infoPostazione extends CompositeExtend {
	private Text txtCodLicenza;
	private Button btnLicenza;
	private CLabel lblTipoLicenza;

	public comp_infoPostazione(Composite parent, int style) {
		super(parent, style);
		setSize(548, 130);

		CLabel lblInserireIlProprio = new CLabel(this, SWT.NONE);
		lblInserireIlProprio.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblInserireIlProprio.setBounds(10, 10, 503, 27);
		lblInserireIlProprio.setText("Codice di licenza");

		txtCodLicenza = new Text(this, SWT.BORDER);
		txtCodLicenza.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtCodLicenza.setTextLimit(19);
		txtCodLicenza.setBounds(10, 43, 318, 27);

		btnLicenza = new Button(this, SWT.NONE);
		btnLicenza.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnLicenza.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// disattiva licenza
				new File(variables.pathFileConfGenerali).delete();

				// riavvio programma
				try {
					// If the batch cannot be written or launched, the exception is only printed
					// and System.exit is skipped, so the program stays open with the file already
					// deleted.
					batchRiavvio();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		btnLicenza.setBounds(334, 42, 179, 29);
		btnLicenza.setText("Disattiva licenza");

		lblTipoLicenza = new CLabel(this, SWT.NONE);
		lblTipoLicenza.setText("Tipo Licenza: " + variables.labelLicenza);
		lblTipoLicenza.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblTipoLicenza.setBounds(10, 76, 503, 27);
	}

	/**
	 * generazione batch per riavvio programma
	 * 
	 * @throws IOException
	 */
	protected void batchRiavvio() throws IOException {
		String pathBatch = variables.pathTemp + "RestarProgram.bat";
		String txt = "";
		txt += "@echo Attesa chiusura programma in corso...\n";
		txt += "@echo off\n";
		txt += ":RITENTA\n";
		// find returns ERRORLEVEL 0 while the image is listed and 1 once it is not; IF ERRORLEVEL
		// n means at least n, so 0 falls into :OP1 and loops, and only 1 reaches :OP2.
		txt += "tasklist /FI \"IMAGENAME eq " + variables.nomeProg + "\" | find /i \"" + variables.nomeProg + "\">nul\n";
		txt += "IF ERRORLEVEL 2 GOTO OP1\n";
		txt += "IF ERRORLEVEL 1 GOTO OP2\n";
		txt += ":OP1\n";
		txt += "goto RITENTA\n";
		txt += ":OP2\n";
		txt += "cls\n";
		txt += "@echo Copia dei file in corso...\n";
		// START takes the quoted name without ".exe" as window title, then the executable path and
		// the NOUPD argument.
		txt += "START \"" + variables.nomeProg.replace(".exe", "") + "\" \"" + variables.pathProg + variables.nomeProg
				+ "\" NOUPD\n";
		txt += "exit";

		IBSFile.file_put_contents(pathBatch, txt.getBytes(), false);

		Runtime.getRuntime().exec("cmd /c START \"RestarProgram\" \"" + pathBatch + "\"");

		// Exiting here lets the batch's tasklist poll see the image gone and start the new
		// instance.
		System.exit(0);
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public void loadContent() {
		txtCodLicenza.setText(variables.keyLicense);
	}
}
