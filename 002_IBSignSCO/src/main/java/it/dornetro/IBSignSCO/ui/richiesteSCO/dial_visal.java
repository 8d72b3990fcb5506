/*
 * Shows a fixed-size list of a request's attached documents, centred on the primary monitor, and
 * opens the selected one by double-click or the Visualizza button. Callers pass the attachments
 * with setAL and then call open. open builds the widgets, fills the table from the stored list and
 * runs the event loop until the shell is disposed. Each row keeps the full path in an unseen first
 * column and the file name in the second. Both open actions read the path back from column 0 and
 * hand it to Util.visAl.
 */
package it.dornetro.IBSignSCO.ui.richiesteSCO;

import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog visualizza allegati
 * 
 *
 */
public class dial_visal extends Dialog {

	protected Object result;
	protected Shell shlDocumentiAllegatiRichiesta;
	private Table table;
	/**
	 * Each entry is an array whose element 0 is a file path; any other elements are ignored. It
	 * starts empty, so opening without setAL shows an empty table.
	 */
	private ArrayList<String[]> al = new ArrayList<String[]>();
	public String descr;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_visal(Shell parent, int style) {
		super(parent, style);
		setText("Documenti richiesta Certificato di origine da firmare digitalmente");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The rows are loaded inside createContents, so setAL has to be called before open to have
		// any effect.
		createContents();
		shlDocumentiAllegatiRichiesta.open();
		shlDocumentiAllegatiRichiesta.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller, dispatching events, until Chiudi or the window's close control
		// disposes the shell.
		while (!shlDocumentiAllegatiRichiesta.isDisposed()) {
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
		shlDocumentiAllegatiRichiesta = new Shell(getParent(), getStyle());
		shlDocumentiAllegatiRichiesta.setSize(450, 246);

		Monitor primary = shlDocumentiAllegatiRichiesta.getDisplay ().getPrimaryMonitor ();
		Rectangle bounds = primary.getBounds ();
		Rectangle rect = shlDocumentiAllegatiRichiesta.getBounds ();
		// Centres the shell on the primary monitor: on a 1920x1080 monitor at the origin, x =
		// (1920-450)/2 = 735 and y = (1080-246)/2 = 417.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shlDocumentiAllegatiRichiesta.setLocation (x, y);
		
		shlDocumentiAllegatiRichiesta.setText("Documenti allegati richiesta");

		Button btnChiudi = new Button(shlDocumentiAllegatiRichiesta, SWT.NONE);
		btnChiudi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlDocumentiAllegatiRichiesta.close();
			}
		});
		btnChiudi.setBounds(278, 185, 75, 25);
		btnChiudi.setText("Chiudi");

		table = new Table(shlDocumentiAllegatiRichiesta, SWT.FULL_SELECTION | SWT.BORDER);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// getSelectionIndex returns -1 when no row is selected, so the alert is shown
				// instead of reading a row.
				if (table.getSelectionIndex() != -1){
					try {
						Util.visAl(table.getItem(table.getSelectionIndex()).getText(0));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					IBSAppUi.alert("Selezionare un file");
				}
			}
		});
		table.setBounds(10, 50, 424, 129);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// No width is ever set, so this column keeps SWT's default width of zero and holds the
		// full path out of sight for getText(0).
		TableColumn tblclmnPathfile = new TableColumn(table, SWT.NONE);
		tblclmnPathfile.setResizable(false);
		tblclmnPathfile.setText("PathFile");

		TableColumn tblclmnFile = new TableColumn(table, SWT.NONE);
		tblclmnFile.setWidth(398);
		tblclmnFile.setText("Documento");

		Button btnVisualizza = new Button(shlDocumentiAllegatiRichiesta, SWT.NONE);
		btnVisualizza.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same check and action as the double-click handler above.
				if (table.getSelectionIndex() != -1){
					try {
						Util.visAl(table.getItem(table.getSelectionIndex()).getText(0));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					IBSAppUi.alert("Selezionare un file");
				}
			}
		});
		btnVisualizza.setBounds(359, 185, 75, 25);
		btnVisualizza.setText("Visualizza");

		Label lblElencoDocumentiAllegati = new Label(shlDocumentiAllegatiRichiesta, SWT.WRAP);
		lblElencoDocumentiAllegati.setBounds(10, 10, 424, 34);
		lblElencoDocumentiAllegati.setText("Elenco documenti allegati alla richiesta di Certificato di origine da firmare digitalmente.");

		// Runs last, after the table and both columns exist, since each row fills two cells.
		caricaAl();
	}
	
	/**
	 * Carica Al (documenti allegati alla richiesta) in tabella
	 */
	private void caricaAl(){

		TableItem item = null;
		
		// Clears any earlier rows so a repeated load does not duplicate entries.
		table.removeAll();
		
		for (int i = 0; i < al.size(); i++){					
			
			item = new TableItem(table,SWT.NONE);		

			// Column 0 gets the full path and column 1 only its last name segment, e.g.
			// "/docs/richiesta/modulo.pdf" shows as "modulo.pdf".
			item.setText(new String[] {  al.get(i)[0], new File(al.get(i)[0]).getName() });
			
		}
	}
	
	/**
	 * Setta gli allegati da visualizzare
	 * @param al
	 * @param descr
	 */
	public void setAL(ArrayList<String[]> al, String descr){
		
		// The list is kept by reference and must be non-null, since caricaAl calls size on it;
		// rows are loaded once, so later changes are not shown.
		this.al = al;
		this.descr = descr;
	}
}
