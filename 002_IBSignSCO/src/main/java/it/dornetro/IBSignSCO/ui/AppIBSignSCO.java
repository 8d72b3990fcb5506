/*
 * Desktop entry point for a digital-signing client, run as a window or from the command line. main
 * first registers the command-line options and parses them into static flags, then sets paths,
 * runs setup dialogs for missing proxy or general settings and loads the encrypted settings into
 * the shared static fields of variables. The license check then runs, followed by either a
 * one-shot command (sign with -f, view or extract with -F/-O/-e) that exits, or the main SWT
 * window. The window's buttons lead to file pickers, and each then calls firmaFiles, which picks a
 * device, gets a PIN and hands the work to dial_attesafirma. The static shell is shared by all of
 * these and must be set before any signing method runs.
 */
package it.dornetro.IBSignSCO.ui;

import com.mashape.unirest.http.exceptions.UnirestException;

import it.dornetro.IBSignLib.classes.IBSVerificaFirma;
import it.dornetro.IBSignSCO.firma.dial_SelDispositivo;
import it.dornetro.IBSignSCO.firma.dial_VisFirma;
import it.dornetro.IBSignSCO.firma.dial_attesafirma;
import it.dornetro.IBSignSCO.firma.dial_pin;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.settings.comp_InitLicenza;
import it.dornetro.IBSignSCO.settings.dial_ElencoAllRichieste;
import it.dornetro.IBSignSCO.settings.dial_SettingProg;
import it.dornetro.IBSignSCO.settings.dial_initSetting;
import it.dornetro.IBSignSCO.settings.dial_smartcard;
import it.dornetro.IBSignSCO.ui.richiesteSCO.dial_richiesteSCO;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.StringEncrypter;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.JSONArray;
import org.json.JSONException;

public class AppIBSignSCO {
	/**
	 * Set by -d, which also turns off log saving through variables.salvaLog.
	 */
	public static boolean inDebug = false;
	public static boolean visibleCerto = false;
	public static Shell shell;
	private static Display display;
	private Button btnFirmaRichieste;
	private Button btnApponifirma;
	private Button btnApponiFirmaAll;
	private Button btnVerificaFirma;
	private Button btnConfigurazioni;
	private CLabel lblDorneTro;
	private CLabel lblNewLabel;
	private Label lbFilePriv;
	private Button btnFirmaPriv;
	private String passLogin = "";
	private static CLabel lblFondo;
	private static Label lblServerProva;
	/**
	 * Other classes read the public static fields here, so they hold one state for the whole
	 * process.
	 */
	public static dial_Certo certo;
    public static boolean isAutenticato = false;
	/**
	 * Starts true so a launch with no arguments opens the window; rilevaParametri sets it false as
	 * soon as any argument is present, and only recognised options turn it back on.
	 */
	private static boolean openShell = true;
	private Composite composite;
	/**
	 * Set by -a; open() then goes straight to the request list once the window is shown.
	 */
	public static boolean avvioAuto = false;
	private static boolean avvioConf = false;
	
	private Label lblTotaleRichiesteDa;
	
	/**
	 * Filled by setArgsOptions, which must run before rilevaParametri parses against it.
	 */
	private static Options 	options = new Options();  
	//create the parser
    private static CommandLineParser parser = new DefaultParser();
    
    /**
     * Defaults to the working directory; -b replaces it before main passes it to
     * variables.setPath.
     */
    private static String baseDir = System.getProperty("user.dir");
    
    /**
     * The two positional arguments of -f: index 0 is the input file and index 1 is the output
     * file.
     */
    private static String[] fileFirma = null;
    
    /**
     * The -s path, kept only when -F, -O or -e is also given.
     */
    private static String fileFirmato = null;
    
    /**
     * True for -e: apriFirmato then extracts the original instead of showing the viewer.
     */
    private static boolean estraiFirmato = false;
    
    public static 	StyledText txtAvvisi;
    
    /**
     * The program version with its dots removed, for example "1.2.3" becomes "123".
     */
    public static String REVISION = StringUtils.replace(variables.PROGRAM_VERSION, ".", "");
	
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Options must be registered before parsing, or every flag would be rejected as unknown.
		setArgsOptions();
		
		try {
			
			// Parse errors are caught and printed inside rilevaParametri; only an IOException,
			// such as a failed PIN file write for -P, reaches here and ends the process with
			// status 9.
			rilevaParametri(args);
			
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(9);
		}
		
