/*
 * Steps through a list of settings pages as a wizard, one page at a time, in the order the caller
 * gives with setStep. setStep must be called before open(), because createContents shows the first
 * step. Each press of the forward button runs finalSave on the page; on success it removes the
 * step and shows the next one, or sets result to "OK" and closes after the last. The exit button
 * ends the whole process.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_initSetting extends Dialog {

	protected Object result = "ERRORE";
	protected Shell shell;
	private CompositeExtend body;
	/**
	 * List of remaining step names; the first entry is always the page shown, and each successful
	 * save removes it.
	 */
	private ArrayList<String> step;
	private CLabel lblTitolo;
	private Button btnAvanti;
	
	public dial_initSetting(Shell parent, int style) {
		super(parent, style);
		setText(variables.labelversion+" - Impostazioni");
	}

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
		shell = new Shell(getParent(), getStyle());
		shell.setSize(554, 464);

		Monitor primary = getParent().getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();
        // Centers the shell on the primary monitor: for a 1920x1080 screen at 0,0, x =
        // (1920-554)/2 = 683 and y = (1080-464)/2 = 308.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
		shell.setText(getText());
		
		Label label = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setBounds(0, 38, 548, 2);
		
		Label label_1 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_1.setBounds(0, 383, 548, 2);
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The comparison ignores case, while selMenu needs "Proxy" exactly; the proxy
				// configuration file is deleted only when the proxy step is still pending.
				if (StringUtils.equalsIgnoreCase(step.get(0), "proxy")) {
					if (new File(variables.pathFileConfProxy).exists())
						new File(variables.pathFileConfProxy).delete();
				}
				// Ends the whole JVM, not only this dialog, so open() never returns on this path.
				System.exit(0);
			}
		});
		btnEsci.setBounds(222, 396, 155, 30);
		btnEsci.setText("Esci senza salvare");
		
	    btnAvanti = new Button(shell, SWT.NONE);
		btnAvanti.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnAvanti.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// If finalSave returns false, the step stays first and its page stays on
					// screen for correction.
					if (body.finalSave())
						{
							step.remove(0);
							if (step.size()>0) { //esiste un nuovo passaggio
								selMenu(step.get(0));
							}
							else {
								result="OK";
								shell.close();
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				
			}
		});
		btnAvanti.setBounds(383, 396, 155, 30);
		btnAvanti.setText("Salva ed esci");
		
		lblTitolo = new CLabel(shell, SWT.NONE);
		lblTitolo.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		lblTitolo.setBounds(10, 5, 168, 27);
		lblTitolo.setText("Titolo");
		// step must already be set and non-empty here, or get(0) throws.
		selMenu(step.get(0));
}
	
	
	public ArrayList<String> getStep() {
		return step;
	}

	public void setStep(ArrayList<String> step) {
		this.step = step;
	}

	/**
	 * Only "Licenza", "Archiviazione", "Proxy", "Generali" and "Token" create a page; unlike the
	 * settings dialog, saveState is not called after loading.
	 */
	public void selMenu(String text) {
		try {
			if (body != null && !body.isDisposed())
				body.dispose();
			if (text.equals("Licenza")) {
				body = new comp_InitLicenza(shell, SWT.NONE);
				body.setBounds(0, 39, 548, 340);
			}
			if (text.equals("Archiviazione")) {
				body = new comp_arch(shell, SWT.NONE);
				body.setBounds(0, 39, 548, 340);
			}
			if (text.equals("Proxy")) {
				body = new comp_proxy(shell, SWT.NONE);
				body.setBounds(0, 39, 548, 340);
			}
			if (text.equals("Generali")) {
				body = new comp_generali(shell, SWT.NONE);
				body.setBounds(0, 39, 548, 340);
			}
			if (text.equals("Token")) {
				body = new comp_DittaCard(shell, SWT.NONE);
				body.setBounds(0, 39, 548, 340);
			}
			if (body != null && !body.isDisposed()) {
				body.loadContent();
				lblTitolo.setText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
