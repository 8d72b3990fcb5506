/*
 * Shows certificate-of-origin requests found by a background scan in a table, lets the user pick
 * some, collects a PIN and hands them to a signing task, then moves the rows reported as signed
 * into a second table. open builds the widgets, calls loadContent to detect signing devices and
 * start the first scan, then pumps the SWT event loop until the shell is disposed. Scanning and
 * signing each run as a CallableTask on a new single-thread executor stored in the static pool
 * field, and their callbacks return to the UI thread through asyncExec or syncExec. In server mode
 * the cycle repeats on its own: executeDelay counts down, then a scan runs, every listed row is
 * signed, and the countdown restarts. In interactive mode the toolbar buttons drive each step.
 */
package it.dornetro.IBSignSCO.ui.richiesteSCO;

import it.dornetro.IBSignSCO.firma.classes.FirmaRichieste;
import it.dornetro.IBSignSCO.firma.classes.ScannerRichieste;
import it.dornetro.IBSignSCO.firma.dial_attesafirma;
import it.dornetro.IBSignSCO.firma.dial_pin;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.ui.AppIBSignSCO;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.classes.task.CallBack;
import it.dornetro.ibs.classes.task.CallableTask;
import it.dornetro.ibs.classes.task.CollableExtends;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_richiesteSCO extends Dialog {

	/**
	 * Nothing in this class assigns result again, so open returns this initial value.
	 */
	protected Object result="ERRORE";
	/**
	 * Static and replaced each time createContents runs, so it always refers to the shell of the
	 * most recently built instance.
	 */
	public static Shell shell;
	private Table tableSpeedyCO;
	/**
	 * Shown and reset by setStatusScan when a scan starts, and hidden again by AggiungiRch when
	 * its results arrive.
	 */
	public static ProgressBar progressBar;
	public static Label lbstimp;
	public static Label lbPercent;
	private Combo listdisprilevati;
	private Button btnSelezionaTutti;
	private Label lbDitta;
	/**
	 * Replaced by every scan and every signing run, so the callbacks that shut it down act on
	 * whichever executor was created last.
	 */
	public static ExecutorService pool;
	/**
	 * Grows by one entry for each request that the signing task reports as "OK"; entries are never
	 * removed.
	 */
	private ArrayList<Object[]> ricFirmate=new ArrayList<Object[]>();
	private Table tableFirmati;
	private Label lbLicenza;
	private Image imgRicercaSpeedy=SWTResourceManager.getImage(variables.pathImage+"search.png");
	private Image imgStopRicercaSpeedy=SWTResourceManager.getImage(variables.pathImage+"stop.png");
	private Image imgStartFirma=SWTResourceManager.getImage(variables.pathImage+"start.png");
	private Image imgView=SWTResourceManager.getImage(variables.pathImage+"view.png");
	private Image imgUndo=SWTResourceManager.getImage(variables.pathImage+"undo.png");
	private Image imgDel=SWTResourceManager.getImage(variables.pathImage+"del.png");    
	/**
	 * Copied once, at construction, and passed to every scan started by loadRichiesteSpeedyCO.
	 */
	private String NameAdminDitta=variables.nameAdmin;
	private ToolBar toolBar_gen;
	private ToolItem toolBar_firma;
	private ToolItem toolBar_ricerca;
	private ToolItem toolBar_stop;
	/**
	 * Read by the countdown thread in executeDelay before each tick and again before the scan it
	 * triggers; clearing it ends the countdown and cancels that scan.
	 */
	private boolean attivaSearch=false;
	private CLabel lblStato;
	private CLabel lblSecondi;
	private CLabel lblSecondiAllaScansione;
	/**
	 * Static so that the static aggiornaFondo can reach it; it must already have been created by
	 * createContents when aggiornaFondo's runnable runs.
	 */
	private static CLabel lblFondo;
	/**
	 * Kept so that createContents can combine it with DIALOG_TRIM, because the Shell is created
	 * there rather than in the constructor.
	 */
	private int style;
	public dial_richiesteSCO(Shell parent, int style) {
		super(parent, style);
		this.style=style;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must run first because it creates shell and the combo and toolbar items
		// that loadContent uses; loadContent runs only after the shell is open and laid out.
		createContents();
		shell.open();
		shell.layout();
		loadContent();
		Display display = getParent().getDisplay();
		// open blocks here and returns only after the shell has been disposed.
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
		// Built on the default display with no parent shell, so this is a top-level window.
		shell = new Shell(Display.getDefault(), SWT.DIALOG_TRIM | style);
		shell.setSize(790, 542);
		IBSAppUi.centraShell(shell);
		shell.setText(variables.labelversion);
		
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// In server mode closing the window clears the countdown flag so that no further
				// scan starts, then the application's main shell is shown again.
				if (variables.modalitaServer) {
					attivaSearch=false;
					ServerStopScan();
				}
				e.doit=true;
				AppIBSignSCO.shell.open();
		}
		});


		// The first three columns have no width set and hold values that are stored with each row.
		tableFirmati = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		tableFirmati.setBounds(6, 312, 768, 141);
		tableFirmati.setLinesVisible(true);
		tableFirmati.setHeaderVisible(true);
		
		TableColumn tableColumn_3 = new TableColumn(tableFirmati, SWT.NONE);
		tableColumn_3.setText("admin");
		tableColumn_3.setResizable(false);
		
		TableColumn tableColumn_4 = new TableColumn(tableFirmati, SWT.NONE);
		tableColumn_4.setText("nomegenerale");
		tableColumn_4.setResizable(false);
		
		TableColumn tableColumn_5 = new TableColumn(tableFirmati, SWT.NONE);
		tableColumn_5.setText("command");
		tableColumn_5.setResizable(false);
		
		// Column 3 hosts the check button that addFirmati attaches to each row.
		TableColumn tableColumn_6 = new TableColumn(tableFirmati, SWT.NONE);
		tableColumn_6.setWidth(16);
		tableColumn_6.setResizable(false);
		
		TableColumn tabeColumnDittaFirmate = new TableColumn(tableFirmati, SWT.NONE);
		tabeColumnDittaFirmate.setWidth(-10);
		tabeColumnDittaFirmate.setText("Ditta");
		tabeColumnDittaFirmate.setResizable(false);
		
		TableColumn tblclmnRichiesteCertificatiDorigine = new TableColumn(tableFirmati, SWT.NONE);
		tblclmnRichiesteCertificatiDorigine.setWidth(345);
		tblclmnRichiesteCertificatiDorigine.setText("Descrizione");
		tblclmnRichiesteCertificatiDorigine.setResizable(false);
		
		TableColumn tblclmnDataInoltro = new TableColumn(tableFirmati, SWT.NONE);
		tblclmnDataInoltro.setResizable(false);
		tblclmnDataInoltro.setText("Data creazione");
		
		TableColumn tblclmnDataProntaPer = new TableColumn(tableFirmati, SWT.NONE);
		tblclmnDataProntaPer.setResizable(false);
		tblclmnDataProntaPer.setWidth(135);
		tblclmnDataProntaPer.setText("Data firma");
		
		// In this table column 8 receives procInoltro from addFirmati; column 10 hosts the
		// remove-from-list icon.
		TableColumn tableColumn_8 = new TableColumn(tableFirmati, SWT.NONE);
		tableColumn_8.setResizable(false);
		tableColumn_8.setText("Entry");
		
		TableColumn tableColumn_11 = new TableColumn(tableFirmati, SWT.NONE);	
		tableColumn_11.setWidth(20);
		tableColumn_11.setResizable(false);
		
		TableColumn tableColumn_12 = new TableColumn(tableFirmati, SWT.NONE);	
		tableColumn_12.setWidth(20);
		tableColumn_12.setResizable(false);
		
		lbDitta = new Label(shell, SWT.NONE);
		lbDitta.setBounds(6, 2, 355, 22);
		lbDitta.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
		
		lbLicenza = new Label(shell, SWT.NONE);
		lbLicenza.setBounds(378, 2, 396, 22);
		lbLicenza.setAlignment(SWT.RIGHT);
		
		btnSelezionaTutti = new Button(shell, SWT.CHECK);
		btnSelezionaTutti.setBounds(10, 74, 16, 16);
		btnSelezionaTutti.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Select-all is refused only when the licence type equals "L" (case-insensitively)
				// and useCerto is true; in every other case it sets each row's button to match
				// this checkbox.
				if (!StringUtils.equalsIgnoreCase(variables.typeLicenza,"L") || !variables.useCerto) {
					for(int i=0;i<tableSpeedyCO.getItemCount(); i++) {
						setSelect(tableSpeedyCO,i,btnSelezionaTutti.getSelection());
					}
				}else {
					btnSelezionaTutti.setSelection(false);
					IBSAppUi.alert("La funzionalit\u00E0 di firma multipla delle richieste di Certificati di origine non \u00E8 attiva per questa versione di licenza.\nPer maggiori informazioni potete contattare il servizio assistenza Nexora all'indirizzo e-mail info@nexora.example.");		
				}
			}
		});
		btnSelezionaTutti.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.BOLD));

		// Columns by index: 0 to 2 carry data that firmaFile reads back, 3 holds the selection
		// button, 4 to 7 are visible data, 8 is a zero-width column, 9 shows the signer, 10 holds
		// the view icon over the procInoltro text, and 11 holds the reject icon.
		tableSpeedyCO = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		tableSpeedyCO.setBounds(6, 68, 768, 141);
		tableSpeedyCO.setLinesVisible(true);
		tableSpeedyCO.setHeaderVisible(true);

		TableColumn tblclmnAdmin = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnAdmin.setResizable(false);
		tblclmnAdmin.setText("admin");

		TableColumn tblclmnNomegenerale = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnNomegenerale.setResizable(false);
		tblclmnNomegenerale.setText("nomegenerale");

		TableColumn tblclmnCommand = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnCommand.setResizable(false);
		tblclmnCommand.setText("command");

		TableColumn tableColumn_2 = new TableColumn(tableSpeedyCO, SWT.NONE);
		tableColumn_2.setResizable(false);
		tableColumn_2.setWidth(18);
		
		TableColumn tblclmnDitta = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnDitta.setWidth(-10);
		tblclmnDitta.setResizable(false);
		tblclmnDitta.setText("Ditta");
		
		TableColumn tblclmnDescrizione = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnDescrizione.setResizable(false);
		tblclmnDescrizione.setWidth(345);
		tblclmnDescrizione.setText("Descrizione");

		TableColumn tblclmnDataProduzione = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnDataProduzione.setResizable(false);
		tblclmnDataProduzione.setText("Data creazione");

		TableColumn tblclmnDataFine = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnDataFine.setResizable(false);
		tblclmnDataFine.setWidth(135);
		tblclmnDataFine.setText("Data invio in firma");

		TableColumn tblclmnCompilata = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnCompilata.setWidth(0);
		tblclmnCompilata.setResizable(false);
		tblclmnCompilata.setText("Entry");

		TableColumn tblclmnFirm = new TableColumn(tableSpeedyCO, SWT.NONE);
		tblclmnFirm.setWidth(130);
		tblclmnFirm.setText("Firmatario");

		// The row text at index 10 is procInoltro; it is hidden under the view icon, but firmaFile
		// still reads it from the item with getText(10).
		TableColumn tableColumn = new TableColumn(tableSpeedyCO, SWT.NONE);
		tableColumn.setResizable(false);
		tableColumn.setWidth(20);
		TableColumn tableColumn_1 = new TableColumn(tableSpeedyCO, SWT.NONE);
		tableColumn_1.setResizable(false);
		tableColumn_1.setWidth(20);

		Label lblFileFirmati = new Label(shell, SWT.NONE);
		lblFileFirmati.setBounds(6, 291, 376, 15);
		lblFileFirmati.setText("Richieste Certificati di origine firmate digitalmente");

		Label lblDispositivoDiFirma = new Label(shell, SWT.NONE);
		lblDispositivoDiFirma.setBounds(6, 473, 111, 15);
		lblDispositivoDiFirma.setText("Dispositivi di firma");

		listdisprilevati = new Combo(shell, SWT.NONE);
		listdisprilevati.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		listdisprilevati.setBounds(123, 469, 412, 23);
		
		listdisprilevati.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
					// Acts only when an entry is selected and more than one device is listed; it
					// records the chosen index, and the call that follows passes false, so no
					// rescan is started.
					if (listdisprilevati.getSelectionIndex()!=-1 && listdisprilevati.getItemCount()>1) {
						Util.setDispSelected(listdisprilevati.getSelectionIndex());
						ricaricaRichieste(false);
					}
				
			}
		});

		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setBounds(631, 290, 143, 17);
		progressBar.setVisible(true);

		lbstimp= new Label(shell, SWT.NONE);
		lbstimp.setBounds(469, 291, 150, 15);
		lbstimp.setVisible(false);
		lbstimp.setAlignment(SWT.RIGHT);
		lbstimp.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.BOLD));
		
		toolBar_gen = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
		toolBar_gen.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		toolBar_gen.setBounds(469, 215, 305, 55);

		toolBar_firma = new ToolItem(toolBar_gen, SWT.NONE);
		toolBar_firma.setText("Avvia firma");
		toolBar_firma.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both toolbar items are disabled before the selected rows are collected; each
				// exit path of firmaFile, or the signing callbacks, turns them back on.
				duranteOperazioni(true);
				firmaFileScaricati();
			}
		});
		toolBar_firma.setToolTipText("Avvia firma digitale");
		toolBar_firma.setImage(imgStartFirma);

		toolBar_ricerca = new ToolItem(toolBar_gen, SWT.NONE);
		toolBar_ricerca.setText("Ricerca richieste");
		toolBar_ricerca.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The table is about to be rebuilt, so the select-all box is cleared to match the
				// new, unselected rows.
				btnSelezionaTutti.setSelection(false);
				duranteOperazioni(true);
				ricaricaRichieste(true);

			}
		});
		toolBar_ricerca.setToolTipText("Ricerca richieste");
		toolBar_ricerca.setImage(imgRicercaSpeedy);
		
		toolBar_stop = new ToolItem(toolBar_gen, SWT.NONE);
		toolBar_stop.setText("Avvia Scansione");
		toolBar_stop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This item remains only in server mode and acts as a toggle: if a countdown is
				// running it stops it, otherwise it starts a new countdown of secondiRicercaAuto
				// seconds.
				if (attivaSearch) {
					attivaSearch=false;
					ServerStopScan();
				}else {
					executeDelay(variables.secondiRicercaAuto);
				}
			}
		});
		toolBar_stop.setToolTipText("Ricerca richieste");
		toolBar_stop.setImage(imgRicercaSpeedy);
		
		lbPercent= new Label(shell, SWT.NONE);
		lbPercent.setBounds(732, 241, 42, 15);
		lbPercent.setVisible(false);

		Label label_1 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_1.setBounds(0, 30, 784, 9);
		
		// The licence holder's name is shown only when it differs, ignoring case, from the company
		// name.
		if (!StringUtils.equalsIgnoreCase(variables.ragDitta, variables.ragLicenza)) {
			lbLicenza.setText(variables.ragLicenza);
		}
		lbDitta.setText(variables.ragDitta);
		
		lblStato = new CLabel(shell, SWT.NONE);
		lblStato.setBounds(123, 241, 160, 24);
		// The status and countdown labels are visible only in server mode, the only mode that runs
		// executeDelay's countdown.
		lblStato.setVisible(variables.modalitaServer);

		lblSecondi = new CLabel(shell, SWT.NONE);
		lblSecondi.setBounds(123, 215, 128, 24);
		lblSecondi.setText("");
		lblSecondi.setVisible(variables.modalitaServer);
		
		lblSecondiAllaScansione = new CLabel(shell, SWT.NONE);
		lblSecondiAllaScansione.setBounds(6, 215, 111, 24);
		lblSecondiAllaScansione.setText("Tempo di attesa:");
		lblSecondiAllaScansione.setVisible(variables.modalitaServer);

		CLabel lblStatoScansione = new CLabel(shell, SWT.NONE);
		lblStatoScansione.setText("Stato scansione:");
		lblStatoScansione.setBounds(6, 241, 111, 24);
		lblStatoScansione.setVisible(variables.modalitaServer);
		
		lblFondo = new CLabel(shell, SWT.NONE);
		lblFondo.setVisible(variables.useCerto);
		lblFondo.setText("");
		lblFondo.setAlignment(SWT.RIGHT);
		lblFondo.setBounds(458, 46, 316, 21);
		
		Label lblRichiesteCertificatiDi = new Label(shell, SWT.NONE);
		lblRichiesteCertificatiDi.setText("Richieste Certificati di origine compilate pronte per la firma digitale");
		lblRichiesteCertificatiDi.setBounds(6, 45, 355, 22);
		
		Button btnNewButton = new Button(shell, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Signing stays enabled only when device detection leaves at least one device in
				// variables.dispositivirilevati.
				Util.rileva_ricarica_Dispositivi(listdisprilevati);
				if (variables.dispositivirilevati.size()> 0) {
					ricaricaRichieste(false);
					if (!toolBar_firma.isDisposed()) toolBar_firma.setEnabled(true);
				}else {
					IBSAppUi.alert("[DF00] Nessun dispositivo di firma digitale rilevato.");
					if (!toolBar_firma.isDisposed()) toolBar_firma.setEnabled(false);
				}
				
			}
		});
		btnNewButton.setBounds(544, 468, 160, 25);
		btnNewButton.setText("Ricarica dispositivi di firma");
		
		// Agency mode widens the Ditta column in both tables from its default to 190 and narrows
		// Descrizione from 345 to 287.
		if (variables.isAgenzia) {
			tblclmnDitta.setWidth(190);
			tblclmnDescrizione.setWidth(287);
			
			tabeColumnDittaFirmate.setWidth(190);
			tblclmnRichiesteCertificatiDorigine.setWidth(287);
		}
		
		
		// Server mode keeps only the scan toggle, and interactive mode keeps only the sign and
		// search items; the disposed items cannot be used afterwards.
		if (variables.modalitaServer) {
			toolBar_firma.dispose();
			toolBar_ricerca.dispose();
		}else {
			toolBar_stop.dispose();
		}
		
		if (variables.useCerto) {
			aggiornaFondo();
		}
			
	}
	
	/**
	 * Interactive mode scans at once, while server mode first waits through a countdown of
	 * secondiRicercaAuto seconds.
	 */
	private void onStart() {
		if (!variables.modalitaServer) {
			ricaricaRichieste(true);
		}else {
			executeDelay(variables.secondiRicercaAuto);	
		}
	}
	
	/**
	 * An IOException from firmaFile is printed and not shown to the user, so in that case the
	 * toolbar is not re-enabled.
	 */
	private void firmaFileScaricati() {
		try {
			firmaFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows are collected when their button is selected or, in server mode, regardless of the
	 * button. For each row, attachments flagged "S" are signed. Example: the list
	 * [["a.pdf","S"],["b.rch","N"]] gives src ["a.pdf"], dest ["a.pdf.p7m"] and fileSend
	 * ["a.pdf.p7m","b.rch"].
	 */
	private void firmaFile() throws IOException {
		ArrayList<Object[]> ric = new ArrayList<Object[]>();
		for(int i =0; i < tableSpeedyCO.getItemCount(); i++) {
			// Every row built by aggiungiRichiesteDaFirmareInTable stores its selection button
			// under "editorCK".
			TableEditor editor = (TableEditor)tableSpeedyCO.getItem(i).getData("editorCK");
			Button btn = (Button)editor.getEditor();
			if (btn.getSelection() || variables.modalitaServer) {
				String admin =tableSpeedyCO.getItem(i).getText(0);
				String ng =tableSpeedyCO.getItem(i).getText(1);
				String command =tableSpeedyCO.getItem(i).getText(2);
				String ditta=tableSpeedyCO.getItem(i).getText(4);
				String descr=tableSpeedyCO.getItem(i).getText(5);
				String dataCreazione=tableSpeedyCO.getItem(i).getText(6);
				String dataInvioFirma=tableSpeedyCO.getItem(i).getText(7);
				String procInoltro=tableSpeedyCO.getItem(i).getText(10);
				ArrayList<String[]> al=(ArrayList<String[]>) tableSpeedyCO.getItem(i).getData("al");
				ArrayList<String> fileSend=new ArrayList<String>();
				String[] src=new String[0];
				String[] dest=new String[0];
				for(int j=0; j<al.size(); j++) {
					if (al.get(j)[1].equals("S")) {
						// Both arrays grow by one slot for each flagged file, by copying into a
						// new array that is larger by one.
						String tmp[]=new String[src.length+1];
						System.arraycopy(src, 0, tmp, 0, src.length);
						tmp[src.length]=al.get(j)[0];
						src=tmp;				
						
						tmp=new String[dest.length+1];
						System.arraycopy(dest, 0, tmp, 0, dest.length);
						tmp[dest.length]=al.get(j)[0]+".p7m";
						dest=tmp;
						tmp=null;
						fileSend.add(al.get(j)[0]+".p7m");
					}else {
						fileSend.add(al.get(j)[0]);
					}
				}
				// Array layout: 0 admin, 1 ng, 2 command, 3 src, 4 dest, 5 the fixed tag
				// "SpeedyCO", 6 row index, 7 ditta, 8 descr, 9 creation date, 10 date sent for
				// signing, 11 procInoltro, 12 fileSend. addFirmati later reads the signing task's
				// results by these same positions.
				ric.add(new Object[] {admin, ng, command ,src,dest,"SpeedyCO",i,ditta,descr,dataCreazione,dataInvioFirma,procInoltro,fileSend});
			}
		}
		
		if (ric.size()>0) {
			String pin="";
			// A PIN stored in variables.pinFirma is used without asking. Otherwise a null or empty
			// answer from the PIN dialog cancels the run: server mode restarts the countdown, and
			// interactive mode re-enables the toolbar.
			if (StringUtils.isEmpty(variables.pinFirma)) {
				dial_pin dial = new dial_pin(shell, SWT.DIALOG_TRIM);
				dial.setInFirma(true);
				String ret = (String) dial.open();
				if (ret==null || ret.equals("")) {
					if (variables.modalitaServer) {
						ServerDopoFirma();
						executeDelay(variables.secondiRicercaAuto);
					}else {
						duranteOperazioni(false);
					}
					
					return;
				}else {
					pin=ret;
				}
			}else {
				pin=variables.pinFirma;
			}
			threadFirmaRichieste(ric,pin);
		}else {
			// Reached when no row was selected; in server mode only ServerDopoFirma runs here.
			IBSAppUi.alert("Nessun file e/o richiesta SpeedyCO selezionati per la firma digitale", true);
			if (variables.modalitaServer) {
				ServerDopoFirma();
			}else {
				duranteOperazioni(false);
			}
		}
	}
	
	/**
	 * Opens the waiting dialog with a title bar only in debug mode. The signing task runs on a new
	 * single-thread executor, and both the success path and the error path finish through
	 * aggiungiRicFirmate, which closes the dialog.
	 */
	private void threadFirmaRichieste(ArrayList<Object[]> ric, String pin) throws IOException {
		final dial_attesafirma dial = new dial_attesafirma(shell,(AppIBSignSCO.inDebug)?SWT.DIALOG_TRIM:SWT.NONE);
		pool = Executors.newSingleThreadExecutor();
		CollableExtends<Integer, ArrayList<Object[]>> callable = new FirmaRichieste(ric, pin,dial);
		CallBack<Integer, ArrayList<Object[]>> clbk = new CallBack<Integer, ArrayList<Object[]>>() {

			@Override
			public void onStart(Integer ingresso) {
				// The callback runs on the worker thread, so the waiting dialog is opened on the
				// UI thread through asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						dial.open();
				    }
				});
			}

			@Override
			public void onSucces(ArrayList<Object[]> rch) {
				aggiungiRicFirmate(rch,dial);
			}

			// The error is logged, and mailed only outside debug mode. An empty result list is
			// then passed on so that the waiting dialog closes and the normal after-signing steps
			// still run.
			public void onError(Exception e) {
				e.printStackTrace();
				if (!AppIBSignSCO.inDebug) {
					IBSLog.writeError(e);
					IBSLog.sendErrorMail(e, variables.ragDitta, variables.nomeProg,variables.httpRequ,"");
				}
				IBSAppUi.alert("[x02F] Errore: "+e.getMessage(), true);
				pool.shutdownNow();
				aggiungiRicFirmate(new ArrayList<Object[]>(), dial);
			}
		};
		CallableTask<Integer, ArrayList<Object[]>> task = new CallableTask<>(callable, clbk);
		pool.submit(task);
	}

	/**
	 * Posted with asyncExec so that it can be called from worker threads as well as the UI thread;
	 * true disables both items and false enables them.
	 */
	private void duranteOperazioni(boolean attiva) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				toolBar_firma.setEnabled(!attiva);
				toolBar_ricerca.setEnabled(!attiva);
			}
		});
	}
	
	/**
	 * Waiting state: an orange "IN ATTESA" status, and the toggle turns into an enabled stop
	 * button.
	 */
	private void ServerDuranteAttesa() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				lblStato.setText("IN ATTESA");
				lblStato.setForeground(SWTResourceManager.getColor(255, 165, 0));
				toolBar_stop.setImage(imgStopRicercaSpeedy);
				toolBar_stop.setText("Interrompi scansione");
				toolBar_stop.setEnabled(true);
			}
		});
	}
	
	/**
	 * Processing state: a green status and a disabled toggle, so the scan cannot be interrupted
	 * while work is in progress.
	 */
	private void ServerDuranteFirma() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				lblStato.setForeground(SWTResourceManager.getColor(SWT.COLOR_GREEN));
				lblStato.setText("IN ELABORAZIONE");
				toolBar_stop.setEnabled(false);
			}
		});
	}
	
	private void ServerDopoFirma() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				toolBar_stop.setEnabled(true);
				// ServerDuranteAttesa posts a further runnable, so the waiting look is applied
				// after this one has finished.
				ServerDuranteAttesa();
			}
		});
	}
	
	private void ServerStopScan() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The toggle is disposed in interactive mode, and may also be gone after the shell
				// closes, which is when the close listener triggers this call.
				if (toolBar_stop.isDisposed()) return;
				toolBar_stop.setEnabled(true);
				lblStato.setText("INTERROTTA");
				lblStato.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
				toolBar_stop.setImage(imgRicercaSpeedy);
				toolBar_stop.setText("Avvia scansione");
			}
		});
	}

	private void setSelect(Table t, int i,boolean st) {
		TableEditor editor = (TableEditor)t.getItem(i).getData("editorCK");
		Button btn = (Button)editor.getEditor();
		btn.setSelection(st);
	}

	/**
	 * SWT's Dialog rejects subclasses from outside its package in checkSubclass; overriding it
	 * with an empty body allows this class to extend Dialog.
	 */
	@Override
	protected void checkSubclass() {
	}

	public void setStatusScan(Integer tot) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// tot is the value the scanner passes to its onStart callback. A positive value
				// shows the progress widgets reset to 0, and zero or less hides them.
				if (tot>0) {
					lbstimp.setVisible(true);
					progressBar.setVisible(true);
					lbPercent.setVisible(true);  
					progressBar.setSelection(0);
					progressBar.update();
					lbstimp.setText("Inizio caricamento files in corso...");
					lbstimp.update();	
				}else {
					lbstimp.setVisible(false);
					progressBar.setVisible(false);
					lbPercent.setVisible(false); 
					progressBar.setSelection(0);
					progressBar.update();
				}
			}
		});
	}

	public void loadContent() {
		// onStart runs before the device check, so a scan or countdown has already begun even when
		// no device is found and signing is disabled.
		Util.rileva_ricarica_Dispositivi(listdisprilevati);
		onStart();
		if (listdisprilevati.getItems().length==0) {
			IBSAppUi.alert("[DF01] Nessun dispositivo di firma digitale rilevato.");
			if (!toolBar_firma.isDisposed()) toolBar_firma.setEnabled(false);
		}
	}
	
	/**
	 * Each call starts a new thread that ticks once a second, updating the labels through
	 * syncExec. Example: tot=3 shows 3, 2 and 1 seconds, then, unless stopped, starts a scan. With
	 * tot of 0 or less the loop is skipped and the scan starts at once.
	 */
	public void executeDelay(int tot) {
		attivaSearch=true;
		ServerDuranteAttesa();
		try {
			new Thread(new Runnable() {
				// Locals captured by an inner class cannot be reassigned, so the instance
				// initializer copies tot into a field that the loop can count down.
				int totale;
				{
					this.totale=tot;
				}
				@Override
				public void run() {
					while (totale>0 && attivaSearch) {
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								try {
									lblStato.setText("IN ATTESA");
									lblStato.setForeground(SWTResourceManager.getColor(255, 165, 0));
									toolBar_stop.setText("Interrompi scansione");		
									lblStato.update();
									lblSecondi.setText(totale+" secondi");
									lblSecondi.update();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						totale--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The scan is started through syncExec on the UI thread, because it touches
					// widgets and builds a new pool.
					if (attivaSearch) {
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								if (variables.modalitaServer) {
									ServerDuranteFirma();
								}else {
									duranteOperazioni(true);
								}
								ricaricaRichieste(true);
							}
						});
					}
				}
			}).start();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	private void ricaricaRichieste(boolean scan) {
		// A reload happens only when scan is true; with false the method returns without doing
		// anything.
		if (scan) {
			loadRichiesteSpeedyCO(NameAdminDitta);
		}
	}
	
	private void abilitaFirma(boolean abilita) {
		toolBar_firma.setEnabled(abilita);
		toolBar_ricerca.setEnabled(abilita);
	}
	
	private void abilitaScan(boolean abilita) {
		toolBar_firma.setEnabled(abilita);
		toolBar_ricerca.setEnabled(abilita);
	}

	/**
	 * Each call creates a new pool. onStart shows the progress widgets and locks the toolbar,
	 * onSucces shuts the pool down and fills the table, and onError either restarts the server
	 * countdown or disables both toolbar items.
	 */
	private void loadRichiesteSpeedyCO(String NameAdminDitta) {
		try {   	 
			pool = Executors.newSingleThreadExecutor();
			CollableExtends<Integer, ArrayList<Object[]>> callable = new ScannerRichieste(NameAdminDitta);
			CallBack<Integer, ArrayList<Object[]>> clbk = new CallBack<Integer, ArrayList<Object[]>>() {

				@Override
				public void onStart(Integer ingresso) {
					setStatusScan(ingresso);
					if (variables.modalitaServer) {
						ServerDuranteFirma();
					}else {
						duranteOperazioni(true);
					}
				}

				@Override
				public void onSucces(ArrayList<Object[]> rch) {
					pool.shutdownNow();
					AggiungiRch(rch);
				}

				public void onError(Exception e) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (variables.modalitaServer) {
								ServerDopoFirma();
								executeDelay(variables.secondiRicercaAuto);
							}else {
								abilitaFirma(false);
								abilitaScan(false);
							}
						}
					});
					if (!AppIBSignSCO.inDebug) {
						IBSLog.writeError(e);
						IBSLog.sendErrorMail(e, variables.ragDitta, variables.nomeProg,variables.httpRequ,"");
					}
				}
			};
			CallableTask<Integer, ArrayList<Object[]>> task = new CallableTask<>(callable, clbk);
			if (!pool.isTerminated()) {
				pool.submit(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!AppIBSignSCO.inDebug) {
				IBSLog.writeError(e);
				IBSLog.sendErrorMail(e, variables.ragDitta, variables.nomeProg,variables.httpRequ,"");
			}
			if (variables.modalitaServer) {
				ServerDopoFirma();
				executeDelay(variables.secondiRicercaAuto);
			}
		}

	}
	
	public void AggiungiRch(ArrayList<Object[]> rch) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The old rows and their editor controls are disposed before the new results are
				// added, so each scan fully replaces the table.
				svuotaTabellaRichieste(true);
				aggiungiRichiesteDaFirmareInTable(rch);
				lbstimp.setText("");
				progressBar.setSelection(progressBar.getMinimum());
				progressBar.update();
				lbstimp.setVisible(false);
				progressBar.setVisible(false);
				lbPercent.setVisible(false);
				// In server mode a non-empty table is signed straight away with every row
				// included, and an empty one leads to another countdown.
				if (variables.modalitaServer) {
					if (tableSpeedyCO.getItemCount()>0) {
						ServerDuranteFirma();
						firmaFileScaricati();
					}else {
						ServerDuranteAttesa();
						executeDelay(variables.secondiRicercaAuto);
					}
				}else {
					duranteOperazioni(false);
					pool.shutdown();
				}
			}
		});
	}
	
	/**
	 * Scanner row layout used here: 1 descr, 4 nomegen, 5 attachment list, 6 command, 7 admin, 8
	 * ditta, 9 and 10 dates, 11 procInoltro, 12 signer. alFirma keeps only the attachments flagged
	 * "S", for the viewer.
	 */
	protected void aggiungiRichiesteDaFirmareInTable(ArrayList<Object[]> rch) {
		for(int i=0; i<rch.size(); i++) {
			final int index=i;
			final String descr=rch.get(i)[1].toString();
			final String nomegen=rch.get(i)[4].toString();
			
			ArrayList<String[]> al=(ArrayList<String[]>) rch.get(i)[5];
			final ArrayList<String[]> alFirma=new ArrayList<String[]>();
			String fileR="";
			for(int j=0; j<al.size(); j++) {
				if (al.get(j)[1].equals("S")) {
					alFirma.add(al.get(j));
				}
				// The match ignores case and the last match wins; for example, ["x.RCH","N"] sets
				// fileR to "x.RCH". With no match it stays "".
				if (al.get(j)[0].toLowerCase().endsWith(".rch")) {
					fileR=al.get(j)[0];
				}
			}
			final String fileRch=fileR;
			String command=rch.get(i)[6].toString();
			final String admin=rch.get(i)[7].toString();
			String ditta=rch.get(i)[8].toString();
			String dataCreazione=rch.get(i)[9].toString();
			String dataInvioFirma=rch.get(i)[10].toString();
			final String procInoltro=rch.get(i)[11].toString();
			String firmatario=rch.get(i)[12].toString();
			TableItem tableItem = new TableItem(tableSpeedyCO, SWT.NONE);
			if (al!=null) {
				// Eleven values fill columns 0 to 10. Indexes 3 and 8 stay empty, and procInoltro
				// lands at index 10, where firmaFile reads it.
				tableItem.setText(new String[] { admin, nomegen, command , "", ditta ,descr , dataCreazione , dataInvioFirma, "" ,firmatario,procInoltro});
				TableEditor editorCK = new TableEditor(tableSpeedyCO);
				editorCK.horizontalAlignment = SWT.LEFT;
				editorCK.grabHorizontal = true;
				// multiple selection only when the licence and local signing allow it
				Button btnCk = new Button(tableSpeedyCO, (!variables.typeLicenza.equals("L") && !variables.firmaLocale.equals("N"))?SWT.CHECK : SWT.RADIO);
				editorCK.setEditor(btnCk, tableItem, 3);
				// This key is read by firmaFile, setSelect and removeItemEditor.
				tableItem.setData("editorCK", editorCK);
				TableEditor editorVis = new TableEditor(tableSpeedyCO);
				editorVis.horizontalAlignment = SWT.LEFT;
				editorVis.grabHorizontal = true;
				Label label_1 = new Label(tableSpeedyCO, SWT.NONE);
				label_1.addMouseListener(new MouseAdapter() {
					public void mouseDown(MouseEvent e) {
						visualizzaAllegati(alFirma,descr);
					}
				});
				
				label_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				label_1.setImage(imgView);
				label_1.setToolTipText("Visualizza");
				editorVis.setEditor(label_1, tableItem, 10);
				tableItem.setData("editorVis", editorVis);
				TableEditor editorResp = new TableEditor(tableSpeedyCO);
				editorResp.horizontalAlignment = SWT.LEFT;
				editorResp.grabHorizontal = true;
				Label label_2 = new Label(tableSpeedyCO, SWT.NONE);
				label_2.addMouseListener(new MouseAdapter() {
					public void mouseDown(MouseEvent e) {
						// Uses the values captured when the row was built, including its index at
						// that moment.
						respingiRichiesta(index,admin,nomegen,procInoltro,fileRch);
					}
				});
				label_2.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				label_2.setImage(imgUndo);
				label_2.setToolTipText("Riporta in compilazione");
				editorResp.setEditor(label_2, tableItem, 11);
				tableItem.setData("editorResp", editorResp);
				// The full attachment list, including files not flagged "S", is kept for
				// firmaFile.
				tableItem.setData("al",al);	
			}
	}
	}	
	/**
	 * Rows are removed from index 0 until none remain, and each row's editors are disposed along
	 * the way.
	 */
	protected void svuotaTabellaRichieste(boolean disposeControl) {
		while(tableSpeedyCO.getItemCount()>0) {
			removeItemEditor(tableSpeedyCO,0,disposeControl);
		}
		tableSpeedyCO.clearAll();
	}
	
	private void aggiungiRicFirmate(ArrayList<Object[]> rch, final dial_attesafirma dial){
		// syncExec holds the worker thread until the UI has been updated, and the pool is shut
		// down only after this runnable has run.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				dial.close();
				// Walks the results from last to first, so signed rows are added to tableFirmati
				// in reverse order; only arrays whose last element equals "OK" are kept.
				for(int i= rch.size()-1; i>=0 ; i--) {
					Object[] obj=rch.get(i);
					if (obj[obj.length-1].equals("OK")) {
						ricFirmate.add(rch.get(i));
						addFirmati(obj);
					}
				}
				// The pending table is emptied whatever the outcome. In interactive mode a new
				// scan refills it, and in server mode it is refilled when the countdown ends.
				svuotaTabellaRichieste(true);
				btnSelezionaTutti.setSelection(false);
				pool.shutdown();
				if (variables.modalitaServer) {
					ServerDopoFirma();
					executeDelay(variables.secondiRicercaAuto);
				}else {
					duranteOperazioni(false);
					loadRichiesteSpeedyCO(NameAdminDitta);
				}
			}
		});
	}
	
	/**
	 * Reads the signing result by the positions that firmaFile set. Here al is the String[] of
	 * signed output names at position 4, not the attachment list stored for pending rows.
	 */
	private void addFirmati(Object[] obj) {
		final String descr=obj[8].toString();
		final String nomegen=obj[1].toString();
		String[] al=(String[]) obj[4];
		String command=obj[2].toString();
		final String admin=obj[0].toString();
		String ditta=obj[7].toString();
		String dataCreazione=obj[9].toString();
		String dataInvioFirma=obj[10].toString();
		String procInoltro=obj[11].toString();
		
		final TableItem tableItem = new TableItem(tableFirmati, SWT.NONE);
		if (al!=null) {
			tableItem.setText(new String[] { admin, nomegen, command, "", ditta ,descr , dataCreazione , dataInvioFirma, procInoltro});
			TableEditor editorCK = new TableEditor(tableFirmati);
			editorCK.horizontalAlignment = SWT.LEFT;
			editorCK.grabHorizontal = true;
			editorCK.setEditor(new Button(tableFirmati, SWT.CHECK), tableItem, 3);
			tableItem.setData("editorCK", editorCK);
			
			TableEditor editorVis = new TableEditor(tableFirmati);			
			editorVis.horizontalAlignment = SWT.LEFT;
			editorVis.grabHorizontal = true;
			// This editor gets no control, which is why the remove handler calls removeItemEditor
			// with disposeControl set to false and never disposes editorVis's control.
			tableItem.setData("editorVis", editorVis);
			TableEditor editorResp = new TableEditor(tableFirmati);
			editorResp.horizontalAlignment = SWT.LEFT;
			editorResp.grabHorizontal = true;
			Label label_2 = new Label(tableFirmati, SWT.NONE);
			label_2.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					// The position is looked up at click time because earlier removals shift the
					// indexes of the rows that remain.
					int pos=tableFirmati.indexOf(tableItem);
					if (pos>=0) {
						removeItemEditor(tableFirmati,pos,false);
					}
				}
			});
			label_2.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			label_2.setImage(imgDel);
			label_2.setToolTipText("Rimuovi dalla lista");
			editorResp.setEditor(label_2, tableItem, 10);
			tableItem.setData("editorResp", editorResp);
			tableItem.setData("al",al);	
		}
	}
	
	private void respingiRichiesta(int index,String admin, String nomegen, String procInoltro, String fileRch) {
		dial_respric dial = new dial_respric(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        String ret=(String) dial.open();
        // Any value other than "ESCI" is passed to Util.respingirichiestaIBSign together with the
        // row's data, and a rescan follows.
        if (!ret.equals("ESCI")) {
        	Util.respingirichiestaIBSign(ret,procInoltro,nomegen,fileRch);
        	ricaricaRichieste(true);
        	
        }
	}

	/**
	 * The table size is read first and set again after the row is removed. editorResp is optional,
	 * and the controls are disposed only when disposeControl is true.
	 */
	private void removeItemEditor(Table table,int index,boolean disposeControl) {	
		int w=table.getSize().x;
		int h=table.getSize().y;
		TableEditor editorCK = (TableEditor)table.getItem(index).getData("editorCK");
		if (disposeControl) {
			editorCK.getEditor().dispose();
		}
		editorCK.dispose();
		TableEditor editorVis = (TableEditor)table.getItem(index).getData("editorVis");
		if (disposeControl) {
			editorVis.getEditor().dispose();
		}
		editorVis.dispose();
		if (table.getItem(index).getData("editorResp")!=null) {
			TableEditor editorResp = (TableEditor)table.getItem(index).getData("editorResp");
			if (disposeControl) {
				editorResp.getEditor().dispose();
			}
			editorResp.dispose();
		}
		table.remove(index);
		table.update();
		table.setSize(w, h);
	}

	private void visualizzaAllegati(ArrayList<String[]> al,String descr) {
		dial_visal dial = new dial_visal(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dial.setAL(al,descr);
		dial.open();
	}

	/**
	 * Static, so it can be called without an instance; the text is built when the runnable runs,
	 * so it uses the tariffa and diritti values current at that moment.
	 */
	public static void aggiornaFondo() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				lblFondo.setText("Fondo prepagato Telemaco: tariffa "+variables.tariffa+" - diritti "+variables.diritti);
			}
		});
	}
}
