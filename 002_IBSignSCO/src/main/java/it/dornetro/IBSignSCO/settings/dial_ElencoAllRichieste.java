/*
 * Opens a dialog listing requests waiting for signature. It builds a centred shell with a
 * three-column table (requester, description, submission date) and fills it from the JSON array
 * returned by Util.caricaRichiesteInFirma. open then runs a local event loop until the shell is
 * disposed, which the "Chiudi" button triggers by closing it.
 */
package it.dornetro.IBSignSCO.settings;

import com.mashape.unirest.http.exceptions.UnirestException;

import it.dornetro.IBSignSCO.library.Util;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class dial_ElencoAllRichieste extends Dialog {

	protected Object result;
	protected Shell shell;
	private Table table;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_ElencoAllRichieste(Shell parent, int style) {
		super(parent, style);
		setText("Elenco richieste da firmare");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The contents, including the remote fetch in popolaTable, are built before the shell is
		// shown, so a slow fetch delays the dialog's appearance.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Pumps events until the shell is disposed, so open blocks its caller until the dialog is
		// closed.
		while (!shell.isDisposed()) {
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
		shell = new Shell(getParent(), getStyle());
		shell.setSize(800, 306);
		
		/** INIZIO rendo centrale a schermo */
	    Monitor primary = shell.getDisplay().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds();
	    Rectangle rect = shell.getBounds();
	 
	    // Centres the shell on the primary monitor. For a 1920x1080 monitor at 0,0 and the 800x306
	    // shell, x = (1920-800)/2 = 560 and y = (1080-306)/2 = 387.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	 
	    shell.setLocation(x, y);
		/** FINE  */
		
		shell.setText(getText());

		
		// FULL_SELECTION highlights the whole row rather than only the first cell.
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		table.setBounds(10, 10, 774, 223);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn.setWidth(292);
		tblclmnNewColumn.setText("Richiedente");
		
		TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_1.setWidth(250);
		tblclmnNewColumn_1.setText("Descrizione");
		
		TableColumn tblclmnNewColumn_2 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_2.setWidth(200);
		tblclmnNewColumn_2.setText("Data inoltro");
		
		Button btnNewButton = new Button(shell, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing disposes the shell, which ends the event loop in open.
				shell.close();
			}
		});
		btnNewButton.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		btnNewButton.setBounds(652, 239, 132, 33);
		btnNewButton.setText("Chiudi");
		
		popolaTable();
	}

	private void popolaTable() {
		try {
			// Each element must have string values for "rag", "descr" and "datai", placed in the
			// table's column order. Otherwise org.json's getString throws a JSONException, which
			// is not caught here and propagates out of open.
			JSONArray richieste = Util.caricaRichiesteInFirma();
			for (int i=0; i<richieste.length();i++ ) {
				JSONObject richiesta = richieste.getJSONObject(i);
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] {richiesta.getString("rag"), richiesta.getString("descr"),richiesta.getString("datai")});
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
