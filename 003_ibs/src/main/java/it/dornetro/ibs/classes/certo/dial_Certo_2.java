/*
 * Automates a web portal for certificate requests by running JavaScript inside an embedded SWT
 * browser after each page load. Each public operation (login, reading model settings, opening a
 * preview, submitting a new request, reading request status, reading the fund) first removes the
 * previous progressMaster listener and installs a new one. The new listener is a small state
 * machine: its actionMaster string names the step to run on the next completed load, and each step
 * runs a script, often clicking something that causes the following load. Scripts send values back
 * through BrowserFunction callbacks, mostly setParameters, which writes into the shared param map
 * that the Java side then reads. Pages that the portal opens as popups load into browserFiglio,
 * driven by progressMasterFiglio from selectDitta. File choosers are handled by executeRobot,
 * which pastes text and presses Enter with java.awt.Robot; results and failures go to the caller's
 * CallBack.
 */
package it.dornetro.ibs.classes.certo;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.classes.lib.IBSString;
import it.dornetro.ibs.classes.rch.Richiesta;
import it.dornetro.ibs.classes.task.CallBack;
import it.dornetro.ibs.library.Tools;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * An SWT Dialog whose open call blocks in its own event loop until the shell is disposed. The
 * operation methods act on browser and shell, so they need createContents, which open calls, to
 * have run first.
 */
public class dial_Certo_2 extends Dialog {

	private Object result;
	/**
	 * The dialog window that hosts the main browser. Its close listener brings shellOpener back to
	 * the front.
	 */
	public Shell shell; 
	/**
	 * Set in open after createContents has run. The popup listener reads it when a page opens a
	 * new window, and that can only happen later, inside the event loop.
	 */
	protected Display display;  
	public Browser browser;
	/**
	 * The single listener that drives the current operation. Each operation removes the old one
	 * before adding its own, so two state machines never react to the same page load.
	 */
	public ProgressAdapter progressMaster;
	/**
	 * The start page, loaded by createContents with no-cache request headers.
	 */
	private String urlAvvio = new String("http://praticacdor.infocamere.it/ptco/Home.action?x=1");
	
	/**
	 * Values written by page scripts through setParameters, keyed by name. A later call with the
	 * same key overwrites the earlier value. Steps read a key only after the script that writes it
	 * has run without error.
	 */
	public LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
	/**
	 * Optional window made visible and focused again when this dialog's shell closes. It is set
	 * through setShellOpener.
	 */
	private Shell shellOpener = null;
	public boolean inDebug = false;
	
	/**
	 * The request being submitted. It is set only by nuovaRichiesta_menu3 and read by
	 * getVistiDiritti and getLegDiritti when the page calls them while the fees are filled in.
	 */
	private Richiesta rch;
	
	/**
	 * The most recently opened popup browser. Each new popup replaces the reference.
	 */
	protected Browser browserFiglio;
	/**
	 * Listener for the popup browser, built by selectDitta and attached when a popup opens.
	 */
	private ProgressAdapter progressMasterFiglio;

	public dial_Certo_2(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Builds the window and opens it, then applies shellVisible, so the whole automation can run
	 * with the window hidden. It returns only after the shell is disposed, for example by one of
	 * the error paths calling shell.close.
	 */
	public Object open(boolean shellVisible) {
		createContents();
		shell.open();
		shell.layout();
		display = getParent().getDisplay();
		shell.setVisible(shellVisible);
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	public void createContents() {
		// The shell has no layout, so the browser below is placed with fixed bounds inside the
		// fixed 950x650 size.
		shell = new Shell(getParent(), getStyle());
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if(shellOpener != null){
					shellOpener.setVisible(true);
					shellOpener.forceFocus();
				}
			} 
		});	
				
		shell.setSize(950, 650);
	    IBSAppUi.centraShell(shell);

		browser = new Browser(shell, SWT.NONE);
		browser.setBounds(0, 0, 944, 624);
		browser.setJavascriptEnabled(true);
				
		// Window.open calls from the main page are served by a new shell holding browserFiglio.
		// Handing that browser back through event.browser makes the page load its popup there
		// instead of in a separate window.
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				final Shell shell = new Shell(display);
				shell.setText(shell.getText());
				shell.setLayout(new FillLayout());

				shell.setVisible(shell.getVisible());
				
				browserFiglio = new Browser(shell, SWT.NONE);						
				// Adds popup handling to the child too, so popups opened from the popup also get
				// their own shells, plus listeners for the page's hide, show and close requests.
				initialize(shell.getDisplay(), browserFiglio);
				
				// The popup listener is attached only if one exists. selectDitta is always called
				// before the script that opens the company-search popup, so by then the listener
				// is ready.
				if(progressMasterFiglio != null)
					browserFiglio.addProgressListener(progressMasterFiglio);
				// Unlike nested popups created in initialize, a first-level popup gets the custom
				// functions, which its selection script needs for setParameters.
				addCustomFuncBrowser(browserFiglio);
				
