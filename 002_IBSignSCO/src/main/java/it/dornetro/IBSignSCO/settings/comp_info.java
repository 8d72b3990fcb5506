/*
 * Shows a fixed 548×190 panel of read-only program information: a wrapping notice built from
 * variables.nomeProg, a support-contact label, and a link that opens a web page in the system
 * browser. Widgets use absolute bounds and fonts from SWTResourceManager with variables.baseFont.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSLog;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Finestra Informazioni sul programma
 * 
 * @see CompositeExtend
 */
public class comp_info extends CompositeExtend {

	public comp_info(Composite parent, int style) {
		super(parent, style);
		setSize(548, 190);

		// SWT.WRAP lets the notice, whose length depends on the program name, break across lines
		// inside the 68-pixel-high box.
		Label lblNewLabel = new Label(this, SWT.WRAP);
		lblNewLabel.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblNewLabel.setText(variables.nomeProg
				+ " è un prodotto software di proprietà esclusiva della Software Esempio srl di Città Esempio, concesso in licenza d'uso.\r\n");
		lblNewLabel.setBounds(10, 10, 528, 68);

		Label lblPerInformazioniE = new Label(this, SWT.NONE);
		lblPerInformazioniE.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblPerInformazioniE.setBounds(10, 84, 528, 28);
		lblPerInformazioniE.setText("Per informazioni e assistenza: assistenza@softwareesempio.example");

		Link link = new Link(this, SWT.NONE);
		link.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		// A click passes a fixed URI to the default browser via java.awt.Desktop; failures are
		// printed and logged through IBSLog.writeError, and the panel stays open.
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://www.softwareesempio.example"));
				} catch (IOException | URISyntaxException e1) {
					e1.printStackTrace();
					IBSLog.writeError(e1);
				}
			}
		});
		link.setBounds(10, 118, 528, 28);
		// The <a> tags make SWT Link render the text as a hyperlink that fires the listener above.
		link.setText("<a>www.softwareesempio.example</a>");
	}
}
