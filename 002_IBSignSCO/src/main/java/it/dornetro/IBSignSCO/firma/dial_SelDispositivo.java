/*
 * Builds an SWT modal dialog that lists the signing devices found by Util.rilevaDispositivi (read
 * from variables.dispositivirilevati), lets the user pick one, and returns "OK" or "ERRORE" from
 * open(). open() calls createContents, which builds the widgets and then loads the device list at
 * once. Avanti passes the chosen index to Util.setDispSelected and closes with "OK". Aggiorna
 * reloads the list, and Esci closes while leaving the default result. With exactly one device, the
 * choice and the close happen during createContents, before the shell is ever shown.
 */
package it.dornetro.IBSignSCO.firma;

import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_SelDispositivo extends Dialog {
	/**
	 * Only avantiFirma sets this to "OK", so Esci or closing the window returns "ERRORE".
	 */
	protected Object result = "ERRORE";
	protected Shell shell;
	public Label lblSeIlDispositivo;
	public Link link;
	public Combo listdisprilevati;
	public Button btnAvanti;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_SelDispositivo(Shell parent, int style) {
		super(parent, style);
		setText(variables.labelversion);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		// If a single device was auto-selected while building the contents, result is already "OK"
		// and the shell has been closed, so it is neither opened nor looped on.
		if (result.equals("OK") == false)
		{
			shell.open();
			shell.layout();
			Display display = getParent().getDisplay();
			// Standard SWT modal loop that blocks until the shell is disposed, for example by
			// shell.close() in Esci or avantiFirma.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(449, 233);
		IBSAppUi.centraShell(shell);
		shell.setText(getText());
		
		Label lblDispositiviDiFirma = new Label(shell, SWT.NONE);
		lblDispositiviDiFirma.setAlignment(SWT.CENTER);
		lblDispositiviDiFirma.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		lblDispositiviDiFirma.setBounds(10, 12, 418, 22);
		lblDispositiviDiFirma.setText("Dispositivi di firma digitale attualmente collegati");
		
		listdisprilevati = new Combo(shell, SWT.READ_ONLY);
		listdisprilevati.setFont(SWTResourceManager.getFont(variables.baseFont, 11, SWT.NORMAL));
		listdisprilevati.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
		listdisprilevati.setBounds(10, 68, 418, 23);
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				{
           			shell.close();
				}
			}
		});
		btnEsci.setBounds(10, 170, 74, 27);
		btnEsci.setText("Esci");
		
		Button btnAggiorna = new Button(shell, SWT.NONE);
		btnAggiorna.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnAggiorna.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				{
					caricaDispositivi();
				}
			}
		});
		btnAggiorna.setBounds(105, 170, 205, 27);
		btnAggiorna.setText("Aggiorna lista dispositivi");
		
		btnAvanti = new Button(shell, SWT.NONE);
		btnAvanti.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnAvanti.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				{
					avantiFirma();
				}
			}
		});
		btnAvanti.setBounds(349, 170, 84, 27);
		btnAvanti.setText("Avanti");
		
		Label lblSelezionareIlDispositivo = new Label(shell, SWT.WRAP);
		lblSelezionareIlDispositivo.setAlignment(SWT.CENTER);
		lblSelezionareIlDispositivo.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.ITALIC));
		lblSelezionareIlDispositivo.setBounds(10, 40, 418, 22);
		lblSelezionareIlDispositivo.setText("Selezionare il dispositivo di firma digitale da utilizzare");
		
		 link  = new Link(shell, SWT.NONE);
		 // Both this link and lblSeIlDispositivo start hidden, and nothing in this file makes them
		 // visible.
		 link.setVisible(false);
		 link.addSelectionListener(new SelectionAdapter() {
		     @Override
		     public void widgetSelected(SelectionEvent e) {
		    	 
				try {
					Desktop desktop = Desktop.getDesktop() ;
  			    	desktop.browse(new URI("http://www.firma-supporto.example/problemi-dispositivi-firma-digitale"));
		   	    } catch (Exception ex) {
					// A failed browser launch is only printed, and the dialog stays open.
					ex.printStackTrace();	
		   	    }
		     }
		   });
		
		link.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		link.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.ITALIC));
		link.setBounds(247, 127, 108, 15);
		link.setText("<a>premi qui</a>");
		
		lblSeIlDispositivo = new Label(shell, SWT.WRAP);
		lblSeIlDispositivo.setVisible(false);
		lblSeIlDispositivo.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		lblSeIlDispositivo.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.ITALIC));
		lblSeIlDispositivo.setText("Se il dispositivo di firma non è stato rilevato controllare di averlo inserito nel pc e premere il pulsante 'Aggiorna lista dispositivi' altrimenti se non viene ancora rilevato il dispositivo di firma premere qui per informazioni");
		lblSeIlDispositivo.setBounds(10, 101, 418, 47);

		// The list must be loaded last, because caricaDispositivi uses btnAvanti and may call
		// avantiFirma, which closes the shell.
		caricaDispositivi();
	}
	
	
	protected void avantiFirma() {
		  // -1 means no combo item is selected, so the user gets an alert and the dialog stays
		  // open.
		  if (listdisprilevati.getSelectionIndex() != -1)
		  {
				// The combo index equals the position in variables.dispositivirilevati, because
				// the items are added in list order.
				Util.setDispSelected(listdisprilevati.getSelectionIndex());
			  result="OK";
		   	  shell.close();
		  }
		  else
		  {
			  IBSAppUi.alert("Selezionare un dispositivo di firma per continuare");
		  }
	}

	private void caricaDispositivi()
	{
		// The combo is cleared first so that pressing Aggiorna repeatedly does not duplicate
		// entries.
		listdisprilevati.removeAll();
		Util.rilevaDispositivi();
		
		for (int i = 0; i < (variables.dispositivirilevati.size()); i++){
			listdisprilevati.add(variables.dispositivirilevati.get(i));
		}
		
		// With zero devices Avanti is disabled, so the placeholder item can't be submitted by the
		// button.
		btnAvanti.setEnabled(variables.dispositivirilevati.size() != 0);
		if (variables.dispositivirilevati.size() == 0)
		{
			// The placeholder is added as a real item because a read-only combo shows only text
			// that matches an item. The pin and serial are cleared so that values from a
			// previously selected device don't carry over.
			listdisprilevati.add("Nessun dispositivo di firma digitale rilevato");
			listdisprilevati.setText("Nessun dispositivo di firma digitale rilevato");
			variables.pinFirma = "";
			variables.serialFirma = "";
		}
		else
		{
			// The first device is preselected and registered, so pressing Avanti without changing
			// the choice uses index 0.
			listdisprilevati.select(0);
			Util.setDispSelected(0);
			// a single device is chosen without asking
			if (variables.dispositivirilevati.size()==1)
				avantiFirma();			

		}
	}


}