				event.browser = browserFiglio;
			}
		});
		// Keeps a "complete" flag on the browser's data: false while a load is progressing and
		// true once it has finished.
		browser.addProgressListener(new ProgressListener() {
			@Override
			public void completed(ProgressEvent event) {  
				browser.setData("complete", true);
			}

			@Override
			public void changed(ProgressEvent event) {  
				browser.setData("complete", false);
			}
		});
		// Attaches an operation listener only if one was installed before the browser existed.
		// Normally the operation methods add their own listener later.
		if(progressMaster != null)
			browser.addProgressListener(progressMaster);
		addCustomFuncBrowser(browser);
		// The extra headers ask that the start page not be served from cache.
		browser.setUrl(urlAvvio, null, new String[] {"Cache-control: none", "Pragma: none"});
	}
	
	/**
	 * Wires a popup browser so the page can open further popups, resize and show its window, hide
	 * it, and close it. The method calls itself for each nested popup, so every level gets the
	 * same handling.
	 */
	void initialize(final Display display, final Browser browser) {
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) { 
				final Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());

				shell.setVisible(shell.getVisible());
				
				// Nested popups get JavaScript and the popup progress listener, but
				// addCustomFuncBrowser is not called for them.
				browserFiglio = new Browser(shell, SWT.NONE);
				browserFiglio.setJavascriptEnabled(true);
				
				if(progressMasterFiglio != null)
					browserFiglio.addProgressListener(progressMasterFiglio);
				
				initialize(display, browserFiglio);
				event.browser = browserFiglio;
			}
		});
		
		// Window.open size and position hints arrive with the show event. computeSize turns the
		// requested client size into a shell size that includes the trim.
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			public void hide(WindowEvent event) {
				Browser b = (Browser) event.widget;
				Shell s = b.getShell();
				s.setVisible(false);
			}

			public void show(WindowEvent event) {
				Browser b = (Browser) event.widget;
				Shell s = b.getShell();
				if (event.location != null) {
					s.setLocation(event.location);
				}
				if (event.size != null) {
					Point size = event.size;
					s.setSize(s.computeSize(size.x, size.y));
				}
				s.open();
				s.setVisible(s.getVisible());
			}
		});
		
		// A page script calling window.close (as the selectDitta script does) lands here and
		// closes the shell that hosts that browser.
		browser.addCloseWindowListener(new CloseWindowListener(){
		    public void close(WindowEvent event) {
		        Browser b = (Browser) event.widget;
		        Shell s = b.getShell();
		        s.close();
		    }
		});
	}	
	
	// Escapes a value to be placed inside a double-quoted JavaScript string
	private static String jsString(String value){
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again. For example a"b\c becomes a\"b\\c. A null value becomes the text
		// null, which ends up inside the quotes of the surrounding script.
		if(value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
	
	// **************************************************************************************** 
	// ************************************** LOGIN ******************************************* 
	// ****************************************************************************************	
	public void loginCerto(final CallBack<Object, Object> back, final String userID, final String password){
		if(progressMaster != null)
			browser.removeProgressListener(progressMaster);
		progressMaster = new ProgressAdapter() {
			String actionMaster = "autenticazione";
			// Number of resubmissions already made. With values 0 and 1 another attempt is made;
			// at 2 the login reports false.
			int initLogin = 0;
			boolean esitoAction = false;
			// When true, the do-while runs the new actionMaster right away on the same page load.
			// When false, the next step waits for the next completed load.
			boolean ritenta = true;
			
			@Override
			public void completed(ProgressEvent event) {
				
				// Once actionMaster is "", no case matches and ritenta is false, so later loads
				// pass through this listener without effect.
				do{
					switch (actionMaster) {
					case "login":
						esitoAction = browser.execute("document.getElementById('menu_1').getElementsByTagName('a')[0].click();");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							shell.close();
							back.onError(new Exception("[CNC29] Autenticazione fallita.\nImpossibile avviare l'applicazione."));
						}else{
							actionMaster = "autenticazione";
							ritenta = false;
						}
						break;
						
					case "autenticazione":
						// Values are escaped with jsString because they are placed inside
						// double-quoted script strings. A false result from execute means the
						// script failed, and the dialog is closed.
						esitoAction = browser.execute("document.getElementById('loginIn_userid').value=\"" + jsString(userID) + "\";" +
													  "document.getElementById('loginIn_password').value=\"" + jsString(password) + "\";" +
													  "document.getElementById('loginIn').submit();");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							shell.close();
							back.onError(new Exception("[CNC30] Autenticazione fallita. Impossibile avviare l'applicazione."));
						}else{
							actionMaster = "testLogin";

							ritenta = false;
						}
						break;
					
					case "testLogin":
							
						// Trace: the first submit still lands on the login host, so initLogin goes
						// 0 to 1 and "autenticazione" runs again at once. The next land there
						// makes it 1 to 2 and another run. A third makes the branch report
						// onSucces(false).
						if(browser.getUrl().startsWith("https://login.infocamere.it/")){
							esitoAction = false;
							// ritenta is true here, so the form is filled and submitted again on
							// the current page without waiting for a new load.
							if(initLogin < 2){
								actionMaster = "autenticazione";
								initLogin++;
								ritenta = true;
							}else{
								actionMaster = "";
								ritenta = false;
								back.onSucces(false);
							}
						}else{
							ritenta = false;
							
							actionMaster = "";
							back.onSucces(!browser.getText().contains("loginIn_userid")); // refused: the login form is shown again
						}
						
						break;
					}
				}while(ritenta);
			}
		};

		browser.addProgressListener(progressMaster);
		// This click starts the first page load that the new listener handles.
		browser.execute("document.getElementById('menu_1').getElementsByTagName('a')[0].click();");
	}
	
	/**
	 * Sends the page and message, joined by a closing bracket and tabs, through IBSLog.writeMail.
	 * All other arguments are fixed.
	 */
	protected void logErroreMail(String page, String message){
		IBSLog.writeMail("mailer@mail.example", "smtp.mail.example", "PASSWORD_PLACEHOLDER", "mailer@mail.example", false, "CertO", page + "]" + "\t\t\t" + message);
	}
	
	// **************************************************************************************** 
	// ******************************* CUSTOM BROWSER FUNCTION ********************************** 
	// ****************************************************************************************  
	public void addCustomFuncBrowser(Browser browser){
		new setParameters(browser, "setParameters");
		
		new getVistiDiritti(browser, "getVistiDiritti");	
		new getLegDiritti(browser, "getLegDiritti");	
		new getStatoRichiesta(browser, "getStatoRichiesta");
		
		new getSedeDitta(browser, "getSedeDitta");	
		new getSediDitta(browser, "getSediDitta");	
		new getDatiRichiesta(browser, "getDatiRichiesta");		
	}
	
	// ************ Function per scrivere in memoria un parametro ************ //
	class setParameters extends BrowserFunction {
		setParameters (Browser browser, String name) {
			super (browser, name);
		}
			
		/**
		 * args[0] is the key and args[1] the value, as converted by SWT from JavaScript. Arrays
		 * arrive as Object[], numbers as Double and strings as String. Returning null gives the
		 * script no value.
		 */
		public Object function (Object[] args) {  
			param.put((String)args[0], args[1]);
		    return null;
		}
	}
	
	// ************ Function per cercare l'indice della riga che contiene un testo ************ //
	class getDatiRichiesta extends BrowserFunction {
		getDatiRichiesta(Browser browser, String name) {
			super(browser, name);
		}
		
		@SuppressWarnings("unused")
		public Object function(Object[] args) { 
			
			// Returns the index of the first row text containing cercato, or -1, as a number that
			// the calling script uses directly as a row index. Example: cercato "Protocollo" with
			// rows ["Stato ...", "Protocollo n. ..."] returns 1.
			String cercato = (String)args[0];
			// args[1] is the JavaScript array of row HTML, converted to strings by
			// Tools.objToStringArray.
			String tr[] = Tools.objToStringArray((Object[])args[1]);
			
			for(int i=0;i<tr.length;i++){
				if(tr[i].indexOf(cercato) != (-1)){
					return i;
				}
			}
			return -1;
		}
	}
	
	// ************ Function per creare un elenco con le sedi della ditta ************ //
	class getSediDitta extends BrowserFunction {
		getSediDitta(Browser browser, String name) {
			super(browser, name);
		}
		
		@SuppressWarnings("unused")
		public Object function(Object[] args) { 
			// Parses the page HTML as text: keep what follows id="imprese" (12 characters), cut at
			// the first </table>, keep what follows <tbody> (7 characters), and cut at </tbody>.
			String body = args[0].toString();
			
			body = body.substring(body.indexOf("id=\"imprese\"")+12);
			
			body = body.substring(0, body.indexOf("</table>"));
			
			body = body.substring(body.indexOf("<tbody>")+7);
			
			// The Java literal "\\n" is a backslash followed by n, so this removes that
			// two-character sequence rather than line breaks.
			body = body.substring(0, body.indexOf("</tbody>")).trim().replace("\\n", "");
			
			// Splitting on "<tr" leaves the text before the first row as its own piece, which is
			// usually blank and is skipped below.
			String tr[] = body.split("<tr");
			
			String elenco = "";
			for(int i=0;i<tr.length;i++){
				if(!tr[i].trim().equals("")){
					// After splitting on "<td", td[k] holds the k-th cell, counting from 1. A row
					// needs at least six cells to be used. The JavaScript in selectDitta reads the
					// same cells as indexes 1, 2 and 5.
					String td[] = tr[i].trim().split("<td");
									
					if(td.length > 6){
						// The second cell holds a link; its text between the first ">" and "</a"
						// is the company name. The third cell is the address and the sixth the
						// code. Each row adds "[name##address##code];", so two rows give
						// "[A##B##C];[D##E##F];".
						String rag = td[2].substring(2);
						rag = rag.substring(rag.indexOf(">")+1, rag.indexOf("</a")).trim();
						elenco += "[" + rag + "##";
						String ind = td[3].substring(1);
						ind = ind.substring(0, ind.indexOf("</td")).trim();
						elenco += ind + "##";
						String sd = td[6].substring(1);
						sd = sd.substring(0, sd.indexOf("</td")).trim();
						elenco += sd + "];";
					}
				}
			}			
			return elenco;
		}
	}
	
	
	// ************ Function per ottenere l'id per cliccare su una sede della ditta ************ //
	class getSedeDitta extends BrowserFunction {
		getSedeDitta(Browser browser, String name) {
			super(browser, name);
		}
		
		@SuppressWarnings("unused")
		public Object function(Object[] args) { 
			// Cuts the same tbody text as getSediDitta, then looks for the first row whose sixth
			// cell contains siglaDitta. It returns the argument of the apri(...) call in that
			// row's second cell with single quotes removed, so apri('123') gives 123. If no row
			// matches, it returns "".
			String body = args[0].toString();
			String siglaDitta = args[1].toString();
			
			body = body.substring(body.indexOf("id=\"imprese\"")+12);
			
			body = body.substring(0, body.indexOf("</table>"));
			
			body = body.substring(body.indexOf("<tbody>")+7);
			
			body = body.substring(0, body.indexOf("</tbody>")).trim().replace("\\n", "");
			
			String tr[] = body.split("<tr");
			
			String elenco = "";
			for(int i=0;i<tr.length;i++){
				String td[] = tr[i].split("<td");
				// The leading piece before the first row splits into fewer than seven parts, so
				// the length check skips it.
				if(td.length > 6 && td[6].indexOf(siglaDitta) != (-1)){
					elenco = td[2].substring(td[2].indexOf("apri(")+5);
					elenco = elenco.substring(0, elenco.indexOf(")")).replace("'", "");
					break;
				}
			}
			return elenco;
		}
	}
	
	
	// ************ Function per Cercare i diritti di Visto da pagare ************ //
	class getVistiDiritti extends BrowserFunction {
		getVistiDiritti(Browser browser, String name) {
			super(browser, name);
		}
		
		@SuppressWarnings("unused")
		public Object function(Object[] args) {
			// rif is a description written by saveAllegato, which ends with " {allegatoN}" or "
			// {fatturaN}". The number between the tag and the first "}" selects the attachment or
			// invoice whose visa fee is returned. For example "Lista {allegato2}" returns the fee
			// of attachment 2. Other text gives "".
			String rif = args[0].toString();
			if(rif.toLowerCase().indexOf("{allegato") != (-1)){
				// Positions come from the lower-cased text. Lower-casing does not change the
				// length, so they also index the original string. 9 and 8 are the lengths of
				// "{allegato" and "{fattura".
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{allegato")+9, rif.toLowerCase().indexOf("}")));
				return rch.getAllegatiatPos(index).getVisti();
			}
			if(rif.toLowerCase().indexOf("{fattura") != (-1)){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{fattura")+8, rif.toLowerCase().indexOf("}")));
				return rch.getFattureVendita().get(index).getVisti();
			}
			
		    return "";
		}
	}

	// ************ Function per Cercare i diritti di Legalizzazione da pagare ************ //
	class getLegDiritti extends BrowserFunction {
		getLegDiritti(Browser browser, String name) {
			super(browser, name);
		}
		
		@SuppressWarnings("unused")
		public Object function(Object[] args) {
			// Same parsing as getVistiDiritti, but returns the legalisation fee of the attachment
			// or invoice named in rif.
			String rif = args[0].toString();
			if(rif.toLowerCase().indexOf("{allegato") != (-1)){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{allegato")+9, rif.toLowerCase().indexOf("}")));
				return rch.getAllegatiatPos(index).getLegal();
			}
			if(rif.toLowerCase().indexOf("{fattura") != (-1)){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{fattura")+8, rif.toLowerCase().indexOf("}")));
				return rch.getFattureVendita().get(index).getLegal();
			}
			
		    return "";
		}
	}

	// ************ Function per restituire lo stato della richiesta ************ //
	class getStatoRichiesta extends BrowserFunction {
		getStatoRichiesta(Browser browser, String name) {
			super(browser, name);
		}
		
		@SuppressWarnings("unused")
		public Object function(Object[] args) {
			// The status is the second argument, returned unchanged. The first argument, the
			// request link text, is not used.
			String stato = args[1].toString();
			
			return stato;
		}
	}
	
	
	// **************************************************************************************** 
	// *************************************** RILEVA PARAMETRI APERTURA MODELLO **************** 
	// ****************************************************************************************	
	public void rilevaImpostazioni(final CallBack<Object, Object> back, final String prov, final String rea, final String siglaDitta){
		creaModello_menu2(back, prov, rea, null, siglaDitta, false, "getProvince");
	}
	
	// **************************************************************************************** 
	// *********************************************** APRE MODELLO PER ANTEPRIMA DI STAMPA *** 
	// ****************************************************************************************	
	public void anteprima(final CallBack<Object, Object> back, final String prov, final String rea, final Richiesta rch, final String siglaDitta){
		creaModello_menu2(back, prov, rea, rch, siglaDitta, true, "getProvince");
	}

	// **************************************************************************************** 
	// *********************************************** APRE AUTENTICA PER RICERCA DATI DITTA **** 
	// ****************************************************************************************	
	public void datiDitta(final CallBack<Object, Object> back, final String prov, final String rea){
		creaModello_menu2(back, prov, rea, null, "", false, "getProvince");
	}
	
	// **************************************************************************************** 
	// ********************************************** CLICCA SULLA DITTA ORIGINE RICHIESTA ****** 
	// ****************************************************************************************	
	private void selectDitta(final CallBack<Object, Object> back, final String siglaDitta, final String primaAzione){
		if(progressMasterFiglio != null)
			if(browserFiglio != null && !browserFiglio.isDisposed())
				browserFiglio.removeProgressListener(progressMasterFiglio);
		
		// A one-step machine: on the popup's first completed load it runs "selectDitta" and clears
		// its state, so later loads in that popup do nothing.
		progressMasterFiglio = new ProgressAdapter() {
			String actionMasterFiglio = primaAzione;
			boolean esitoAction = false;
			
			@Override
			public void completed(ProgressEvent event) {
				switch (actionMasterFiglio) {
					case "selectDitta":
						// The script is assembled according to siglaDitta. An empty value collects
						// every row into tableDitte, stores it as "ditte", clicks the first row
						// and closes the popup. Otherwise it clicks the row whose sixth cell
						// equals siglaDitta exactly, unlike the contains test in getSedeDitta.
						String cmd = "var tr = document.getElementById('imprese').getElementsByTagName('tbody')[0].getElementsByTagName('tr'); ";
					
						if(siglaDitta.equals(""))
							cmd += "var tableDitte = ''; ";
						
						cmd += "for(var i=0;i<tr.length;i++){ ";
						
						if(siglaDitta.equals(""))					
							cmd += " tableDitte += '['+tr[i].getElementsByTagName('td')[1].getElementsByTagName('a')[0].innerHTML+'##'" +
									"+tr[i].getElementsByTagName('td')[2].innerHTML+'##'" +
									"+tr[i].getElementsByTagName('td')[5].innerHTML+'];';";
					
						if(!siglaDitta.equals(""))							
							cmd += "	if(tr[i].getElementsByTagName('td')[5].innerHTML == '"+siglaDitta+"'){" +
									"tr[i].getElementsByTagName('td')[1].getElementsByTagName('a')[0].click();}";
						
						cmd += "} ";
						
						if(siglaDitta.equals(""))					
							cmd += "setParameters('ditte', tableDitte);tr[0].getElementsByTagName('td')[1].getElementsByTagName('a')[0].click();window.close();";
					
						
						// On failure the error is reported but, unlike the main steps, the dialog
						// is not closed.
						esitoAction = browserFiglio.execute(cmd);
						if(!esitoAction){
							actionMasterFiglio = "";
							back.onError(new Exception("[CNC32] Rilevazione dei parametri fallita.\nImpossibile proseguire nella generazione del modello."));
						}else{
							actionMasterFiglio = "";
						}
						break;
				}
			}
		};
		
	}
	
	// **************************************************************************************** 
	// ************************ RILEVA I PARAMETRI DEL MODELLO O LO APRE PER L'ANTEPRIMA ****** 
	// ****************************************************************************************	
	private void creaModello_menu2(final CallBack<Object, Object> back, final String prov, final String rea, final Richiesta rch, final String siglaDitta, final boolean anteprima, final String primaAzione){
		if(progressMaster != null)
			browser.removeProgressListener(progressMaster);
		
		progressMaster = new ProgressAdapter() {
			String actionMaster = primaAzione;
			boolean esitoAction = false;
			boolean ritenta = true;
			
			@Override
			public void completed(ProgressEvent event) {
				
				do{
					switch(actionMaster){
						case "modello":
							esitoAction = browser.execute("document.getElementById('menu_2').getElementsByTagName('a')[0].click();");
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								shell.close();
								back.onError(new Exception("[CNC32] Rilevazione dei parametri fallita. Impossibile proseguire nella generazione del modello."));
							}else{
								actionMaster = "getProvince";
								ritenta = false;
							}
							break;
							
						case "getProvince":
							// Reads the value of every option of the cciaa select into param
							// "province". The value arrives as an Object[].
							esitoAction = browser.execute("var sel = document.getElementById('cciaa').getElementsByTagName('option');" +
														  " var province = new Array();" +
														  " for(var i=0;i<sel.length;i++){" +
														  "province[i] = sel[i].value;" +
														  "}" +
														  "setParameters('province', province);");
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								shell.close();
								back.onError(new Exception("[CNC33] Rilevazione dei parametri fallita. Impossibile proseguire nella generazione del modello."));
							}else{
								// Prepares the popup listener before the search below runs, so the
								// listener is ready when the popup opens.
								selectDitta(back, siglaDitta, "selectDitta"); 
								// Fills the province and REA fields, then runs the page's
								// loadEseguiRicercaImprese.
								esitoAction = browser.execute("document.getElementById('cciaa').value=\"" + prov + "\";" +"	document.getElementById('numeroRea').value=\"" + rea + "\";loadEseguiRicercaImprese();");
								if(!esitoAction){
									actionMaster = "";
									ritenta = false;
									shell.close();
									back.onError(new Exception("[CNC34] Rilevazione dei parametri fallita. Impossibile proseguire nella generazione del modello."));
								}else{
									// With a non-empty siglaDitta the next step is avviaModello.
									// With an empty one and no preview, it is codiceFiscale.
									if(!siglaDitta.equals("") && !anteprima) actionMaster = "avviaModello"; 
									if(siglaDitta.equals("") && !anteprima) actionMaster = "codiceFiscale";
									if(!siglaDitta.equals("") && anteprima) actionMaster = "avviaModello";
									
									ritenta = false; 
								}								
							}
							break;
							
						case "codiceFiscale":
							// The result array is [true, the "ditte" text written by the popup
							// script, the tax code]. home() then removes this listener and
							// navigates away.
							esitoAction = browser.execute("setParameters('codiceFiscale', document.getElementById('codiceFiscale').value); ");
							
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								back.onError(new Exception("[CNC35] Rilevazione dei parametri fallita. Impossibile proseguire nella generazione del modello."));
							}else{
								actionMaster = "";
								ritenta = false;
								back.onSucces(new Object[]{esitoAction, param.get("ditte"), param.get("codiceFiscale")});
								home();
							}
							break;
							
						case "avviaModello":
							// The next step is the read-only preview when anteprima is set,
							// otherwise the measurement of the form boxes.
							esitoAction = browser.execute("document.getElementById('CreaPratica_0').click();");
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								shell.close();
								back.onError(new Exception("[CNC36] Rilevazione dei parametri fallita.\nImpossibile proseguire nella generazione del modello."));
							}else{
								if(anteprima){
									actionMaster = "setBozzaModello";
								}else{
									actionMaster = "getSizeRiquadri";
								}
								ritenta = false;
							}
							break;
							
						// ************ Compila i riquadri in sola lettura per creare una bozza di modello **************
						case "setBozzaModello":
							actionMaster = "";
							ritenta = false;
														
							// A declaration box is ticked when any of its texts is non-empty. For
							// example, lengths 0, 2 and 0 add to 2, so check1 is set. The ticks
							// are script fragments placed in the fill script below.
							String ck1 = (rch.getRetroRCH().getDica1().length() + rch.getRetroRCH().getDica2().length() + rch.getRetroRCH().getDica3().length() > 0) ? "document.getElementById('check1').checked = 'checked'; " : "";
							String ck2 = (rch.getRetroRCH().getDicb1().length() + rch.getRetroRCH().getDicb2().length() > 0) ? "document.getElementById('check2').checked = 'checked'; " : "";
							String ck3 = (rch.getRetroRCH().getDicc1().length() + rch.getRetroRCH().getDicc2().length() > 0) ? "document.getElementById('check3').checked = 'checked'; " : "";
							 
							// Maps the stored code to the text shown on the form: "tr" gives
							// "trasformazione", "la" gives "lavorazione sostanziale", and anything
							// else gives empty.
							String dicb1 = rch.getRetroRCH().getDicb1().equals("tr") ? "trasformazione" : rch.getRetroRCH().getDicb1().equals("la") ? "lavorazione sostanziale" : "";
							
							// Fills every box from the request and disables it so the preview
							// cannot be edited. Values pass through IBSString.addSlashes because
							// they sit inside single-quoted script strings. changeLang and
							// changeLangDest run before their country fields are set. The end of
							// the script hides page chrome and some cells, chosen by fixed table
							// positions.
							esitoAction = browser.execute("  document.getElementById('Speditore').value = '" + IBSString.addSlashes(rch.getRiquadro(0).getContent()) + "'; " +
															"document.getElementById('Speditore').disabled = 'disabled'; " +
															"document.getElementById('Destinatario').value = '" + IBSString.addSlashes(rch.getRiquadro(1).getContent()) + "'; " +
															"document.getElementById('Destinatario').disabled = 'disabled'; " +
															"changeLang('AL'); " + 
															"document.getElementById('paeseOrigine1').value = '" + IBSString.addSlashes(rch.getRiquadro(2).getContent().toUpperCase()) + "'; " +
															"document.getElementById('paeseOrigine1').disabled = 'disabled'; " +
															"document.getElementById('Trasporto').value = '" + IBSString.addSlashes(rch.getRiquadro(3).getContent()) + "'; " +
															"document.getElementById('Trasporto').disabled = 'disabled'; " +
															"document.getElementById('Osservazioni').value = '" + IBSString.addSlashes(rch.getRiquadro(4).getContent()) + "';" +
															"document.getElementById('Osservazioni').disabled = 'disabled'; " +
															"document.getElementById('Dettaglio').value = '" + IBSString.addSlashes(rch.getRiquadro(5).getContent()) + "'; " +
															"document.getElementById('Dettaglio').disabled = 'disabled'; " +
															"document.getElementById('Quantita').value = '" + IBSString.addSlashes(rch.getRiquadro(6).getContent()) + "'; " +
															"document.getElementById('Quantita').disabled = 'disabled'; " +
															ck1+ "document.getElementById('check1').disabled = 'disabled'; " +
														  	"document.getElementById('paesiCEE').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDica1()) + "'; " +
														  	"document.getElementById('paesiCEE').disabled = 'disabled'; " +
														  	"document.getElementById('produzioneMerce').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDica2()) + "'; " +
														  	"document.getElementById('produzioneMerce').disabled = 'disabled'; " +
														  	"document.getElementById('produttoreMerce').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDica3()) + "'; " +
														  	"document.getElementById('produttoreMerce').disabled = 'disabled'; " +															  		
														  	ck2+ "document.getElementById('check2').disabled = 'disabled'; " +
															"document.getElementById('modificheMerce').value = '" + dicb1 + "'; " +
															"document.getElementById('modificheMerce').disabled = 'disabled'; " +
															"document.getElementById('impresaArea').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDicb2()) + "'; " +
															"document.getElementById('impresaArea').disabled = 'disabled'; " +
															ck3+ "document.getElementById('check3').disabled = 'disabled'; " +
															"document.getElementById('paesiExtraCEE').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDicc1()) + "'; " +
															"document.getElementById('paesiExtraCEE').disabled = 'disabled'; " +
															"document.getElementById('docArea').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDicc2()) + "'; " +
															"document.getElementById('docArea').disabled = 'disabled'; " +
															"changeLangDest('AL'); " + 
															"document.getElementById('paeseDestinazione').value = '" + IBSString.addSlashes(rch.getVarie().getPaeseDest().toUpperCase()) + "'; " +
															"document.getElementById('paeseDestinazione').disabled = 'disabled'; " +
															"document.getElementById('MessaggioFirma_0').style.display = 'none';" +
															"document.getElementById('fpIntestazione').style.display = 'none';" +
															"document.getElementById('fpMenuOrizzontale').style.display = 'none';" +
															"document.getElementById('fpMenuVerticale').style.display = 'none';" +
															"document.getElementById('fpTestaPagina').style.display = 'none';" +
															"document.getElementById('fpMessaggiPagina').style.display = 'none';" +
															"document.getElementById('caricaFileXml').style.display = 'none';" +
															"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[7].getElementsByTagName('td')[0].innerHTML = ''; "+
															"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[3].getElementsByTagName('td')[1].getElementsByTagName('div')[1].style.display = 'none'; " +
															"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[3].getElementsByTagName('td')[0].getElementsByTagName('a')[1].style.display = 'none'; " +
															"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[4].getElementsByTagName('td')[1].getElementsByTagName('div')[1].style.display = 'none'; " +
															"document.getElementsByClassName('modello')[1].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('a')[1].style.display = 'none'; " +		
															"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[4].getElementsByTagName('td')[0].getElementsByTagName('div')[1].innerHTML = '&nbsp;'; " 

															);
															
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								shell.close();
								back.onError(new Exception("[CNC37] Rilevazione dei parametri fallita. Impossibile proseguire nella generazione del modello."));
							}else{
								actionMaster = "";
								ritenta = false;
								// The browser stays on the filled preview. No home() call is made,
								// and the cleared state leaves the listener inert.
								back.onSucces(esitoAction);
							}
							break;
							
						
						case "getSizeRiquadri":
							actionMaster = "";
							ritenta = false;		
							// Stores each box's size as "width;height" under Riq1 to Riq10 (for
							// example "400;120"), the option values of the three country lists,
							// and each box's parent HTML under onkeyupRiq1 to onkeyupRiq10. Riq3's
							// entry is a fixed text instead. changeLang runs before paeseOrigine1
							// is measured.
							esitoAction = browser.execute("setParameters('Riq1',document.getElementById('Speditore').offsetWidth +';'+ document.getElementById('Speditore').offsetHeight); " +
															"setParameters('Riq2',document.getElementById('Destinatario').offsetWidth +';'+ document.getElementById('Destinatario').offsetHeight); " +
															"var sel = document.getElementById('paeseDestinazione').getElementsByTagName('option');" +
															"var paesiDest = new Array();" +
															"for(var i=0;i<sel.length;i++){ " +
															"		paesiDest[i] = sel[i].value;" +
															"} " +
															"setParameters('paeseDestinazione', paesiDest); " +
															"changeLang('AL'); " +
															"setParameters('Riq3',document.getElementById('paeseOrigine1').offsetWidth +';'+ document.getElementById('paeseOrigine1').offsetHeight); " +
															"setParameters('Riq4',document.getElementById('Trasporto').offsetWidth +';'+ document.getElementById('Trasporto').offsetHeight); " +
															"setParameters('Riq5',document.getElementById('Osservazioni').offsetWidth +';'+ document.getElementById('Osservazioni').offsetHeight); " +
															"setParameters('Riq6',document.getElementById('Dettaglio').offsetWidth +';'+ document.getElementById('Dettaglio').offsetHeight); " +
															"setParameters('Riq7',document.getElementById('Quantita').offsetWidth +';'+ document.getElementById('Quantita').offsetHeight); " +
															"setParameters('Riq8',document.getElementById('produttoreMerce').offsetWidth +';'+ document.getElementById('produttoreMerce').offsetHeight); " +
															"setParameters('Riq9',document.getElementById('impresaArea').offsetWidth +';'+ document.getElementById('impresaArea').offsetHeight); " +
															"setParameters('Riq10',document.getElementById('docArea').offsetWidth +';'+ document.getElementById('docArea').offsetHeight); " +
															"sel = document.getElementById('paesiCEE').getElementsByTagName('option'); " +
															"var paesiCEE = new Array();" +
															"for(var i=0;i<sel.length;i++){ " +
															"		paesiCEE[i] = sel[i].value;" +
															"} " +
															"setParameters('paesiCEE', paesiCEE); " +
															"sel = document.getElementById('paesiExtraCEE').getElementsByTagName('option'); " +
															"var paesiExtraCEE = new Array();" +
															"for(var i=0;i<sel.length;i++){ " +
															"		paesiExtraCEE[i] = sel[i].value;" +
															"} " +
															"setParameters('paesiExtraCEE', paesiExtraCEE); " +
															"setParameters('onkeyupRiq1',document.getElementById('Speditore').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq2',document.getElementById('Destinatario').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq3', 'controllaDimensione(this, 90, 45, 2);'); " +
															"setParameters('onkeyupRiq4',document.getElementById('Trasporto').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq5',document.getElementById('Osservazioni').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq6',document.getElementById('Dettaglio').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq7',document.getElementById('Quantita').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq8',document.getElementById('produttoreMerce').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq9',document.getElementById('impresaArea').parentNode.innerHTML); " +
															"setParameters('onkeyupRiq10',document.getElementById('docArea').parentNode.innerHTML);"

															);
															
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								shell.close();
								back.onError(new Exception("[CNC38] Rilevazione dei parametri fallita. Impossibile proseguire nella generazione del modello."));
							}else{
								actionMaster = "";
								ritenta = false;
								// The caller receives the param map itself, so later setParameters
								// calls change what it holds.
								back.onSucces(param);
								
								home();
							}
							break;
					}
				}while(ritenta);
			}
		};
		
		browser.addProgressListener(progressMaster);
		browser.execute("document.getElementById('menu_2').getElementsByTagName('a')[0].click();");
	}
	
		
	// ************************************************************************************** //
	//														  MENU 3													  //
	// ************************************************************************************** //	
	
	public void nuovaRichiesta_menu3(final CallBack<Object, Object> back, final String prov, final String rea, final Richiesta rc, final String siglaDitta, final String cciaa_name, final String cciaa_sede, final String fileXml, final Float diritti){
		rch = rc;
		
		if(progressMaster != null)
			browser.removeProgressListener(progressMaster);
		progressMaster = new ProgressAdapter() {
			String actionMaster = "setREA";
			boolean esitoAction = false;
			boolean ritenta = true;
			// Counts of attachments and invoices already queued. Their sum is compared with the
			// total number of items to tell when the loop ends.
			int curIndexAl = 0;
			int curIndexFt = 0;
			
			@Override
			public void completed(ProgressEvent event) {
				do{
					switch (actionMaster) {
					case "setREA":
						IBSLog.writeLog("browser: rea");
						// The popup listener must exist before the search opens the company popup.
						selectDitta(back, siglaDitta, "selectDitta");
						esitoAction = browser.execute("document.getElementById('cciaa').value=\"" + prov + "\";" +
															"	document.getElementById('numeroRea').value=\"" + rea + "\";" +
															" loadEseguiRicercaImprese();");
						
						IBSLog.writeLog("browser: seleziono ditta");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC40] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
						}else{
							actionMaster = "setCCIAA";
							ritenta = false;
						}
						break;
						
					case "setCCIAA":
						// Posted with asyncExec, these scripts run after this listener returns, on
						// a later turn of the event loop.
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								IBSLog.writeLog("browser: cciaa");
								esitoAction = browser.execute("document.getElementById('modelloBase').click();");
								// Selects the office option whose label contains cciaa_name,
								// ignoring case, and fires that select's onchange handler.
								esitoAction = browser.execute("var sel = document.getElementById('idSportello').getElementsByTagName('option');" +
															   "for(var i=0;i<sel.length;i++)" +
															   " { " +
															   "	if(sel[i].innerHTML.toLowerCase().indexOf('" + IBSString.addSlashes(cciaa_name.toLowerCase()) + "') != (-1)){ " +
															   "		sel[i].selected = \"selected\"; " +
															   "		document.getElementById('idSportello').onchange();"+
															   "	}" +
															   "};");
							IBSLog.writeLog("browser: sportello");
							// Waits 500 ms after the onchange before searching
							// codiceSedeDistaccata for cciaa_sede. It then clicks CreaPratica_2.
							esitoAction = browser.execute("window.setTimeout(function() { " +
															   "	var sel2 = document.getElementById('codiceSedeDistaccata').getElementsByTagName('option'); " +
															   "	for(var i=0;i<sel2.length;i++){ " +
															   "		if(sel2[i].innerHTML.toLowerCase().indexOf('" + IBSString.addSlashes(cciaa_sede.toLowerCase()) + "') != (-1)){ " +
															   "			sel2[i].selected = \"selected\"; " +
															   "		}" +
															   "	} " +
															   "	document.getElementById('CreaPratica_2').click(); " +
															   "}, 500);");
							
						}
							
						});
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC41] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
						}else{
							actionMaster = "getCodiceRichiesta";
							
							// After 200 ms the robot pastes fileXml and presses Enter into
							// whatever has keyboard focus, such as a file chooser the page opens.
							executeRobot(fileXml);
							
							ritenta = false;
						}
						break;
						
					case "getCodiceRichiesta":
						IBSLog.writeLog("browser: codice richiesta");
						// The stored header text still holds a label and &nbsp;. getFondo strips
						// both before building the expected success message.
						esitoAction = browser.execute("setParameters('codRic', document.getElementById('divIntestazioneDettaglio').getElementsByTagName('font')[0].getElementsByTagName('b')[0].innerHTML);");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC42] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
						}else{
							// ritenta stays true so the next state runs on this same load:
							// attachment insertion if there is any attachment or invoice,
							// otherwise sending.
							ritenta = true;
							if(rch.getAllegati().size() + rch.getFattureVendita().size() > 0){
								actionMaster = "insertAllegato";
								
								curIndexAl = 0;
								curIndexFt = 0;
							}else{
								actionMaster = "invioPratica";
							}
						}
						break;
						
					case "insertAllegato":
						IBSLog.writeLog("browser: inserimento allegato");
						// Runs the page's inserisciAllegato. The form it shows is filled by
						// "saveAllegato" on the next load.
						esitoAction = browser.execute("inserisciAllegato()");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC43] Inserimento della richiesta fallito.\nImpossibile proseguire nell'invio della richiesta."));
						}else{
							ritenta = false;
							actionMaster = "saveAllegato";
						}
						break;
						
					case "saveAllegato":
						// Each visit queues one item: attachments first, then invoices. Example
						// with two attachments and one invoice: the visits see (0,0), (1,0) and
						// (2,0) for the invoice, then (2,1), which cancels the form and moves to
						// sending.
						if(curIndexAl + curIndexFt < rch.getAllegati().size() + rch.getFattureVendita().size()){
							if(curIndexAl < rch.getAllegati().size()){
								//emulo aggiunta allegato		
								Display.getDefault().asyncExec(new Runnable() {
													
									@Override
									public void run() { 							
										esitoAction = browser.execute("document.getElementById('allegato').click(); ");
										
										esitoAction = browser.execute("" +
												"window.setTimeout(function(){" +
													"document.getElementById('descrizione').value = '" + IBSString.addSlashes(rch.getAllegatiatPos(curIndexAl).getDescr()) + " {allegato"+ curIndexAl +"}" + "'; " +
													"var sel2 = document.getElementById('tipoAllegato').getElementsByTagName('option'); " +
												   	"	for(var i=0;i<sel2.length;i++){ " +
												   	"		if(sel2[i].innerHTML.toLowerCase().indexOf('" + IBSString.addSlashes(rch.getAllegatiatPos(curIndexAl).getTipo().toLowerCase()) + "') != (-1)){ " +
												   	"			sel2[i].selected = \"selected\"; " +
												   	"		}" +
												   	"	} " +
												   	"verificaStatoSalva();" +
												   	"document.getElementById('btnSalva').click();}, 500);");
										
										
										if(!esitoAction){
											actionMaster = "";
											ritenta = false;
											
											back.onError(new Exception("[CNC44] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
										}else{
											ritenta = false;
											actionMaster = "saveAllegato";
										}

										curIndexAl++;
									}
								});
								
								// executeRobot also queues its work with asyncExec, behind the
								// runnable above. Its pause and paste therefore follow the form
								// filling.
								executeRobot(rch.getAllegatiatPos(curIndexAl).getPathDest());				
							}else{
								
								if(curIndexFt < rch.getFattureVendita().size()){
									Display.getDefault().asyncExec(new Runnable() {
										
										@Override
										public void run() { 							
											browser.execute("document.getElementById('allegato').click(); ");
												
											browser.execute("" +
													"window.setTimeout(function(){" +
														"document.getElementById('descrizione').value = 'Fattura N." + rch.getFattureVendita().get(curIndexFt).getNFatt() + "   Data: " + rch.getFattureVendita().get(curIndexFt).getData() + " {fattura" + curIndexFt + "}" + "'; " +
														"var sel2 = document.getElementById('tipoAllegato').getElementsByTagName('option'); " +
													   	"	for(var i=0;i<sel2.length;i++){ " +
													   	"		if(sel2[i].innerHTML.toLowerCase().indexOf('" + ("FAE - Fattura di Esportazione").toLowerCase() + "') != (-1)){ " +
													   	"			sel2[i].selected = \"selected\"; " +
													   	"		}" +
													   	"	} " +
													   	"verificaStatoSalva();" +
													   	"document.getElementById('btnSalva').click();}," +
													   	"500);");											
											
											
											
											if(!esitoAction){
												actionMaster = "";
												ritenta = false;
												
												back.onError(new Exception("[CNC45] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
											}else{
												ritenta = false;
												actionMaster = "saveAllegato";
											}
		
											curIndexFt++;
										}
									});
									
									executeRobot(rch.getFattureVendita().get(curIndexFt).getPathDest());
								}else{
									// All items are queued, so the attachment form is cancelled
									// and the flow moves on to sending.
									esitoAction = browser.execute("document.getElementById('btnAnnulla').click();");
									if(!esitoAction){
										actionMaster = "";
										ritenta = false;
										
										back.onError(new Exception("[CNC46] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
									}else{
										ritenta = false;
										actionMaster = "invioPratica";
									}
									
								}
							}
						}else{
							esitoAction = browser.execute("document.getElementById('btnAnnulla').click();");
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								
								shell.close();
								back.onError(new Exception("[CNC47] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
							}else{						
								ritenta = false;
								actionMaster = "invioPratica";
							}
						}
						
						break;
						
						
					case "invioPratica":
						// Runs the page's verificaIDP. The robot then waits 700 ms and presses
						// only Enter, because an empty text skips the paste.
						esitoAction = browser.execute("verificaIDP();");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC48] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
						}else{
							ritenta = false;
							actionMaster = "setDiritti";
							
							executeRobot("", 700);
						}
						break;
						
						
					case "setDiritti":
						// Proforma and postal delivery are ticked only when their settings are
						// exactly "1".
						String prof = rch.getVarie().getProforma().equals("1") ?  "document.getElementById('SalvaSpecificheAllegati_Proforma').checked = 'checked'; " : " ";
						String cons = rch.getVarie().getConsegnaPostale().equals("1") ?  "document.getElementById('SalvaSpecificheAllegati_postalizzazione').checked = 'checked'; " : " ";
												
						String cmd = "";
						// In the 'alternata' table, rows from index 2 on are the attachments.
						// Cells 3 and 4 get the visa and legalisation fees, looked up by the
						// description in cell 1. Row 1 is the certificate itself: copies, zero
						// visas and its legalisation count.
						cmd = "var trs = document.getElementsByClassName('alternata')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr'); ";
						cmd += "for(var i=2;i<trs.length;i++){ " +
								"trs[i].getElementsByTagName('td')[3].getElementsByTagName('input')[0].value = getVistiDiritti(trs[i].getElementsByTagName('td')[1].getElementsByTagName('input')[0].value); " +
								"trs[i].getElementsByTagName('td')[4].getElementsByTagName('input')[0].value = getLegDiritti(trs[i].getElementsByTagName('td')[1].getElementsByTagName('input')[0].value); " +
								"} ";
						cmd += " trs[1].getElementsByTagName('td')[2].getElementsByTagName('input')[0].value = '" + rch.getVarie().getNumCopieCO().trim() + "'; " +
								"trs[1].getElementsByTagName('td')[3].getElementsByTagName('input')[0].value = '" + 0 + "'; " +
								"trs[1].getElementsByTagName('td')[4].getElementsByTagName('input')[0].value = '" + rch.getVarie().getNumLegCO().trim() + "'; " +
								"calcolaImporto(); " + prof + cons ;

															
						// calcolaImporto is run again after the check boxes are set. The total
						// shown in idSpan is then stored as "totPratica".
						esitoAction = browser.execute(cmd + " calcolaImporto(); setParameters('totPratica', document.getElementById('idSpan').innerHTML); ");
						
						// With electronic payment, a total at or above the available credit stops
						// the flow. For example 30 >= 25.5 gives [false, message] through onSucces
						// after home(). The int is widened to float for the comparison. A total
						// that is not a plain integer makes parseInt throw NumberFormatException.
						if(rch.getHeader().getPagElettr().equals("1") && Integer.parseInt(param.get("totPratica").toString()) >= diritti){
							actionMaster = "";
							ritenta = false;
							
							home();
							back.onSucces(new Object[]{false, "[CNC49] Credito diritti insufficiente."});
							
						}else{
							esitoAction = browser.execute("document.getElementById('btnConferma').click(); ");
							if(!esitoAction){
								actionMaster = "";
								ritenta = false;
								
								shell.close();
								back.onError(new Exception("[CNC50] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
							}else{						
								ritenta = false;
								actionMaster = "testPratica";
								
							}
						}
						
						break;
						
					case "testPratica":
						
						// Cleared first so a message from an earlier submission can never be read
						// as this one's outcome.
						param.put("esitoInvio", "");
						esitoAction = browser.execute("setParameters('esitoInvio', document.getElementById('actionmessage').getElementsByClassName('actionMessage')[0].getElementsByTagName('li')[0].getElementsByTagName('span')[0].innerHTML);");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC51] Inserimento della richiesta fallito. Impossibile proseguire nell'invio."));
						}else{						
							// ritenta is true, so "home" runs at once on the current load.
							ritenta = true;
							actionMaster = "home";
						}
						break;
						
					case "home":
						// Navigates without removing the listener, unlike home(), so this machine
						// handles the home page load in "getFondo".
						browser.setUrl("http://praticacdor.infocamere.it/ptco/Home.action");
						
						ritenta = false;
						actionMaster = "getFondo";
						break;
						
					case "getFondo":
						
						// Example: "Scheda dettaglio pratica: 1234&nbsp;" becomes "1234".
						String codRic = param.get("codRic").toString().replace("Scheda dettaglio pratica: ", "").replace("&nbsp;", "").trim();
						// Reads the fund table through fixed nesting positions: the second cell of
						// row 0 is "tariffa" and of row 1 is "diritti".
						esitoAction = browser.execute("var tfondo = document.getElementsByTagName('fieldset')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[2].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0]; setParameters('tariffa', tfondo.getElementsByTagName('tr')[0].getElementsByTagName('td')[1].innerHTML); setParameters('diritti', tfondo.getElementsByTagName('tr')[1].getElementsByTagName('td')[1].innerHTML);");
						
						if(!esitoAction){
							ritenta = false;
							actionMaster = "";
							shell.close();
							back.onError(new Exception("[CNC52] Acquisizione dati fondo fallita."));
						}else{
							
							ritenta = false;
							actionMaster = "";
							// The first element is true only when the message equals "La pratica
							// <code> è stata inviata con successo" exactly. It is followed by the
							// code, tariffa, diritti and the request total.
							back.onSucces(new Object[]{ param.get("esitoInvio").toString().trim().equals("La pratica " + codRic + " è stata inviata con successo"), 
														codRic, 
														param.get("tariffa").toString().trim(), 
														param.get("diritti").toString().trim(),
														param.get("totPratica")
														});
						}
						
						
						break;
					}
				}while(ritenta);
			}
		};
		
		browser.addProgressListener(progressMaster);
		browser.execute("document.getElementById('menu_3').getElementsByTagName('a')[0].click();");
	}
	

	// ************************************************************************************** //
	//													 MENU 4 e 5													  //
	// ************************************************************************************** //	
	public void statoRichieste_menu45(final CallBack<Object, Object> back, final ArrayList<HashMap<String, String>> codiciStatoPratiche){
		if(progressMaster != null)
			browser.removeProgressListener(progressMaster);
		progressMaster = new ProgressAdapter() {
			String actionMaster = "setFiltri";
			boolean ritenta = true;
			boolean esitoAction = false;
			// Index of the map now being looked up. It advances after each request, whether found
			// or not.
			int curIndexPratica = 0;
			
			@Override
			public void completed(ProgressEvent event) {
				do{
					switch (actionMaster) {
					case "logout":
						// Clicks the second link of the top bar. The load that follows runs
						// "ritornoPratiche".
						esitoAction = browser.execute("document.getElementById('barra_superiore_menu').getElementsByTagName('a')[1].click();");
						if(!esitoAction){
							ritenta = false;
							actionMaster = "";
							shell.close();
							back.onError(new Exception("[CNC58] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
						}else{						
							ritenta = false;
							actionMaster = "ritornoPratiche";
						}
						break;
						
					case "ritornoPratiche":						
							ritenta = false;
							actionMaster = "";
							back.onSucces(codiciStatoPratiche);
						break;
						
					case "chiuse":						
						// Returns to the menu_5 search page between lookups, so each search starts
						// from a fresh filter form.
						esitoAction = browser.execute("document.getElementById('menu_5').getElementsByTagName('a')[0].click();");
						if(!esitoAction){
							actionMaster = "";
							ritenta = false;
							
							shell.close();
							back.onError(new Exception("[CNC53] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
						}else{
							actionMaster = "setFiltri";
							ritenta = false;
						}
						break;
						
					case "setFiltri":						
						// Selects the filter option whose value contains "codice_pratica".
						esitoAction = browser.execute("var sel2 = document.getElementById('idOpzione').getElementsByTagName('option'); " +
													    "for(var i=0;i<sel2.length;i++){ " +
												   		"	if(sel2[i].value.toLowerCase().indexOf('" + "codice_pratica".toLowerCase() + "') != (-1)){ " +
												   		"		sel2[i].selected = \"selected\"; " +
												   		"	}" +
												   		"} ");
						if(!esitoAction){
							ritenta = false;
							actionMaster = "";
							shell.close();
							back.onError(new Exception("[CNC54] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
						}else{
							// When the list is used up, ritenta is true, so the logout runs on
							// this same load. An empty list goes straight to logout.
							if(curIndexPratica < codiciStatoPratiche.size()){
								esitoAction = browser.execute("document.getElementById('valoreFiltro').value = '" + codiciStatoPratiche.get(curIndexPratica).get("rifCerto") + "'; " +
								   							  "document.getElementById('formRicercaPraticheChiuse').submit(); ");
								
								if(!esitoAction){
									ritenta = false;
									actionMaster = "";
									back.onError(new Exception("[CNC55] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
								}else{
									ritenta = false;
									actionMaster = "clickRichiesta";
								}
							}else{
								actionMaster = "logout";
								ritenta = true;
							}
						}
						break;						
					
					case "clickRichiesta":
						actionMaster = "";
						esitoAction = browser.execute("setParameters('divListeChiuse', document.getElementById('divListeChiuse').innerHTML);");
						if(!esitoAction){
							ritenta = false;
							actionMaster = "";
							shell.close();
							back.onError(new Exception("[CNC56] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
						}else{
														
							// No result means the request was never received. It is marked
							// "respinta" with the current time as protocol date ("dd-MM-yyyy
							// HH:mm:ss") and the current day as rejection date ("dd-MM-yyyy").
							if(param.get("divListeChiuse").toString().toLowerCase().indexOf("nessun elemento disponibile") != (-1)){
								codiciStatoPratiche.get(curIndexPratica).put("stato", "respinta");
								codiciStatoPratiche.get(curIndexPratica).put("dataProt", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
								codiciStatoPratiche.get(curIndexPratica).put("dataResp", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
								codiciStatoPratiche.get(curIndexPratica).put("note", "Pratica non inviata correttamente");
								
								curIndexPratica++;
								actionMaster = "chiuse";
								ritenta = true;
							}else{
								// Stores the first result row's status, taken from its seventh
								// cell through getStatoRichiesta, then opens that row's detail
								// page.
								esitoAction = browser.execute("var trs = document.getElementById('listaPraticheChiuseTable').getElementsByTagName('tbody')[0].getElementsByTagName('tr'); setParameters('statoRic', getStatoRichiesta(trs[0].getElementsByTagName('td')[0].getElementsByTagName('a')[0].innerHTML, trs[0].getElementsByTagName('td')[6].innerHTML)); trs[0].getElementsByTagName('td')[0].getElementsByTagName('a')[0].click();");
								if(!esitoAction){
									ritenta = false;
									actionMaster = "";
									shell.close();
									back.onError(new Exception("[CNC57] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
								}else{
									
									ritenta = false;
									actionMaster = "esitoRichiesta";
								}
								
							}
							
						}
						break;
						
					case "esitoRichiesta":
						String stato = param.get("statoRic").toString();
						
						// Collects the HTML of every detail row into lineDettaglio. The following
						// scripts pass it to getDatiRichiesta to find rows by label, so this
						// script must run first.
						browser.execute("var lineDettaglio = new Array(); " +
										"var trdt = document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr'); " +
										"for(var j = 0; j< trdt.length; j++){" +
										"		lineDettaglio[j] = document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[j].innerHTML; " +
										"}");
						
						// Detail fields are read according to the status, lower-cased. Any other
						// status reads nothing, and esitoAction still holds the true result of the
						// step that opened the detail page.
						switch (stato.toLowerCase()) {
						case "chiusa":
															
							esitoAction = browser.execute("setParameters('dataRil', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Stato pratica allo sportello', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[1].innerHTML); " +
														  "setParameters('annotazioni', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Annotazioni sportello', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('div')[0].getElementsByTagName('span')[0].innerHTML); " +
														  "setParameters('numProt', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Protocollo', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[0].innerHTML); " +
														  "setParameters('dataProt', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Protocollo', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[1].innerHTML); ");
							if(esitoAction){
								codiciStatoPratiche.get(curIndexPratica).put("dataRil", param.get("dataRil").toString().trim());
								// Example annotation "Numero di formulario assegnato: X1 Diritti
								// riscossi: 5,00 €" gives nco "X1" (the text before "diritti",
								// minus its label). It gives diritti "5,00" (the text after
								// "riscossi:", 9 characters, minus the euro sign).
								codiciStatoPratiche.get(curIndexPratica).put("nco", param.get("annotazioni").toString().substring(0, param.get("annotazioni").toString().toLowerCase().indexOf("diritti")).replace("Numero di formulario assegnato:", "").trim());
								codiciStatoPratiche.get(curIndexPratica).put("diritti", param.get("annotazioni").toString().substring(param.get("annotazioni").toString().toLowerCase().indexOf("riscossi:")+9).replace("€", "").trim());
								codiciStatoPratiche.get(curIndexPratica).put("numProt", param.get("numProt").toString());
								// Removes the "&nbsp;del:&nbsp;" separator that the page puts
								// before the date.
								codiciStatoPratiche.get(curIndexPratica).put("dataProt", param.get("dataProt").toString().replace("&nbsp;del:&nbsp;", ""));
							}
							
							break;
							
						case "aperta":							
							esitoAction = browser.execute("setParameters('dataProt',document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Spedita in data', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[0].innerHTML);");
							
							if(esitoAction){
								codiciStatoPratiche.get(curIndexPratica).put("dataProt", param.get("dataProt").toString().replace("&nbsp;del:&nbsp;", ""));
							}
							
							break;
							
						case "respinta":							
							
							esitoAction = browser.execute("setParameters('dataResp', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Stato pratica allo sportello', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[1].innerHTML); " +
									"setParameters('annotazioni', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Annotazioni sportello', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('div')[0].getElementsByTagName('span')[0].innerHTML); " +
									"setParameters('dataProt', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Spedita in data', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[0].innerHTML); ");
							
							if(esitoAction){
								codiciStatoPratiche.get(curIndexPratica).put("dataResp", param.get("dataResp").toString().trim());
								codiciStatoPratiche.get(curIndexPratica).put("note", param.get("annotazioni").toString());
								codiciStatoPratiche.get(curIndexPratica).put("dataProt", param.get("dataProt").toString().replace("&nbsp;del:&nbsp;", ""));
							}
							
							break;

						default:
							break;
						}
						
						
						if(!esitoAction){
							ritenta = false;
							actionMaster = "";
							shell.close();
							back.onError(new Exception("[CNC57] Acquisizione dati richieste fallita. Impossibile visualizzare lo stato delle richieste."));
						}else{							
							
							// The status is recorded lower-cased. ritenta is true, so the return
							// to the search page starts on this same load.
							codiciStatoPratiche.get(curIndexPratica).put("stato", stato.toLowerCase());
							
							ritenta = true;
							actionMaster = "chiuse";
							curIndexPratica++;							
						}
						break;
					}
				}while(ritenta);
			}
		};
		
		browser.addProgressListener(progressMaster);
		browser.execute("document.getElementById('menu_5').getElementsByTagName('a')[0].click();");
	}
	
	
	/**
	 * home() drops the operation listener and loads the home page. The one-time listener below
	 * removes itself on the first completed load, reads the fund table, returns [tariffa, diritti]
	 * and navigates home again.
	 */
	public void getFondo(final CallBack<Object, Object> back){
		home();
		
		browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				browser.removeProgressListener(this);
				boolean esitoAction = false;
				esitoAction = browser.execute("var tfondo = document.getElementsByTagName('fieldset')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[2].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0]; setParameters('tariffa', tfondo.getElementsByTagName('tr')[0].getElementsByTagName('td')[1].innerHTML); setParameters('diritti', tfondo.getElementsByTagName('tr')[1].getElementsByTagName('td')[1].innerHTML);");
		
				if(!esitoAction){
					shell.close();
					back.onError(new Exception("[CNC59] Acquisizione dati fondo fallita."));
				}else{
					back.onSucces(new Object[]{ param.get("tariffa").toString().trim(), 
												param.get("diritti").toString().trim()
												});
			
					home();
				}
			}
		});
	}
	
	/**
	 * Pastes testo, if any, and presses Enter after a 200 ms pause.
	 */
	public void executeRobot(String testo){
		executeRobot(testo, 200);
	}
	
	private void executeRobot(final String testo, final int time){   
		// The Thread is never started; asyncExec only calls its run on the UI thread. The sleep
		// therefore holds the UI for time milliseconds before the keys are sent. Robot errors are
		// printed and never reach the caller, and Enter is pressed even when testo is empty.
		Display.getDefault().asyncExec(new Thread(){
	    	
			public void run() {
				try {

					Thread.sleep(time);
					Robot robot = new Robot();

					if (testo.length() > 0)
						keyboardWrite(testo, robot);
					
					robot.keyPress(KeyEvent.VK_ENTER);
					robot.keyRelease(KeyEvent.VK_ENTER);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
			
		});
		
	}
	
	/**
	 * Puts characters on the system clipboard, replacing what was there, and sends Ctrl+V. Any
	 * text can then be entered without mapping each character to a key code.
	 */
	private void keyboardWrite(String characters, Robot robot) throws AWTException {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		 
		StringSelection stringSelection = new StringSelection(characters);
		
		ClipboardOwner clipboardOwner = new ClipboardOwner() {
			
			@Override
			public void lostOwnership(Clipboard clipboard, Transferable contents) {
				 
			}
		};

		clipboard.setContents(stringSelection, clipboardOwner);
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		
	}

	/**
	 * Removing the current listener first keeps the home page load from running the previous
	 * operation's steps.
	 */
	public void home(){
		browser.removeProgressListener(progressMaster);
		browser.setUrl("http://praticacdor.infocamere.it/ptco/Home.action");
	}
	
	/**
	 * Stores the window to restore when this dialog's shell closes.
	 */
	public void setShellOpener(Shell shell){
		shellOpener = shell;
	}
}