		try {
			
			// Turns off the SNI extension for JSSE client connections made from this process.
			System.setProperty("jsse.enableSNIExtension", "false");
			
			// Applies the system look and feel to any Swing components; the main window itself is
			// SWT.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			
			AppIBSignSCO window = new AppIBSignSCO();  
			
			/* imposta le variabili principali del programma */
			variables.setPath(baseDir);
			
			// Runs after setPath has filled variables.pathProg, so the user home for the rest of
			// the run points at the program folder.
			System.setProperty("user.home", variables.pathProg); 
			
			IBSAppUi.TITLE = variables.labelversion;
			
			// Points the logger at the log path that setPath just derived.
			IBSLog.pathFileLog = variables.pathFileLog;
			
			try {
				
				variables.encript = new StringEncrypter("DES");
				
			} catch (StringEncrypter.EncryptionException e2) {
				e2.printStackTrace();
			}
						
			/* apre la finestra di inizializzazione per i campi mancanti al
			 *  completamento della configurazione */
			ArrayList<String> step = null;
			
			//Controlla la configurazione del proxy
			if (! (new File(variables.pathFileConfProxy).exists()) ||
				! Util.testProxy(false)) {
				step = new ArrayList<>();
				step.add("Proxy");
				dial_initSetting dial = new dial_initSetting(new Shell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				dial.setStep(step);
				// The wizard returns "ERRORE" when setup is not completed, and the program then
				// quits.
				if (dial.open().equals("ERRORE")) {
					System.exit(0);
				}
			}		
			
			// keyLicense can only be non-empty here if -l set it, because loadSettings has not run
			// yet and later overwrites it with COD-LIC.
			if (StringUtils.isNotEmpty(variables.keyLicense)) {
				comp_InitLicenza.attivaLicenza(variables.keyLicense, "","","");
			}
			
			//Controlla la configurazione generale
			if (! (new File(variables.pathFileConfGenerali).exists())) {
				step = new ArrayList<>();
				step.add("Licenza");
				dial_initSetting dial = new dial_initSetting(new Shell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
				dial.setStep(step);
				if (dial.open().equals("ERRORE")) {
					System.exit(0);
				}
			}
			
			/* carica i dati nelle variabili del programma */
			try {
				// Any failure while loading, including a non-numeric server interval, lands in the
				// handler below and ends the program.
				window.loadSettings();
			} catch (Exception e) {
				IBSAppUi.alert("[X01A] Errore caricamento impostazioni. Eliminare i file contenuti nella cartella "+variables.pathFileConfGenerali+" e avviare nuovamente il programma.");
				System.exit(0);
			}
			
			/* controlla se la licenza inserita è ancora valida */
			Util.controllaLicenza(variables.keyLicense, variables.nameAdmin);
			
			Util.verificaDatiCerto();
			
			// Stays false when arguments were given but none of them reopen the shell, for example
			// -s alone; setup and the license check still run, but nothing is shown.
			if (openShell) {
				
				// An empty PASS_START value skips the login; any login result other than "OK"
				// quits.
				if (! window.passLogin.equals("")) {
					dial_Login login = new dial_Login(new Shell(), SWT.APPLICATION_MODAL);
					String ret = (String) login.open();
					if (!ret.equals("OK")) System.exit(0);
				}
				
				if (variables.useCerto) {
					try {
						Util.caricaFondo();
					} catch (UnirestException e) {
						e.printStackTrace();
					}
				}
				
				if (avvioConf) {
					// -c: apre la configurazione del programma
					new dial_SettingProg(new Shell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
				}
				
				// Checked before -F/-O/-e and ends with exit, so if both are given only the
				// signing runs.
				if (fileFirma != null) {
					// -f: firma il file e chiude il programma
					shell = new Shell();
					window.firmaFiles(new String[] {fileFirma[0]}, new String[] {fileFirma[1]}, null);
					System.exit(0);
				}
				
				if (fileFirmato != null) {
					// -F / -O / -e: il file firmato di -s, poi chiude il programma
					shell = new Shell();
					window.apriFirmato();
					System.exit(0);
				}
				
				// Reached only when no one-shot command exited above.
				window.open();  
				
			}
			
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e2) {
			IBSAppUi.alert("[X00A] Errore generico all'avvio del programma.");
			IBSLog.writeError(e2);
			e2.printStackTrace();
		} 
	}
	
	 public Shell getShell()  
	 {  
		 return shell;  
	 }  
	  
	 /**  
	  * Open the window.  
	  */  
	 public void open()  
	 {  
	      // The loop below runs until the shell is disposed; then the display is released and the
	      // method returns.
	      display = Display.getDefault();  
	      createContents();  
	      shell.open();  
	      shell.layout();  
	      shell.setVisible(true);
	      
	      // Runs after the shell is visible, so the request list opens over a fully built window.
	      if (avvioAuto) {
	    	  clickFirmaRichieste();
	      }
	      
	      while (!shell.isDisposed()) {  
	           if (!display.readAndDispatch()) {  
	                display.sleep();  
	           }  
	      }  
	      display.dispose();  
	 }  
	  
	 /**  
	  * Create contents of the window.  
	  */  
	 protected void createContents()  
	 {    
	           //Crea lo sfondo della finestra.  
	           shell  = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.RESIZE);  
	           shell.setBackgroundMode(SWT.INHERIT_FORCE);

	           // Each time the window regains focus it reloads the requests awaiting signature and
	           // shows their count. This is why the button handlers call forceFocus after their
	           // dialogs close.
	           shell.addFocusListener(new FocusAdapter() {
	        	   @Override
	        	public void focusGained(FocusEvent e) {
	        		   
	        		   try {
						JSONArray richieste = Util.caricaRichiesteInFirma();		 
						lblTotaleRichiesteDa.setText("Richieste da firmare: "+richieste.length());
					} catch (UnirestException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
	        		   
	        	}
	           });
	           
	           shell.setSize(672, 588);  
	           IBSAppUi.centraShell(shell);  
	           shell.setText(variables.labelversion);  
	
	           composite = new Composite(shell, SWT.NONE);
	           composite.setBounds(0, 10, 646, 529);
	           
	           btnFirmaRichieste = new Button(composite, SWT.NONE);
	           btnFirmaRichieste.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
	           btnFirmaRichieste.setBounds(63, 102, 502, 45);
	           btnFirmaRichieste.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   clickFirmaRichieste();
	        		   
	        	   }
	           });
	           btnFirmaRichieste.setText("Visualizza e firma richieste");
	           
