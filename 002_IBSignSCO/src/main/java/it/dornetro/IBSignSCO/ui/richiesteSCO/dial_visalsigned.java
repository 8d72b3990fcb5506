/*
 * Lists digitally signed files and opens a signature check for any of them. setAL supplies the
 * file paths and a description, then open builds the window, adds one row per path and waits until
 * the shell is disposed. A check can start in three ways: double-clicking a row, pressing Verifica
 * with a row selected, or clicking the icon in the row's third column. All three end in
 * verificaFile, which opens dial_VisFirma for that path.
 */
package it.dornetro.IBSignSCO.ui.richiesteSCO;

import it.dornetro.IBSignSCO.firma.dial_VisFirma;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_visalsigned extends Dialog {

	protected Object result;
	protected Shell shell;
	private Table table;
	/**
	 * One table row per file path; the empty default gives an empty table.
	 */
	private String[] al = new String[0];
	/**
	 * Read only when the heading label is built in createContents, so it must be set before open.
	 */
	private String descr = "";
	/**
	 * Loaded when the dialog object is constructed, so the image path must resolve by then; every
	 * row's icon label shares this one image.
	 */
	private Image imgVerify =  SWTResourceManager.getImage(variables.pathImage + "verify.png");

	public dial_visalsigned(Shell parent, int style) {
		super(parent, style);
		setText("Documenti Firmati digitalmente");
	}

	public Object open() {
		// Widgets and rows are built before the shell is shown, which is why setAL has to come
		// first.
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
		shell.setSize(450, 300);

		Monitor primary = shell.getDisplay ().getPrimaryMonitor ();
		Rectangle bounds = primary.getBounds ();
		Rectangle rect = shell.getBounds ();
		// Centres on the primary monitor: for a 1920x1080 monitor at the origin, x = (1920-450)/2
		// = 735 and y = (1080-300)/2 = 390.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation (x, y);
		
		shell.setText("File firmati richiesta SpeedyCO");

		Button btnChiudi = new Button(shell, SWT.NONE);
		btnChiudi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnChiudi.setBounds(359, 237, 75, 25);
		btnChiudi.setText("Chiudi");

		Label lblFileDaFirmare = new Label(shell, SWT.NONE);
		lblFileDaFirmare.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.BOLD));
		lblFileDaFirmare.setBounds(10, 10, 424, 15);
		// descr is joined into the text here only once, so a later setAL does not change the
		// heading.
		lblFileDaFirmare.setText("Documenti richiesta " + descr);
		
		table = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
				if (table.getSelectionIndex() != -1){
					
					// Column 0 holds the full path, not the file name the user sees.
					String f = table.getItem(table.getSelectionIndex()).getText(0);
					
					verificaFile(f);
					
					
				} else {
					IBSAppUi.alert("Selezionare un file");
				}
			}
		});
		table.setBounds(10, 69, 424, 162);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// No width is set, so the column stays at zero width and only carries the path for
		// getText(0).
		TableColumn tblclmnPathfile = new TableColumn(table, SWT.NONE);
		tblclmnPathfile.setResizable(false);
		tblclmnPathfile.setText("PathFile");
		
		TableColumn tblclmnFile = new TableColumn(table, SWT.NONE);
		tblclmnFile.setResizable(false);
		tblclmnFile.setWidth(378);
		tblclmnFile.setText("File");
		
		// Narrow, untitled column that hosts each row's verify icon.
		TableColumn tableColumn = new TableColumn(table, SWT.NONE);
		tableColumn.setResizable(false);
		tableColumn.setWidth(20);
		
		Label lblPerVerificareLa = new Label(shell, SWT.WRAP);
		lblPerVerificareLa.setText("Per verificare la firma digitale e il documento clicca sulla riga del documento o premi il pulsante 'Verifica'.");
		lblPerVerificareLa.setBounds(10, 31, 414, 29);
		
		Button btnVerifica = new Button(shell, SWT.NONE);
		btnVerifica.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (table.getSelectionIndex() != -1){
					
					String f = table.getItem(table.getSelectionIndex()).getText(0);
					
					verificaFile(f);
					
				} else {
					IBSAppUi.alert("Selezionare un file");
				}
			}
		});
		btnVerifica.setBounds(10, 237, 75, 25);
		btnVerifica.setText("Verifica");

		caricaAl();
	}
	
	/**
	 * Carica Al (documenti allegati alla richiesta) in tabella
	 */
	private void caricaAl(){

		for (int i = 0; i < al.length; i++){							

			
			// Copied into a final local so that each row's listener keeps its own path.
			final String path = al[i];
			
			TableItem item = new TableItem(table,SWT.NONE);		
			
			item.setText(new String[] {  al[i], new File(al[i]).getName() });
			// Each row gets its own editor, which lays a Label over cell 2 of that row;
			// grabHorizontal stretches the label to the 20-pixel column width.
			TableEditor editorVis = new TableEditor(table);
			editorVis.horizontalAlignment = SWT.LEFT;
			editorVis.grabHorizontal = true;
			
			Label label_1 = new Label(table, SWT.NONE);
			label_1.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent arg0) {
					
					// Clicking the icon checks that row's file with no prior selection needed.
					verificaFile(path);
				}
			});
			label_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			label_1.setImage(imgVerify);
			// Index 2 is the icon column created last in createContents.
			editorVis.setEditor(label_1, item, 2);
			
		}
	}
	
	/**
	 * Setta gli allegati da visualizzare
	 * @param al
	 * @param descr
	 */
	public void setAL(String[] al, String descr){
		
		// Kept by reference and must be non-null, because caricaAl reads its length.
		this.al = al;
		this.descr = descr;
	}
	
	/**
	 * Verifica firma di un file
	 * @param file
	 */
	private void verificaFile(String file){
		
		// The list shell is the parent, and APPLICATION_MODAL blocks input to the application's
		// other windows while the check dialog is up.
		dial_VisFirma vis = new dial_VisFirma(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// Both fields are assigned before open is called on the new dialog.
		vis.fileVerifica = file;
		vis.lblBtnEsci = "Esci";
		vis.open();
	}
}