	           btnApponifirma = new Button(composite, SWT.NONE);
	           btnApponifirma.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
	           btnApponifirma.setBounds(63, 276, 240, 45);
	           btnApponifirma.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   // forceFocus after the dialog makes the focus listener refresh the
	        		   // pending-request count.
	        		   FirmaSingoloFile();
	        		   
	        		   shell.forceFocus();
	        		   
	        	   }
	           });
	           btnApponifirma.setText("Firma un documento");
	           
	           btnApponiFirmaAll = new Button(composite, SWT.NONE);
	           btnApponiFirmaAll.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
	           btnApponiFirmaAll.setBounds(325, 276, 240, 45);
	           btnApponiFirmaAll.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   FirmaPiuFile();
	        		   
	        		   shell.forceFocus();
	        		   
	        	   }
	           });
	           btnApponiFirmaAll.setText("Firma più documenti");
	           
	           btnVerificaFirma = new Button(composite, SWT.NONE);
	           btnVerificaFirma.setBounds(63, 406, 502, 45);
	           btnVerificaFirma.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   VisualizzaFileFirmato();
	        		   
	        		   shell.forceFocus();
	        		   
	        	   }
	           });
	           btnVerificaFirma.setText("Verifica firma");
	           
	           btnFirmaPriv = new Button(composite, SWT.NONE);
	           btnFirmaPriv.setBounds(63, 327, 502, 45);
	           btnFirmaPriv.setText("Firma file in cartella privata");
	           // The private-folder button follows the current setting; the license check further
	           // down can still disable it.
	           btnFirmaPriv.setEnabled(variables.attFolderPriv);
	           btnFirmaPriv.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   FirmaFilePriv();
	        		   
	        		   shell.forceFocus();
	        		   
	        	   }
	           });
	           
	           btnConfigurazioni = new Button(composite, SWT.NONE);
	           btnConfigurazioni.setBounds(417, 485, 122, 30);
	           btnConfigurazioni.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   dial_SettingProg dial = new dial_SettingProg(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	        		   // The dialog may change the private-folder settings, so the button, the
	        		   // counter label and the file count are refreshed after it closes.
	        		   dial.open();
	        		   btnFirmaPriv.setEnabled(variables.attFolderPriv);
	        		   lbFilePriv.setVisible(variables.attFolderPriv);
	        		   aggFilePriv();
	        		   shell.forceFocus();
	        	   }
	           });
	           btnConfigurazioni.setText("Impostazioni");
	           
	           Button btnFine = new Button(composite, SWT.NONE);
	           btnFine.setBounds(545, 485, 91, 30);
	           btnFine.addSelectionListener(new SelectionAdapter() {
	           	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		   
	        		   // Exits the whole process, not just the window, so the event loop in open()
	        		   // never gets to dispose the display.
	        		   shell.close();
	        		   System.exit(0);
	        	   }

	           });
	           btnFine.setText("Chiudi");
	           
	           lblDorneTro = new CLabel(composite, SWT.NONE);
	           lblDorneTro.setBounds(21, 6, 173, 37);
	           lblDorneTro.setText("IBS sas");
	           lblDorneTro.setForeground(SWTResourceManager.getColor(234, 0, 0));
	           lblDorneTro.setFont(SWTResourceManager.getFont(variables.baseFont, 18, SWT.BOLD));
	           
	           lblNewLabel = new CLabel(composite, SWT.NONE);
	           lblNewLabel.setBounds(200, 12, 284, 25);
	           lblNewLabel.setAlignment(SWT.CENTER);
	           lblNewLabel.setText(variables.ragLicenza);

	           lbFilePriv = new Label(composite, SWT.NONE);
	           lbFilePriv.setBounds(566, 376, 53, 25);
	           // Hidden here so that aggFilePriv decides visibility from attFolderPriv.
	           lbFilePriv.setVisible(false);
	           lbFilePriv.setAlignment(SWT.CENTER);
	           aggFilePriv();
	           
	           lblFondo = new CLabel(composite, SWT.NONE);
	           lblFondo.setBounds(63, 153, 502, 21);
	           lblFondo.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
	           // The prepaid-fund label appears only when useCerto is on; aggLblFondo keeps its
	           // text current.
	           lblFondo.setVisible(variables.useCerto);
	           lblFondo.setText("Fondo prepagato Telemaco: diritti "+variables.diritti);
	           aggLblFondo();
	           
	           lblServerProva = new Label(composite, SWT.NONE);
	           lblServerProva.setBounds(436, 150, 129, 21);
	           
	           lblTotaleRichiesteDa = new Label(composite, SWT.NONE);
	           lblTotaleRichiesteDa.setBounds(63, 71, 250, 25);
	           lblTotaleRichiesteDa.setText("Richieste da firmare: 0");
	           // Clicking the counter opens the full request list in its own modal dialog.
	           lblTotaleRichiesteDa.addMouseListener(new MouseAdapter() {
	        	   @Override
	        	public void mouseDown(MouseEvent e) {
	        		   dial_ElencoAllRichieste dial = new dial_ElencoAllRichieste(new Shell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	        		   dial.open();
	        	   }
	           });
	           
	           txtAvvisi = new StyledText(composite, SWT.BORDER);
	           txtAvvisi.setBounds(63, 180, 502, 90);
	           txtAvvisi.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
	           txtAvvisi.setEditable(false);
	           txtAvvisi.setEnabled(false);
	           txtAvvisi.setVisible(false);
	           
	           Label lblNewLabel_1 = new Label(composite, SWT.NONE);
	           lblNewLabel_1.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
	           lblNewLabel_1.setBounds(26, 489, 293, 22);
	           lblNewLabel_1.setText(variables.pathProg);
	           lblNewLabel_1.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent event) {
					try {
						//apre la cartella del programma
						Runtime.getRuntime().exec("cmd /c start " + variables.pathProg);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
	           });
	           
	           //inibiti dalla licenza attiva
	           if ((variables.typeLicenza.equals("L")) || variables.firmaLocale.equals("N")) {
	        	   btnApponifirma.setText(btnApponifirma.getText()+" *");
	        	   btnApponiFirmaAll.setText(btnApponiFirmaAll.getText()+" *");
	        	   btnVerificaFirma.setText(btnVerificaFirma.getText()+" *");
	        	   btnFirmaPriv.setText(btnFirmaPriv.getText()+" *");
	        	   
	        	   btnApponifirma.setEnabled(false);
	        	   btnApponiFirmaAll.setEnabled(false);
	        	   btnVerificaFirma.setEnabled(false);
	        	   btnFirmaPriv.setEnabled(false);
	           }
	           // firmaCO set to "N" blocks only the request-signing button, independently of the
	           // check above.
	           if (variables.firmaCO.equals("N")) {
	        	   btnFirmaRichieste.setText(btnFirmaRichieste.getText()+" *");
	        	   btnFirmaRichieste.setEnabled(false);
	           }
	      
		      try {
				// Runs last, once txtAvvisi exists, since it is the area that holds the notices.
				Util.avvisi();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (UnirestException e) {
				e.printStackTrace();
			}
	 } 
	 
	 protected void clickFirmaRichieste() {
			// The main window stays hidden while the request dialog is open; update and forceFocus
			// afterwards fire the focus listener so the count is refreshed.
			shell.setVisible(false);
			dial_richiesteSCO dialRichieste = new dial_richiesteSCO(new Shell(), SWT.CLOSE | SWT.MIN);
			dialRichieste.open();
	 		shell.update();
	 		shell.forceFocus();
	 }
	   
	 protected void VisualizzaFileFirmato() {
		FileDialog dial = new FileDialog(shell, 4608);
		dial.setFilterExtensions(new String[] {"*.p7m", "*.*"});
		String src = dial.open();
		
		// A cancelled dialog returns null; a blank path is treated the same way.
		if (src == null ||
				src.trim().equals("")) return;
		 
	    try
	    {		 
	    	// The main window is disabled while the viewer is open and enabled again after it
	    	// closes.
	    	shell.setEnabled(false);
		    dial_VisFirma vis = new dial_VisFirma(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	        vis.lblBtnEsci = "Esci";
	        vis.fileVerifica = src;
			vis.open();
	        shell.setEnabled(true);
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	 } 
	   
	 protected void FirmaSingoloFile() {
		 FileDialog dial = new FileDialog(shell, SWT.OPEN);
		 dial.setFilterExtensions(new String[] {"*.pdf", "*.p7m"});
		 String src = dial.open();
				 
		 if (src == null ||
			src.trim().equals("")) return;
		 
		 dial = new FileDialog(shell, SWT.SAVE);
		 dial.setFilterExtensions(new String[] {"*.p7m"});
		 // Proposes the source path plus ".p7m" as the output name, for example C:\a.pdf becomes
		 // C:\a.pdf.p7m.
		 dial.setFileName(src+".p7m");
		 String dest = dial.open();
		 
		 if (dest == null ||
				 dest.trim().equals("")) return;
		 
         try
         {
        	shell.setEnabled(false);
       		dial_SelDispositivo sel = new dial_SelDispositivo(new Shell(), SWT.DIALOG_TRIM);
       		
       		// Any result other than "OK" skips signing and falls through to re-enable the window.
       		String retSel = (String) sel.open();
       		if (retSel.equals("OK")) {
       			
		       	// This path always asks for the PIN and does not use the PIN saved with -P.
		       	dial_pin dialpin = new dial_pin(new Shell(), SWT.DIALOG_TRIM);
		       	String retpin = (String) dialpin.open();

		       	// A cancelled or empty PIN re-enables the window and aborts.
		       	if (retpin == null ||
		       		retpin.equals("")) {
		       		shell.setEnabled(true);
		       		return;
		       	}
		       	
				dial_attesafirma dialFirma = new dial_attesafirma(shell, SWT.DIALOG_TRIM);
				
				dialFirma.setDaCMD(true);
				dialFirma.threadFirmaFile(new String[] {src}, new String[] {dest}, retpin, null, dialFirma, false);
				
       		}
       		
		   	shell.setEnabled(true);

         }
         catch (Exception e)
         {
           e.printStackTrace();
         }
	 }
	   
	protected void FirmaPiuFile() {
		FileDialog dial = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		dial.setFilterExtensions(new String[] {"*.pdf", "*.p7m"});
		// A null result means the dialog was cancelled and nothing is signed.
		if (dial.open() == null) return;
		
		// getFileNames returns bare names relative to getFilterPath, so each one is rebuilt as a
		// full path. For example, folder C:\doc with x.pdf gives source C:\doc\x.pdf and output
		// C:\doc\x.pdf.p7m.
		String[] src = dial.getFileNames(), dest = new String[src.length];
		for (int i = 0; i < src.length; i++) {
			src[i] = dial.getFilterPath() + File.separator + src[i];
			dest[i] = src[i] + ".p7m";
		}
		firmaFiles(src, dest, null);
	}
	
	protected void FirmaFilePriv() {
		File[] f = filePriv();
		// An empty or missing folder yields length 0 and shows an alert instead of opening the
		// device dialog.
		if (f.length == 0) {
			IBSAppUi.alert("Nessun file da firmare nella cartella privata " + variables.pathFolderPriv);
			return;
		}
		
		String[] src = new String[f.length], dest = new String[f.length];
		for (int i = 0; i < f.length; i++) {
			src[i] = f[i].getPath();
			dest[i] = src[i] + ".p7m";
		}
		// aggFilePriv is handed to threadFirmaFile as its callback, so the private-file counter
		// can be refreshed.
		firmaFiles(src, dest, () -> aggFilePriv());
	}
	
	/* firma i file con un dispositivo e un solo PIN (quello salvato con -P, altrimenti chiesto) */
	protected void firmaFiles(String[] src, String[] dest, Runnable func) {
		try {
			// Keeps the main window inert during device choice, PIN entry and signing; the same
			// src and dest arrays are passed on index by index.
			shell.setEnabled(false);
			dial_SelDispositivo sel = new dial_SelDispositivo(new Shell(), SWT.DIALOG_TRIM);
			if (sel.open().equals("OK")) {
				// The PIN saved through -P and decoded in loadSettings is used when present;
				// otherwise the PIN dialog asks for it, and an empty or cancelled answer signs
				// nothing.
				String pin = variables.pinFirma;
				if (StringUtils.isEmpty(pin)) pin = (String) new dial_pin(new Shell(), SWT.DIALOG_TRIM).open();
				
				if (StringUtils.isNotEmpty(pin)) {
					dial_attesafirma dialFirma = new dial_attesafirma(shell, SWT.DIALOG_TRIM);
					dialFirma.setDaCMD(true);
					dialFirma.threadFirmaFile(src, dest, pin, func, dialFirma, false);
				}
			}
			shell.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* -s <file firmato>: -e ne estrae l'originale accanto, -F lo visualizza in dial_VisFirma (-O: solo l'originale, variables.directNoMessage) */
	protected void apriFirmato() {
		// Without -e the viewer opens; with -O, variables.directNoMessage has already been set by
		// rilevaParametri before this call.
		if (!estraiFirmato) {
			dial_VisFirma vis = new dial_VisFirma(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			vis.lblBtnEsci = "Esci";
			vis.fileVerifica = fileFirmato;
			vis.open();
			return;
		}
		try {
			IBSVerificaFirma ver = new IBSVerificaFirma(fileFirmato);
			// The original is extracted only when the signed file passes the integrity check;
			// otherwise an alert names the file.
			if (ver.isIntegro()) ver.estraiFile(ver.getFileOrig());
			else IBSAppUi.alert("Il file " + fileFirmato + " non \u00e8 un file firmato digitalmente oppure \u00e8 danneggiato");
		} catch (Exception e) {
			IBSAppUi.alert(e.getMessage());
			IBSLog.writeError(e);
		}
	}
	
	/* file della cartella privata ancora da firmare (quelli senza il loro .p7m) */
	private static File[] filePriv() {
		// Keeps only regular files that neither end in ".p7m" nor already have a sibling
		// "<name>.p7m". For example, a.pdf, a.pdf.p7m and b.pdf yield only b.pdf.
		File[] f = new File(variables.pathFolderPriv).listFiles(x -> x.isFile() && !x.getName().endsWith(".p7m") && !new File(x.getPath() + ".p7m").exists());
		// listFiles returns null when the folder does not exist or cannot be read, so an empty
		// array is returned instead.
		if (f == null) return new File[0];
		// Sorted by path so files are signed in a stable order.
		Arrays.sort(f);
		return f;
	}
	
	private void aggFilePriv() {
		// Rebuilds the list on each call, so the number shown reflects the folder at that moment.
		lbFilePriv.setText(String.valueOf(filePriv().length));
		lbFilePriv.setVisible(variables.attFolderPriv);
	}


	/**
	 * Carica in memoria le configurazioni generali
	 * @throws Exception 
	 */
	private void loadSettings() throws Exception {
		// Set whenever a missing key is filled with a default, so the settings file is written
		// back once at the end. For example, a file without "certo" gets "N", useCerto becomes
		// false and the file is re-saved.
		boolean store = false;
		
		Properties prop = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali);
		
		variables.typeLicenza = 		prop.getProperty("TIPO-LIC");
		if (prop.getProperty("firmaCO") == null) {
			// The defaults for these two keys are the current values in variables, not fixed
			// literals.
			prop.setProperty("firmaCO", variables.firmaCO);
			store = true;
		}
		if (prop.getProperty("firmaLocale") == null) {
			prop.setProperty("firmaLocale", variables.firmaLocale);
			store = true;
		}
		if (prop.getProperty("certo") == null) {
			prop.setProperty("certo", "N");
			store = true;
		}
		variables.firmaCO =				prop.getProperty("firmaCO");
		variables.firmaLocale = 		prop.getProperty("firmaLocale");
		variables.useCerto = 			prop.getProperty("certo").equals("S");
		variables.DataInizContr = 		"";
		variables.DataFineContr = 		"";
		variables.keyLicense = 			prop.getProperty("COD-LIC");
		variables.ragDitta = 			prop.getProperty("NOME-CLIENT");
		variables.nameAdmin = 			prop.getProperty("CODICE-CLIENT");
		variables.idDitta = 			prop.getProperty("ID-CLIENT");
		variables.isAgenzia = 			prop.getProperty("ISAG-CLIENT").equals("TRUE");
		variables.codIBSignServer = 	prop.getProperty("CODICE-SERVER");
		variables.ragLicenza = 			prop.getProperty("RAG-LIC") != null ? prop.getProperty("RAG-LIC") : "";
		variables.UrlService = 			prop.getProperty("URL-SERVICE");
		// A missing CheckSmartDitta key also forces tipoFirma to "Ditta", even when tipoFirma is
		// present.
		if (prop.getProperty("CheckSmartDitta") == null) {
			prop.setProperty("CheckSmartDitta", "N");
			prop.setProperty("tipoFirma", "Ditta");
			store = true;
		}
		if (prop.getProperty("tipoFirma") == null) {
			prop.setProperty("tipoFirma", "Ditta");
			store = true;
		}
		variables.checkSmartCard = 		prop.getProperty("CheckSmartDitta").equals("S");
		variables.usaFirmaDitta = 		prop.getProperty("tipoFirma").equals("Ditta");
		variables.CodiceMetodo = 				prop.getProperty("METODO");
		
		variables.attivoScanSpeedyCO = 			true;
				
		passLogin = prop.getProperty("PASS_START") != null ? prop.getProperty("PASS_START") : "";
		
		// Missing private-folder settings default to disabled with an empty path.
		if (prop.getProperty("attFolderPriv") == null) {
			prop.setProperty("attFolderPriv", "NO");
			prop.setProperty("folderPriv", "");
			store = true;
		}
		
		variables.pathFolderPriv =			prop.getProperty("folderPriv");
		variables.attFolderPriv = 			prop.getProperty("attFolderPriv").equals("SI");
		
		// Any value other than exactly "SI" is rewritten as "NO", and modalitaServer and
		// secondiRicercaAuto are then not assigned here. With "SI" the interval defaults to "0"
		// when absent, and a non-numeric value throws NumberFormatException.
		if (prop.getProperty("modalitaServer") == null ||
				prop.getProperty("modalitaServer").equals("") ||
				!prop.getProperty("modalitaServer").equals("SI")) {
			
			prop.setProperty("modalitaServer", "NO");
			store = true;
			
		} else {
			
			variables.modalitaServer = 				prop.getProperty("modalitaServer").equals("SI");
			variables.secondiRicercaAuto =			Integer.parseInt(prop.getProperty("secondiIntervalloServer") != null ? prop.getProperty("secondiIntervalloServer") : "0");

		}
				
		if (store) {
			IBSFileEncryptor.saveFilePropertiesEncripted(prop, variables.pathFileConfGenerali);
		}
		
		// Reads the PIN file that -P writes; Util.decode reverses the Util.encode applied there.
		if (new File(variables.pathProg + variables.file_pin).exists()) {
			String pin = FileUtils.readFileToString(new File(variables.pathProg + variables.file_pin), "UTF-8");
			if (StringUtils.isNotEmpty(pin)) variables.pinFirma = Util.decode(pin);
		}

		PreferencesData.init(null);
		
		if (PreferencesData.getBoolean("update.check")) {
			new UpdateCheck();
		}
		
		// Without an archive path, the default becomes the "documenti" folder under pathProg and
		// is saved.
		if (StringUtils.isEmpty(PreferencesData.get("path.archiviazione"))) {
			PreferencesData.set("path.archiviazione", variables.pathProg+"documenti");
			PreferencesData.save();
		}
		
		//Verifica che il percorso sia una directory altrimenti la crea
		if (! new File(PreferencesData.get("path.archiviazione")).isDirectory()) {
			// forceMkdir also creates missing parent folders and throws when the path exists as a
			// regular file.
			FileUtils.forceMkdir(new File(PreferencesData.get("path.archiviazione")));
		}
		
	}
	
	
	private static void rilevaParametri(String[] args) throws IOException {
		// Options are checked below in a fixed order, not the order they appear on the command
		// line. For example, -b is read before -P, so the PIN file is written under the -b
		// directory.
		if (args.length > 0) {
			
			openShell = false;
			
			try {
				
				// parse the command line arguments
		        CommandLine line = parser.parse( options, args );
		       
		        if (line.hasOption("a")) {
		        	avvioAuto = true;
		        	openShell = true;
		        }
		        
		        if (line.hasOption("c")) {
		        	avvioConf = true;
		        	openShell = true;
		        }
		        
		        if (line.hasOption("w")) {
		        	openShell = true;
		        }
		        
		        if (line.hasOption("b")) {
		        	openShell = true;
		        	baseDir = line.getOptionValue("b");
		        }
		        
		        if (line.hasOption("d")) {
		        	openShell = true;
		        	inDebug = true;
		        	variables.salvaLog = "N";
		        }
		        
		        if (line.hasOption("g")) {
		        	
		        	// -g shows the token information and exits before any later option is looked
		        	// at.
		        	dial_smartcard dial = new dial_smartcard(new Shell(), SWT.DIALOG_TRIM);
		        	dial.open();
		        	System.exit(0);
		        	
		        }
		        
		        if (line.hasOption("h")) {
		        	
		        	HelpFormatter formatter = new HelpFormatter();
		        	// Prints usage for the options registered in setArgsOptions, then exits.
		        	formatter.printHelp( StringUtils.lowerCase(variables.nomeProg), options );
		        	System.exit(0);
		        	
		        }
		        
		        if (line.hasOption("v")) {
		        	
		        	System.out.println(StringUtils.lowerCase(variables.nomeProg)+" v"+variables.PROGRAM_VERSION);
		        	System.exit(0);
		        	
		        }
		        
		        if (line.hasOption("P")) {
		        	
		        	// Writes the PIN encoded into the program folder; main's IOException handler
		        	// ends the run if the write fails.
		        	FileUtils.write(new File(baseDir+IOUtils.DIR_SEPARATOR+variables.file_pin), Util.encode(line.getOptionValue("P")), "UTF-8");
		        	
		        	openShell = true;
		        	
		        }
		        
		        if (line.hasOption("l")) {		        	
		        	
		        	String lic = line.getOptionValue("l");

		        	// Used only by the attivaLicenza call in main; loadSettings later replaces it
		        	// with the stored license.
		        	variables.keyLicense = lic;
		        	
		        	openShell = true;
		        	
		        }
		        
		        if (line.hasOption("t")) {
		        	
		        	openShell = true;
		        	
		        	// Installed while parsing, so the change is in place before any connection
		        	// that main opens.
		        	trustAllStores();
		        	
		        }
		        
		        if (line.hasOption("F") || line.hasOption("O") || line.hasOption("e")) {
		        	
		        	// -F / -O / -e sul file firmato di -s: dopo il controllo della licenza
		        	if (!line.hasOption("s")) throw new ParseException("-F, -O, -e: -s <file firmato>");
		        	fileFirmato = line.getOptionValue("s");
		        	estraiFirmato = line.hasOption("e");
		        	variables.directNoMessage = line.hasOption("O");
		        	openShell = true;
		        	
		        }
		        
		        if (line.hasOption("f")) {
		        	
		        	// -f <inputfile> <outputfile>: firmato dopo il controllo della licenza
		        	if (line.getArgs().length != 2) throw new ParseException("-f <inputfile> <outputfile>");
		        	fileFirma = line.getArgs();
		        	openShell = true;
		        	
		        }
		        
			}
			 catch( ParseException exp ) {
				 
			     System.out.println(exp.getMessage() );
			     
			 }
						
		}
		
	}

	/**
	 * Public and static so code outside this class can refresh the fund label; lblFondo exists
	 * only after createContents has run.
	 */
	public static void aggLblFondo() {
		lblFondo.setText("Fondo prepagato Telemaco: diritti "+variables.diritti);
	}
	
	/**
	 * Sets process-wide defaults for HttpsURLConnection: a trust manager whose checks accept any
	 * chain and a hostname verifier that returns true for every host. Connections opened
	 * afterwards through those defaults use them.
	 */
	public static void trustAllStores() {
			
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			 public X509Certificate[] getAcceptedIssuers() {
				 return null;
			 }
			 public void checkClientTrusted(X509Certificate[] certs, String authType) {
			 }
			 public void checkServerTrusted(X509Certificate[] certs, String authType) {}
		 }
		};
		
		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
		 sc.init(null, trustAllCerts, new SecureRandom());
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		    // Create all-trusting host name verifier
		    HostnameVerifier allHostsValid = new HostnameVerifier() {
		        public boolean verify(String hostname, SSLSession session) {
		            return true;
		        }
		    };
		    // Install the all-trusting host verifier
		    HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
		} catch (Exception e) {
			IBSAppUi.alert("[TM00] Impossibile stabilire una connessione sicura verso i server centrali dei servizi Sprint (" + e.getMessage() +").");
			// Failing to build the SSL context ends the program with status 9, the same code as an
			// IOException during argument parsing.
			System.exit(9);
		}

	}
	
	/**
	 * Each call adds the full set again, so it is meant to run once, before parsing; the third
	 * argument says whether the option takes a value.
	 */
	public static void setArgsOptions() {
		options.addOption("a",	"auto",					false,	"avvio automatico del programma");
		options.addOption("b",	"base-dir",				true,	"directory del programma");
		options.addOption("c",	"conf",					false,	"avvio configurazione del programma");
		options.addOption("d",	"debug",				false,	"attiva il debug del programma");
		options.addOption("e",	"estrai",				false,	"estrae la firma dal file firmato specificato nel parametro -s");
		// Declared without a value; rilevaParametri reads the input and output paths from the
		// leftover positional arguments.
		options.addOption("f",	"firma",				false,	"firma il file specificato. Es. -f <inputfile> <outputfile>");
		options.addOption("F",	"visualizza-firmato",	false,	"visualizza il file firmato specificato nel parametro -s");
		options.addOption("g",	"getinfo",				false,	"visualizza le informazioni del token collegato");
		options.addOption("h",	"help",					false,	"visualizza aiuto");
		options.addOption("l",	"licenza",				true,	"avvia con licenza specificata");
		options.addOption("t",	"trust-all",			false,	"accetta tutti i certificati ssl per connessioni in uscita");
		options.addOption("O",	"visualizza-originale",	false,	"visualizza il file originale dal file firmato specificato nel parametro -s");
		options.addOption("s",	"file-firmato",			true,	"file firmato per i parametri -F, -O, -e");
		options.addOption("P",	"pin",					true,	"salva il PIN del dispositivo");		
		options.addOption("v",	"versione",				false,	"visualizza la versione di programma");		
		options.addOption("w",	"webco",				false,	"avvio del programma da sito webco");

	}
	
}
