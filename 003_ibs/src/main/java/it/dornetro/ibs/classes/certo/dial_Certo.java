/*
 * Drives a remote web application inside an SWT dialog by scripting its embedded Browser one page
 * at a time. The login, model, new-request and status operations each replace progressMaster with
 * a new ProgressAdapter and then click a menu link. Every later page-load completion advances a
 * small string-keyed state machine that runs JavaScript, reads the results and finally reports
 * through a CallBack. Page data comes back into Java through BrowserFunction subclasses registered
 * on the browsers, chiefly setParameters, which fills the shared param map that the state machines
 * read. Popups get a child Browser with the progressMasterFiglio listener, and native dialogs are
 * answered by executeRobot, which pastes text through the clipboard and presses Enter.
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
 * An SWT Dialog whose state (param, rch, progressMaster, browserFiglio) is shared by all
 * operations, so only one operation should be in progress at a time. Every method touches widgets,
 * so each must run on the display thread.
 */
public class dial_Certo extends Dialog {

	private Object result;
	/**
	 * Created by createContents and public, so callers can reach the window directly; closing it
	 * brings shellOpener back to the front.
	 */
	public Shell shell;
	protected Display display;
	/**
	 * The main browser that every state machine scripts. It also carries a "complete" data flag
	 * kept up to date by the progress listener added in createContents.
	 */
	public Browser browser;
	
	/**
	 * The state machine currently attached to the main browser. Each operation removes the old one
	 * before installing its own, and home() detaches it, which stops any sequence still in
	 * progress.
	 */
	public ProgressAdapter progressMaster;
	/**
	 * The first page loaded by createContents; it is requested with custom headers.
	 */
	private String urlAvvio = "http://praticacdor.infocamere.it/ptco/Home.action?x=1";	
	/**
	 * Filled only from page scripts through setParameters, keyed by names such as "province",
	 * "ditte", "codRic" or "totPratica". A later call with the same key overwrites the value, and
	 * nothing in the shown code ever clears the map.
	 */
	public LinkedHashMap<String, Object> param = new LinkedHashMap<>();
	/**
	 * Set through setShellOpener; when this dialog's shell is closed, it is shown again and given
	 * focus.
	 */
	private Shell shellOpener = null;
	public boolean inDebug = false;
	/**
	 * Set by nuovaRichiesta_menu3 and read by getVistiDiritti and getLegDiritti when page scripts
	 * ask for the fees of a numbered attachment or invoice.
	 */
	private Richiesta rch;
	/**
	 * Always the most recently created popup browser; each new popup, nested or not, overwrites
	 * it.
	 */
	protected Browser browserFiglio;

	/**
	 * Create the dialog.
	 */
	public dial_Certo(Shell parent, int style) {
		// Only stores parent and style; the shell and browser are built later by createContents.
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open(boolean shellVisible) {
		// Builds the widgets and opens the shell, then sets its visibility from shellVisible. With
		// false, the window is opened and hidden again, but its browser keeps loading and running
		// scripts.
		createContents();
		shell.open();
		shell.layout();
		// Assigned before the event loop starts, so the popup listener, which reads this field
		// when a window opens during dispatch, finds it set.
		display = getParent().getDisplay();
		shell.setVisible(shellVisible);
		// Blocks the caller while dispatching events until the shell is disposed; all page-driven
		// work happens inside this loop.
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
	public void createContents() {
		// Builds the shell and main browser, wires the popup handling and loads the start page.
		// Call it once per dialog, since it replaces shell and browser.
		shell = new Shell(getParent(), getStyle());
		// Restores the window that opened this dialog whenever this shell is closed.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				if (shellOpener != null) {
					shellOpener.setVisible(true);
					shellOpener.forceFocus();
				}
			}
		});
        // The shell has no layout, so the browser keeps the fixed bounds set below, slightly
        // smaller than the shell to leave room for the window trim.
        shell.setSize(950, 650);
		IBSAppUi.centraShell(shell);
		
		browser = new Browser(shell, SWT.NONE);
		browser.setBounds(0, 0, 944, 624);
		
		// Each popup the page opens gets a new top-level shell with a filling child browser.
		// Handing that browser back through event.browser makes the engine load the popup content
		// there instead of in a default window.
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				Shell shell = new Shell(display);
				shell.setText(shell.getText());
				shell.setLayout(new FillLayout());
				shell.setVisible(shell.getVisible());
				browserFiglio = new Browser(shell, SWT.NONE);
				// Adds the nested popup, visibility and close handling to the child, so
				// window.close() in the popup closes its shell.
				initialize(shell.getDisplay(), browserFiglio);
				// The listener stays attached, so this runs on every completed load of the popup,
				// not only the first.
				browserFiglio.addProgressListener(ProgressListener.completedAdapter(e -> new BrowserFunction(browser, "ibsFunzioni").dispose())); // WebKitGTK: la popup prende le funzioni di questa finestra, a pagina caricata le rimette
				// Only a listener already built by selectDitta is attached. This is why the search
				// steps call selectDitta before triggering the search that opens the popup.
				if (progressMasterFiglio != null)
					browserFiglio.addProgressListener(progressMasterFiglio);
				// Registers the Java functions in the popup too, so its scripts can call
				// setParameters, as selectDitta's script does.
				addCustomFuncBrowser(browserFiglio);
				event.browser = browserFiglio;
			}
		});	
		
		// Keeps a "complete" flag on the widget: false while any progress change is reported, true
		// once a load finishes.
		browser.addProgressListener(new ProgressListener() {
			public void completed(ProgressEvent event) {
				browser.setData("complete", true);
			}
			public void changed(ProgressEvent event) {
				browser.setData("complete", false);
			}
		});
		
        // A progressMaster set before the contents exist is attached here; later operations attach
        // their own listeners themselves.
        if (progressMaster != null)
        	browser.addProgressListener(progressMaster);
        // Registered before the first setUrl, so the start page can already call the Java
        // functions.
        addCustomFuncBrowser(browser);
		// Passing null post data makes this a plain GET, and the three header lines are sent with
		// the request.
		browser.setUrl(urlAvvio, null, new String[] { "X-Request-From: IExplorer", "Cache-control: none", "Pragma: none" });
	}
	/**
	 * The popup-side state machine built by selectDitta. It is attached only to popup browsers
	 * created after it was built.
	 */
	private ProgressAdapter progressMasterFiglio;
	/**
	 * Wires a popup browser so its own popups open in further shells, recursively. Show requests
	 * honour the position and size the page asks for, and close requests close the owning shell.
	 * Nested popups opened here get the child progress listener but not the Java functions.
	 */
	void initialize(Display display, Browser browser) {
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				shell.setVisible(shell.getVisible());
				browserFiglio = new Browser(shell, SWT.NONE);				
				if (progressMasterFiglio != null)
					browserFiglio.addProgressListener(progressMasterFiglio);
				initialize(display, browserFiglio);
				event.browser = browserFiglio;
			}
		});
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			public void hide(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				shell.setVisible(false);
			}
			public void show(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				if (event.location != null)
					shell.setLocation(event.location);
				// The page gives a client-area size; computeSize turns it into a shell size that
				// includes the trim.
				if (event.size != null) {
					Point size = event.size;
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.open();
				shell.setVisible(shell.getVisible());
			}
		});
		browser.addCloseWindowListener(new CloseWindowListener() {
			public void close(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				// Closing the shell also disposes the browser inside it.
				shell.close();
			}
		});
		
	}
	
	/**
	 * Logs in by replacing progressMaster with a three-step machine and clicking the first menu
	 * link. The page load caused by that click fills and submits the login form, and the load
	 * after that is checked in testLogin. The callback gets onSucces(true) or onSucces(false), or
	 * onError when a script cannot be run.
	 */
	public void loginCerto(final CallBack<Object, Object> back, final String userID, final String password) {
        if (progressMaster != null)
        	browser.removeProgressListener(progressMaster);
        
        // Escaped for use inside the JavaScript string literals
        final String userIdJs = String.valueOf(userID).replace("\\", "\\\\").replace("\"", "\\\"");
        // String.valueOf turns a null argument into the text "null" rather than throwing. The
        // escaping keeps, for example, a"b as a\"b inside the double-quoted JavaScript literal.
        final String passwordJs = String.valueOf(password).replace("\\", "\\\\").replace("\"", "\\\"");
        
        progressMaster = new ProgressAdapter() {
        	// Name of the step to run on the next completed load; an empty string matches no case,
        	// so later loads do nothing.
        	String actionMaster = "autenticazione";        	
        	// Counts the retries the user has confirmed.
        	int initLogin = 0;
        	boolean esitoAction = false;
        	// When true, the do-while runs the switch again at once within the same completed
        	// event instead of waiting for another load.
        	boolean ritenta = true;
        	
        	public void completed(ProgressEvent event) {
        		do{
	        		switch (actionMaster) {
					case "autenticazione":
						// execute returns false when the script cannot be run, for example because
						// an element id is missing. The submit causes the next load, which
						// testLogin examines.
						esitoAction =  browser.execute("document.getElementById('loginIn_userid').value=\"" + userIdJs + "\";" +
													   "\tdocument.getElementById('loginIn_password').value=\"" + passwordJs + "\";  " +
													   "\tdocument.getElementById('loginIn').submit();");
						if(!esitoAction){
							logErroreMail(actionMaster, "[x00B]");
							// Clearing the step leaves the listener attached but inert until
							// another operation or home() replaces it.
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x00B] Autenticazione al servizio Cert'O fallita.\n" + 
									"Impossibile avviare l'applicazione."));
						}
						else{
							actionMaster = "testLogin";
							ritenta = false;
						}
						break;
					case "testLogin":
						// Landing on a page whose URL starts with this prefix after submitting is
						// treated as a conflicting session. Trace: initLogin 0 and then 1 allow a
						// confirmed retry, and at 2 the login ends with onSucces(false), so at
						// most two retries happen.
						if(browser.getUrl().startsWith("https://login.infocamere.it/")){
							esitoAction = false;
							if(initLogin < 2){
								if(IBSAppUi.Confirm("E' stata trovata un'altra sessione di certo gi\u00e0 attiva, premendo 'SI' l'utente gi\u00e0 collegato uscir\u00e0 dall'account")){
									System.out.println("Ritento login");
									// The retry runs autenticazione again immediately, on the page
									// now shown, because ritenta is true.
									actionMaster = "autenticazione";
									initLogin++;
									ritenta = true;
								}
								else{
									actionMaster = "";
									ritenta = false;
									back.onSucces(false);
								}
							}
							else{
								actionMaster = "";
								ritenta = false;
								back.onSucces(false);
							}
						}
						else {
							System.out.println("login OK");
							ritenta = false;
							actionMaster = "";
							back.onSucces(!browser.getText().contains("loginIn_userid")); // refused: the login form is shown again
						}
						break;
					case "login":
						esitoAction =  browser.execute("document.getElementById('menu_1').getElementsByTagName('a')[0].click();");
						if(!esitoAction){
							logErroreMail(actionMaster, "[x00A]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x00A] Autenticazione al servizio Cert'O fallita.\n" + 
									"Impossibile avviare l'applicazione."));
						}
						else{
							actionMaster = "autenticazione";
							ritenta = false;
						}
						break;	
					}
	        	}
        	    while (ritenta);				
        	}
        };
        
        // The listener is attached before the click, so the load the click causes reaches the
        // autenticazione step.
        browser.addProgressListener(progressMaster);
        browser.execute("document.getElementById('menu_1').getElementsByTagName('a')[0].click();");
	}

	/**
	 * Reports a failed step by mail through IBSLog.writeMail. The body is the step name, a closing
	 * bracket, three tabs and the code, e.g. "getProvince]\t\t\t[x01B]".
	 */
	protected void logErroreMail(String page, String message) {
		IBSLog.writeMail("alerts@mailer.example", "smtp.mailer.example", "<PASSWORD>", "alerts@mailer.example", false, "CertO", page + "]\t\t\t" + message);
	}

	/**
	 * Each constructor call registers a global JavaScript function of the given name on that
	 * browser. Page scripts can then call back into the inner classes below, which read this
	 * dialog's param and rch.
	 */
	public void addCustomFuncBrowser(Browser browser) {
		new setParameters(browser,"setParameters");
		new getVistiDiritti(browser,"getVistiDiritti");
		new getLegDiritti(browser,"getLegDiritti");
		new getStatoRichiesta(browser,"getStatoRichiesta");
		new getSedeDitta(browser,"getSedeDitta");
		new getSediDitta(browser,"getSediDitta");
		new getDatiRichiesta(browser,"getDatiRichiesta");
	}
	
	/**
	 * Called from page scripts as setParameters(key, value). The key must arrive as a string; the
	 * value is stored as SWT converts it, for instance a JavaScript array arrives as Object[]. It
	 * returns nothing to the script.
	 */
	class setParameters extends BrowserFunction {
		setParameters(Browser browser, String name) {
			super(browser, name);
		}
		@Override
		public Object function(Object[] arguments) {
			param.put((String) arguments[0], arguments[1]);
			System.out.println(arguments[0] + "\t\t\t\t" + arguments[1]);
			return null;
		}
	}
	
	/**
	 * Returns the index of the first entry of the array that contains the search text, or -1.
	 * Detail lookups use it to choose a table row by its label, e.g. searching "Protocollo" in
	 * rows whose third entry holds that label gives 2.
	 */
	class getDatiRichiesta extends BrowserFunction {
		getDatiRichiesta(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			String cerca = (String) arguments[0];
			// The JavaScript array arrives as Object[] and is turned into strings by
			// Tools.objToStringArray.
			String[] tr =  Tools.objToStringArray((Object[]) arguments[1]);
			for (int i=0; i<tr.length; i++) {
				if(tr[i].indexOf(cerca) != -1)
					return i;
			}	
			
			return -1;
		}
	}

	/**
	 * Parses the HTML of the company table, whose id is "imprese", into "[name##address##code];"
	 * entries, one per data row. A row whose second cell links to NAME, third cell holds ADDR and
	 * sixth cell holds CODE yields "[NAME##ADDR##CODE];".
	 */
	class getSediDitta extends BrowserFunction {
		getSediDitta(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			String body = arguments[0].toString();
			// 12 and 7 are the lengths of id="imprese" and <tbody>, so each cut starts right after
			// its marker. A missing end marker gives indexOf -1, and substring then throws.
			body = body.substring(body.indexOf("id=\"imprese\"")+12);
			body = body.substring(0, body.indexOf("</table>"));
			body = body.substring(body.indexOf("<tbody>")+7);
			// The Java literal "\\n" is a backslash followed by n, so this removes escaped newline
			// text, not real line breaks.
			body = body.substring(0, body.indexOf("</tbody>")).trim().replace("\\n", "");
			// Splitting on "<td" leaves the text before the first cell at index 0, so td[2] is the
			// second cell, td[3] the third and td[6] the sixth. Rows with fewer than six cells are
			// skipped.
			String[] tr = body.split("<tr");
			String risultato = "";
			for(int i=0; i<tr.length; i++){
				if(!tr[i].trim().equals("")){
					String[] td = tr[i].trim().split("<td");
					if(td.length > 6){
						//Denominazione
						String rag = td[2].substring(2);
						// Skips two characters of the cell's opening markup, then keeps the link
						// text between the first ">" and "</a".
						rag = rag.substring(rag.indexOf(">")+1, rag.indexOf("</a")).trim();
						risultato += "[" + rag + "##";
						//Sede
						String ind = td[3].substring(1);
						System.out.println(ind);
						ind = ind.substring(0, ind.indexOf("</td")).trim();
						risultato += ind + "##";
						//Sigla
						String sd = td[6].substring(1);
						sd = sd.substring(0, sd.indexOf("</td")).trim();
						risultato += sd  + "];";
					}
				}
			}
			return risultato;
		}
	}
	
	/**
	 * Finds the first company row whose sixth cell contains siglaDitta and returns the argument of
	 * the apri(...) call in its second cell, with single quotes removed. For example, apri('123')
	 * gives 123. If no row matches, the result is an empty string.
	 */
	class getSedeDitta extends BrowserFunction {
		getSedeDitta(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			String body = arguments[0].toString();
			String siglaDitta = arguments[1].toString();
			body = body.substring(body.indexOf("id=\"imprese\"")+12);
			body = body.substring(0, body.indexOf("</table>"));
			body = body.substring(body.indexOf("<tbody>")+7);
			body = body.substring(0, body.indexOf("</tbody>")).trim().replace("\\n", "");
			String[] tr = body.split("<tr");
			String risultato = "";
			for(int i=0; i<tr.length; i++){
				String[] td = tr[i].split("<td");
				if(td.length > 6){				
					// This is a substring test, so a code such as AB also matches a row holding
					// ABC.
					if(td[6].indexOf(siglaDitta) != - 1 ){
						// 5 is the length of "apri(", so the cut starts at the argument; the next
						// ")" ends it.
						risultato = td[2].substring(td[2].indexOf("apri(")+5);
						risultato = risultato.substring(0, risultato.indexOf(")")).replace("'", "");
						break;
					}
				}
			}
			return risultato;
		}
	}

	
	/**
	 * Page scripts pass the description of an attachment row, which saveAllegato wrote with a
	 * trailing " {allegatoN}" or " {fatturaN}" tag. The number between the tag and the first "}"
	 * selects the item in rch, e.g. "Invoice {fattura2}" gives
	 * rch.getFattureVendita().get(2).getVisti(). Text without a tag gives an empty string.
	 */
	class getVistiDiritti extends BrowserFunction {
		getVistiDiritti(Browser browser, String name) {
			super(browser, name);
		}
		@Override
		public Object function(Object[] arguments) {
			String rif = arguments[0].toString();
			System.out.println("visto----->"+rif);
			if(rif.toLowerCase().indexOf("{allegato") != -1){
				// 9 is the length of "{allegato". The first "}" in the whole text must be the one
				// closing the tag, or parseInt fails.
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{allegato") + 9, rif.toLowerCase().indexOf("}")));
				return rch.getAllegatiatPos(index).getVisti();
			}
			if(rif.toLowerCase().indexOf("{fattura") != -1){
				// 8 is the length of "{fattura"; invoices are looked up only when no attachment
				// tag is present.
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{fattura") + 8, rif.toLowerCase().indexOf("}")));
				System.out.println("index--->"+index);
				return rch.getFattureVendita().get(index).getVisti();
			}
			return "";
		}
	}
	
	/**
	 * Same tag parsing as getVistiDiritti, but returns the legalisation value (getLegal) of the
	 * selected attachment or invoice.
	 */
	class getLegDiritti extends BrowserFunction {
		getLegDiritti(Browser browser, String name) {
			super(browser, name);
		}
		@Override
		public Object function(Object[] arguments) {
			String rif = arguments[0].toString();
			System.out.println("legalizzazione----->"+rif);
			if(rif.toLowerCase().indexOf("{allegato") != -1){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{allegato") + 9, rif.toLowerCase().indexOf("}")));
				System.out.println("allegato---->" + index +"----->"+ rch.getAllegatiatPos(index).getLegal());
				return rch.getAllegatiatPos(index).getLegal();
			}
			if(rif.toLowerCase().indexOf("{fattura") != -1){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{fattura") + 8, rif.toLowerCase().indexOf("}")));
				System.out.println("fattura----->"+ index + "----->" + rch.getFattureVendita().get(index).getLegal());
				return rch.getFattureVendita().get(index).getLegal();
			}
			return "";
		}
	}
	
	/**
	 * Logs the request reference and hands the state text back unchanged. clickRichiesta routes
	 * the state cell through it into param under "statoRic".
	 */
	class getStatoRichiesta extends BrowserFunction {
		getStatoRichiesta(Browser browser, String name) {
			super(browser, name);
		}
		@Override
		public Object function(Object[] arguments) {
			String ric = arguments[0].toString();
			String stato = arguments[1].toString();
			System.out.println(ric + ") statoRic----->"+stato);
			return stato;
		}
	}
	
	/**
	 * Runs the model machine without a request and without preview. With a non-empty siglaDitta,
	 * it clicks that company, opens the model and returns the param map after the box sizes and
	 * option lists are read. With an empty one, it follows the tax-code branch that datiDitta
	 * uses.
	 */
	public void rilevaImpostazioni(final CallBack<Object, Object> back, String prov, String rea, final String siglaDitta) {
		creaModello_menu2(back, prov, rea, null, siglaDitta, false, "getProvince");
	}
	
	/**
	 * Runs the model machine in preview mode, filling and locking the form from rch. With an empty
	 * siglaDitta none of the three next-step conditions holds, so the state stays getProvince and
	 * runs again on the next load.
	 */
	public void anteprima(final CallBack<Object, Object> back, String prov, String rea, final Richiesta rch, String siglaDitta) {
		creaModello_menu2(back, prov, rea, rch, siglaDitta, true, "getProvince");
	}
	
	/**
	 * An empty siglaDitta makes the popup collect every company row into "ditte". The callback
	 * then receives {true, ditte, codiceFiscale}.
	 */
	public void datiDitta(final CallBack<Object, Object> back, String prov, String rea) {
		creaModello_menu2(back, prov, rea, null, "", false, "getProvince");
	}
	/**
	 * Builds progressMasterFiglio for the company-search popup opened later, after detaching the
	 * previous one from the current popup browser if that browser still exists. The machine has
	 * one step and then clears itself, so it acts only on the popup's first completed load.
	 */
	private void selectDitta(final CallBack<Object, Object> back, final String siglaDitta, final String primaAzione) {
        if (progressMasterFiglio != null)
        	if (browserFiglio != null)
	        	if (!browserFiglio.isDisposed())
	        		browserFiglio.removeProgressListener(progressMasterFiglio);
        // The new listener is only stored here; it reaches a browser when the next popup is
        // created.
        progressMasterFiglio = new ProgressAdapter() {
        	String actionMasterFiglio = primaAzione;
        	boolean esitoAction = false;
        	public void completed(ProgressEvent event) {
        		switch (actionMasterFiglio) {         
					case "selectDitta":
						// Builds the script from pieces depending on siglaDitta. JavaScript
						// indexes cells from 0, so td[1], td[2] and td[5] are the same second,
						// third and sixth cells that getSediDitta reads as td[2], td[3] and td[6].
						String cmd = "var tr = document.getElementById('imprese').getElementsByTagName('tbody')[0].getElementsByTagName('tr'); ";
						if(siglaDitta.equals(""))
							cmd += "var tableDitte = ''; ";
						cmd += "for(var i=0;i<tr.length;i++){ ";
						if(siglaDitta.equals(""))
							cmd += " tableDitte += '['+tr[i].getElementsByTagName('td')[1].getElementsByTagName('a')[0].innerHTML+'##'+tr[i].getElementsByTagName('td')[2].innerHTML+'##'+tr[i].getElementsByTagName('td')[5].innerHTML+'];';";
						if(!siglaDitta.equals("")){
							// With a code given, it clicks the company link of each row whose
							// sixth cell equals the code exactly.
							cmd +=  "\tif(tr[i].getElementsByTagName('td')[5].innerHTML == '" + siglaDitta + "' ){ " +
									"\t\ttr[i].getElementsByTagName('td')[1].getElementsByTagName('a')[0].click();" + 
									"\t}";
							
						}
						cmd += "} ";
						// With no code given, it stores the collected list under "ditte", clicks
						// the first company and closes the popup; the close goes through the close
						// listener added by initialize.
						if(siglaDitta.equals(""))
							cmd += "setParameters('ditte', tableDitte); tr[0].getElementsByTagName('td')[1].getElementsByTagName('a')[0].click(); window.close();"; 
						// The script runs in the popup browser, which is why setParameters had to
						// be registered there.
						esitoAction = browserFiglio.execute(cmd);
						System.out.println("fine alert---->"+esitoAction + "\n\n" + cmd);
						if(!esitoAction){
							logErroreMail(actionMasterFiglio, "[Rilevazione dei parametri Cert'O fallita.\n" + 
									"Impossibile proseguire nella generazione del modello..1A]");
							actionMasterFiglio = "";
							back.onError(new Exception("[x01.1A] Rilevazione dei parametri Cert'O fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
							actionMasterFiglio = "";
						}
						break;
				}
        	}
		};
	}

	/**
	 * Shared machine behind rilevaImpostazioni, anteprima and datiDitta. It clicks the second menu
	 * link, then on each completed load runs the current step until a success or error callback
	 * ends it. In this version rch is the parameter, not the field, so the fee functions are not
	 * affected.
	 */
	private void creaModello_menu2(final CallBack<Object, Object> back, final String prov, final String rea, final Richiesta rch, 
			final String siglaDitta, final boolean anteprima, final String primaAzione) {
        if (progressMaster != null)
        	browser.removeProgressListener(progressMaster);
        
        progressMaster = new ProgressAdapter() {
        	
        	String actionMaster = primaAzione;
        	boolean esitoAction = false;
        	boolean ritenta = true;
        	
        	public void completed(ProgressEvent event) {
        		do{
        			switch (actionMaster) {         
					case "getProvince":
						// Reads every value of the chamber select into the "province" array first.
						// Then it prepares the popup listener and fills the chamber and
						// registration number before starting the page's company search.
						esitoAction =  browser.execute("var sel = document.getElementById('cciaa').getElementsByTagName('option'); var province = new Array();" + 
						                               "for(var i=0;i<sel.length;i++){ " + 
														"\t\tprovince[i] = sel[i].value;" + 
						                               "} setParameters('province', province);");
						if(!esitoAction){
							logErroreMail(actionMaster, "[x01B]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x01B] Rilevazione dei parametri Cert'o fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
	    		            // Must come before the search call below, because the search result
	    		            // opens in a popup that picks up progressMasterFiglio only when it is
	    		            // created.
	    		            selectDitta(back, siglaDitta, "selectDitta");
							esitoAction =  browser.execute("\tdocument.getElementById('cciaa').value=\"" + prov + "\";" + 
									   "\tdocument.getElementById('numeroRea').value=\"" + rea + "\";" +
									   " loadEseguiRicercaImprese();");
							if(!esitoAction){
								logErroreMail(actionMaster, "[x01C]");
								actionMaster = "";
								ritenta = false;
								back.onError(new Exception("[x01C] Rilevazione dei parametri Cert'o fallita.\n" + 
										"Impossibile proseguire nella generazione del modello."));
							}
							else{
				                // The next step is chosen from siglaDitta and anteprima. A given
				                // code leads to avviaModello either way, and an empty code without
				                // preview leads to codiceFiscale.
				                if(!siglaDitta.equals("") && !anteprima)
				                	actionMaster = "avviaModello";
				                if(siglaDitta.equals("") && !anteprima)
				                	actionMaster = "codiceFiscale";
				                if(!siglaDitta.equals("") && anteprima)
				                	actionMaster = "avviaModello";
				                ritenta = false;
							}
						}
						break;
					case "getSizeRiquadri":
						actionMaster = "";
						ritenta = false;
						// Collects each box's size as "width;height" text under Riq1 to Riq10, the
						// destination and EU/non-EU country lists, and the HTML around each box
						// under onkeyupRiq keys. Riq3's entry is fixed text. Riq3 onward are
						// measured after the page's changeLang('AL') call.
						esitoAction = browser.execute(    "setParameters('Riq1',document.getElementById('Speditore').offsetWidth +';'+ document.getElementById('Speditore').offsetHeight); " +
		        		                                  "setParameters('Riq2',document.getElementById('Destinatario').offsetWidth +';'+ document.getElementById('Destinatario').offsetHeight); " +
								                          "var sel = document.getElementById('paeseDestinazione').getElementsByTagName('option');" +
								                          "var paesiDest = new Array();" + 
								                          "for(var i=0;i<sel.length;i++){ " + 
								                          				"\t\tpaesiDest[i] = sel[i].value;" + 
								                          "} setParameters('paeseDestinazione', paesiDest); " + 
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
								                          				"\t\tpaesiCEE[i] = sel[i].value;" + 
								                          "} setParameters('paesiCEE', paesiCEE); " + 

								                          "sel = document.getElementById('paesiExtraCEE').getElementsByTagName('option'); " +
								                          "var paesiExtraCEE = new Array();" + 
								                          "for(var i=0;i<sel.length;i++){ " + 
								                          				"\t\tpaesiExtraCEE[i] = sel[i].value;" + 
								                          "} setParameters('paesiExtraCEE', paesiExtraCEE); " + 
								                          
		        		                                  "setParameters('onkeyupRiq1',document.getElementById('Speditore').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq2',document.getElementById('Destinatario').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq3', 'controllaDimensione(this, 90, 45, 2);'); " + 
		        		                                  "setParameters('onkeyupRiq4',document.getElementById('Trasporto').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq5',document.getElementById('Osservazioni').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq6',document.getElementById('Dettaglio').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq7',document.getElementById('Quantita').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq8',document.getElementById('produttoreMerce').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq9',document.getElementById('impresaArea').parentNode.innerHTML); " +
		        		                                  "setParameters('onkeyupRiq10',document.getElementById('docArea').parentNode.innerHTML);");
						
						if(!esitoAction){
							logErroreMail(actionMaster, "[x01H]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x01H] Rilevazione dei parametri Cert'o fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
							actionMaster = "";
							ritenta = false;
							// The callback receives the shared param object itself. home() then
							// detaches this listener and reloads the start page.
							back.onSucces(param);
							home();
						}
						break;
					case "setBozzaModello":
						actionMaster = "";
						ritenta = false;
						// A checkbox is ticked only when its group of declarations has text in
						// total. For example, empty dica1, dica2 and dica3 leave check1 unticked,
						// though it is still disabled.
						String ck1 = (rch.getRetroRCH().getDica1().length() + rch.getRetroRCH().getDica2().length() + rch.getRetroRCH().getDica3().length()) > 0 ? "document.getElementById('check1').checked = 'checked'; ":"";
						String ck2 = ( (rch.getRetroRCH().getDicb1().length() + rch.getRetroRCH().getDicb2().length()) > 0) ? "document.getElementById('check2').checked = 'checked'; ":"";
						String ck3 = ((rch.getRetroRCH().getDicc1().length() + rch.getRetroRCH().getDicc2().length()) > 0) ? "document.getElementById('check3').checked = 'checked'; ":"";
						// Maps the stored code to the option text: "tr" gives trasformazione, "la"
						// gives lavorazione sostanziale, and anything else gives an empty value.
						String dicb1 = rch.getRetroRCH().getDicb1().equals("tr") ? "trasformazione":(rch.getRetroRCH().getDicb1().equals("la") ? "lavorazione sostanziale" : "");
						// Copies the request's boxes and declarations into the form and disables
						// each field, then hides the page chrome by id. Some cells are hidden by
						// their row and cell position, so these indexes depend on the exact page
						// structure. Each text value goes through IBSString.addSlashes before
						// being placed inside single quotes.
						esitoAction =  browser.execute("  document.getElementById('Speditore').value = '" + IBSString.addSlashes(rch.getRiquadro(0).getContent()) + "'; " +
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
								                          ck1 + "document.getElementById('check1').disabled = 'disabled'; " +
								                          "document.getElementById('paesiCEE').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDica1()) + "'; " +
								                          "document.getElementById('paesiCEE').disabled = 'disabled'; " + 
								                          "document.getElementById('produzioneMerce').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDica2()) + "'; " +
								                          "document.getElementById('produzioneMerce').disabled = 'disabled'; " +
								                          "document.getElementById('produttoreMerce').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDica3()) + "'; " +
								                          "document.getElementById('produttoreMerce').disabled = 'disabled'; " + 
								                          ck2 + "document.getElementById('check2').disabled = 'disabled'; " +
								                          "document.getElementById('modificheMerce').value = '" + dicb1 + "'; " +
								                          "document.getElementById('modificheMerce').disabled = 'disabled'; " + 
								                          "document.getElementById('impresaArea').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDicb2()) + "'; " +
								                          "document.getElementById('impresaArea').disabled = 'disabled'; " + 
								                          ck3 + "document.getElementById('check3').disabled = 'disabled'; " +
								                          "document.getElementById('paesiExtraCEE').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDicc1()) + "'; " +
								                          "document.getElementById('paesiExtraCEE').disabled = 'disabled'; " +
								                          "document.getElementById('docArea').value = '" + IBSString.addSlashes(rch.getRetroRCH().getDicc2()) + "'; " +
								                          "document.getElementById('docArea').disabled = 'disabled'; " + 
								                          "changeLangDest('AL'); " + 
								                          "document.getElementById('paeseDestinazione').value = '" + IBSString.addSlashes(rch.getVarie().getPaeseDest().toUpperCase()) + "'; " +
								                          "document.getElementById('paeseDestinazione').disabled = 'disabled'; " + 
								                          //Elimina link e bottoni
								                          "document.getElementById('MessaggioFirma_0').style.display = 'none';" +
								                          "document.getElementById('fpIntestazione').style.display = 'none';" +
								                          "document.getElementById('fpMenuOrizzontale').style.display = 'none';" +
								                          "document.getElementById('fpMenuVerticale').style.display = 'none';" +
								                          "document.getElementById('fpTestaPagina').style.display = 'none';" +
								                          "document.getElementById('fpMessaggiPagina').style.display = 'none';" +
								                          "document.getElementById('caricaFileXml').style.display = 'none';" + 
								                          "document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[7].getElementsByTagName('td')[0].innerHTML = ''; " + 
								                          
								                          "document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[3].getElementsByTagName('td')[1].getElementsByTagName('div')[1].style.display = 'none'; " + 
								                          "document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[3].getElementsByTagName('td')[0].getElementsByTagName('a')[1].style.display = 'none'; " + 	
								                          "document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[4].getElementsByTagName('td')[1].getElementsByTagName('div')[1].style.display = 'none'; " + 
								                          "document.getElementsByClassName('modello')[1].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('a')[1].style.display = 'none'; " + 
								                          "document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[4].getElementsByTagName('td')[0].getElementsByTagName('div')[1].innerHTML = '&nbsp;'; ");

						if(!esitoAction){
							logErroreMail(actionMaster, "[x01G]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x01G] Rilevazione dei parametri Cert'o fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
							actionMaster = "";
							ritenta = false;
							// Success here reports only the boolean result; the listener stays
							// attached with an empty step.
							back.onSucces(esitoAction);
						}
						break;
					case "avviaModello":
						// Clicking the create button loads the model page. The next step is
						// setBozzaModello in preview mode, otherwise getSizeRiquadri.
						esitoAction =  browser.execute("document.getElementById('CreaPratica_0').click();");
						if(!esitoAction){
							logErroreMail(actionMaster, "[x01F]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x01F] Rilevazione dei parametri Cert'o fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
			                if(anteprima)
			                	actionMaster = "setBozzaModello";
			                else
			                	actionMaster = "getSizeRiquadri";
			                ritenta = false;
						}
						break;
					case "modello":
						esitoAction =  browser.execute("document.getElementById('menu_2').getElementsByTagName('a')[0].click();");
						if(!esitoAction){
							logErroreMail(actionMaster, "[x01A]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x01A] Rilevazione dei parametri Cert'o fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
							actionMaster = "getProvince";
							ritenta = false;
						}
						break;
					case "codiceFiscale":
						// Returns the tax code together with "ditte", which the popup stored
						// during the search. param.get gives null for a key never set.
						esitoAction =  browser.execute("setParameters('codiceFiscale', document.getElementById('codiceFiscale').value); ");
						if(!esitoAction){
							logErroreMail(actionMaster, "[x01E]");
							actionMaster = "";
							ritenta = false;
							back.onError(new Exception("[x01E] Rilevazione dei parametri Cert'o fallita.\n" + 
									"Impossibile proseguire nella generazione del modello."));
						}
						else{
							actionMaster = "";
							ritenta = false;
							back.onSucces(new Object[]{esitoAction, param.get("ditte"), param.get("codiceFiscale")});
							home();
						}
						break;	
					}
        		}
    		    while (ritenta);
        	}
        };
        
        browser.addProgressListener(progressMaster);
        // This click causes the first load, which runs getProvince.
        browser.execute("document.getElementById('menu_2').getElementsByTagName('a')[0].click();");
	}

	/**
	 * Creates and sends a new request. Steps: search the company, choose the office and upload the
	 * XML file, read the request code, upload each attachment and then each invoice, send, fill
	 * the fee table, confirm and read the result, then reload home and read the fund figures. The
	 * callback finally receives {sent, code, tariff, fees, total} or {false, message} when credit
	 * is short.
	 */
	public void nuovaRichiesta_menu3(final CallBack<Object, Object> back, String prov, String rea, Richiesta rc, final String siglaDitta, 
			final String cciaa_name, final String cciaa_sede, final String fileXml, final Float diritti) {
		// Stored in the field because the fee functions called later from the page read rch.
		rch = rc;
        if (progressMaster != null)
        	browser.removeProgressListener(progressMaster);
        progressMaster = new ProgressAdapter() {
        	String actionMaster = "setREA";
        	boolean esitoAction = false;
        	boolean ritenta = true;
        	// Indexes of the next attachment and next invoice to upload. The upload step compares
        	// their sum with the combined count to know when it is done.
        	int curIndexAl = 0;
        	int curIndexFt = 0;
        	public void completed(ProgressEvent event) {
        		do{
            		switch (actionMaster) {
        		        case "nuova": 	
        					esitoAction =  browser.execute("document.getElementById('menu_3').getElementsByTagName('a')[0].click();");
        					if(!esitoAction){
        						logErroreMail(actionMaster, "[x02A]");
        						actionMaster = "";
        						ritenta = false;
        						back.onError(new Exception("[x02A] Inserimento della richiesta Cert'O fallito.\n" + 
        								"Impossibile proseguire nell'invio della richiesta."));
        					}
        					else{
        						actionMaster = "setREA";
        						ritenta = false;
        					}
        					break;		            	
        		            // The entry step. As in the model machine, the popup listener is built
        		            // before the search that opens the popup.
        		            case "setREA":
    				            selectDitta(back, siglaDitta, "selectDitta");
        						esitoAction =  browser.execute("\tdocument.getElementById('cciaa').value=\"" + prov + "\";" + 
        								   "\tdocument.getElementById('numeroRea').value=\"" + rea + "\";" +
        								   " loadEseguiRicercaImprese();");
								if(!esitoAction){
									logErroreMail(actionMaster, "[x02B]");
									actionMaster = "";
									ritenta = false;
									back.onError(new Exception("[x02B] Inserimento della richiesta Cert'o fallita.\n" + 
											"Impossibile proseguire nell'invio della richiesta."));
								}
								else{
									actionMaster = "setCCIAA";
									ritenta = false;
								}
                            break;
        				case "setCCIAA":
    					    
            						// Posted to the display queue, so it runs after this completed
            						// handler returns. It clicks the base model, selects the
            						// office option whose text contains cciaa_name, fires its
            						// onchange, and after 500 ms in the page picks the branch and
            						// clicks the create button.
            						Display.getDefault().asyncExec(new Runnable() {
    						    	
    						    	@Override
    						    	public void run() {
    		           				    esitoAction = browser.execute("document.getElementById('modelloBase').click();");
   											// The loop selects every matching option; in a
   											// single-choice select the last match stays selected.
   											esitoAction = browser.execute("var sel = document.getElementById('idSportello').getElementsByTagName('option');"
   																	 + "for(var i=0;i<sel.length;i++){ "
   																	 + "\tif(sel[i].innerHTML.toLowerCase().indexOf('" + IBSString.addSlashes(cciaa_name.toLowerCase()) + "') != (-1)){ " +
   																	 "\t\tsel[i].selected = \"selected\"; " +
   																	 "\t\tdocument.getElementById('idSportello').onchange();" + 
   																	 "\t}" + 
   																	 "}; "); 

  											esitoAction = browser.execute("window.setTimeout(function(){ \tvar sel2 = document.getElementById('codiceSedeDistaccata').getElementsByTagName('option'); \t" + 
															  			 "for(var i=0;i<sel2.length;i++){ \t\t" + 
															  			 	"if(sel2[i].innerHTML.toLowerCase().indexOf('" + IBSString.addSlashes(cciaa_sede.toLowerCase())+"') != (-1)){ " + 
															  			 		"\t\t\tsel2[i].selected = \"selected\"; " + 
															  			 	"\t\t}" +
															  			 "\t} " + 
															  			 "\tdocument.getElementById('CreaPratica_2').click(); " +
															  			 "}, 500);");

    						    	}
    							});
	        				  	if(!esitoAction){
	        				  		logErroreMail(actionMaster, "[x02D]");
	        						actionMaster = "";
	        						ritenta = false;
	        						back.onError(new Exception("[x02D] Inserimento della richiesta Cert'O fallito.\n" + 
	        								"Impossibile proseguire nell'invio della richiesta."));
	        					}
	        					else{
	        						actionMaster = "getCodiceRichiesta";
	        						// executeRobot posts to the same display queue after the
	        						// runnable above, so the page clicks run first. The robot then
	        						// waits 200 ms, pastes fileXml and presses Enter in whatever
	        						// window has focus.
	        						executeRobot(fileXml);
	        						ritenta = false;
	        					}
        					break;
        				case "getCodiceRichiesta":
        					// Stores the request code shown in the page header under "codRic";
        					// getFondo strips its label later.
        					esitoAction = browser.execute("setParameters('codRic', document.getElementById('divIntestazioneDettaglio').getElementsByTagName('font')[0].getElementsByTagName('b')[0].innerHTML);"
        												); 
        					if(!esitoAction){
        						logErroreMail(actionMaster, "[x02E]");
        						actionMaster = "";
        						ritenta = false;
        						back.onError(new Exception("[x02E] Inserimento della richiesta Cert'O fallito.\n" + 
        								"Impossibile proseguire nell'invio della richiesta."));
        					}
        					else{
        						// Continues at once in the same event: insertAllegato if there is
        						// at least one attachment or invoice, otherwise invioPratica. Both
        						// counters restart at 0.
        						ritenta = true;
                				if(rch.getAllegati().size() + rch.getFattureVendita().size() > 0){
        							actionMaster = "insertAllegato";
        							curIndexAl = 0;
        							curIndexFt = 0;
        						}
        						else
        							actionMaster = "invioPratica";
        					}
        					break;
        				case "insertAllegato":
        					// Calls the page's own inserisciAllegato(); the resulting load enters
        					// saveAllegato.
        					esitoAction = browser.execute("inserisciAllegato()");
        					if(!esitoAction){
        						logErroreMail(actionMaster, "[x02F]");
        						actionMaster = "";
        						ritenta = false;
        						back.onError(new Exception("[x02F] Inserimento della richiesta Cert'O fallito.\n" + 
        								"Impossibile proseguire nell'invio della richiesta."));
        					}
        					else{
        						ritenta = false;
        						actionMaster = "saveAllegato";
        					}
        					break;
        				case "saveAllegato":
        					// Uploads one item per completed load: all attachments first, then
        					// invoices. Trace with 2 attachments and 1 invoice: loads 1 and 2
        					// upload attachments 0 and 1, load 3 uploads invoice 0, and on load 4
        					// 3<3 is false, so the form is cancelled and invioPratica follows.
        					if(curIndexAl + curIndexFt < rch.getAllegati().size() + rch.getFattureVendita().size()){
        						if(curIndexAl < rch.getAllegati().size()){
		            				  // The runnable reads curIndexAl when it runs and increments
		            				  // it at the end, while the path for executeRobot below is
		            				  // read right away. Both therefore refer to the same
		            				  // attachment.
		            				  Display.getDefault().asyncExec(new Runnable() {
				        				    	
				        				    	@Override
				        				    	public void run() {
								        		  esitoAction = browser.execute("document.getElementById('allegato').click(); ");
					        				  	  // The description ends with the " {allegatoN}" tag
					        				  	  // that getVistiDiritti and getLegDiritti parse back
					        				  	  // later. The type option is chosen by a
					        				  	  // case-insensitive substring of the attachment's
					        				  	  // type, and save is clicked 500 ms after the file
					        				  	  // field is clicked.
					        				  	  esitoAction = browser.execute("window.setTimeout(function(){document.getElementById('descrizione').value = '" + 
																	          IBSString.addSlashes(rch.getAllegatiatPos(curIndexAl).getDescr()) + " {allegato" + curIndexAl + "}" + "'; " + 
																	          "var sel2 = document.getElementById('tipoAllegato').getElementsByTagName('option'); " + 
																	          		"\tfor(var i=0;i<sel2.length;i++){ " + 
																	          		"\t\tif(sel2[i].innerHTML.toLowerCase().indexOf('" + 
																	          IBSString.addSlashes(rch.getAllegatiatPos(curIndexAl).getTipo().toLowerCase()) + "') != (-1)){ " + 
																	          "\t\t\tsel2[i].selected = \"selected\"; " + 
																	          "\t\t}" + 
																	          "\t} " + 
																	          "verificaStatoSalva();" + 
																	          "document.getElementById('btnSalva').click();},500);");
				        					if(!esitoAction){
				        						logErroreMail(actionMaster, "[x02G]");
				        						actionMaster = "";
				        						ritenta = false;
				        						back.onError(new Exception("[x02G] Inserimento della richiesta Cert'O fallito.\n" + 
				        								"Impossibile proseguire nell'invio della richiesta."));
				        					}
				        					else{
				        						ritenta = false;
				        						actionMaster = "saveAllegato";
				        					}
	        					  		  		curIndexAl++;
				        			}
			            		  });
		            			  executeRobot(rch.getAllegatiatPos(curIndexAl).getPathDest());
	        					}
	        					else{
	        						if(curIndexFt < rch.getFattureVendita().size()){
	        							Display.getDefault().asyncExec(new Runnable() {
	        				    	
	        				    	@Override
	        				    	public void run() {
					        				browser.execute("document.getElementById('allegato').click(); ");
									        // Invoices get a description of the form "Fattura
									        // N.<number>   Data: <date> {fatturaN}" and always the
									        // export-invoice type option.
									        browser.execute(  "window.setTimeout(function(){document.getElementById('descrizione').value = '" + 
													          "Fattura N." + rch.getFattureVendita().get(curIndexFt).getNFatt() + "   " + 
													          "Data: " + rch.getFattureVendita().get(curIndexFt).getData() + " {fattura" + curIndexFt + "}" + "'; " + 
													          "var sel2 = document.getElementById('tipoAllegato').getElementsByTagName('option'); " + 
													          		"\tfor(var i=0;i<sel2.length;i++){ " + 
													          		"\t\tif(sel2[i].innerHTML.toLowerCase().indexOf('" + 
													          "FAE - Fattura di Esportazione".toLowerCase() + "') != (-1)){ " + 
													          "\t\t\tsel2[i].selected = \"selected\"; " + 
													          "\t\t}" + 
													          "\t} " + 
													          "verificaStatoSalva();" + 
													          "document.getElementById('btnSalva').click();},500);");
			        					  if(!esitoAction){
										  		logErroreMail(actionMaster, "[x02H]");
												actionMaster = "";
												ritenta = false;
												back.onError(new Exception("[x02H] Inserimento della richiesta Cert'o fallita.\n" + 
														"Impossibile proseguire nell'invio della richiesta."));
										  }
										  else{
												ritenta = false;
												actionMaster = "saveAllegato";
										  }
											curIndexFt++;
	        				    	}
					        	  });		        				
	        							executeRobot(rch.getFattureVendita().get(curIndexFt).getPathDest());
	        						}
	        						else{
	        							// Reached when the attachment counter is exhausted and the
	        							// invoice counter is too. Cancelling the attachment form
	        							// leads to invioPratica on the next load.
	        							esitoAction = browser.execute("document.getElementById('btnAnnulla').click();");
	        						  if(!esitoAction){
	        						  		logErroreMail(actionMaster, "[x02I]");
	        								actionMaster = "";
	        								ritenta = false;
	        								back.onError(new Exception("[x02I] Inserimento della richiesta Cert'o fallita.\n" + 
	        										"Impossibile proseguire nell'invio della richiesta."));
	        						  }
	        						  else{
	        								ritenta = false;
	        								actionMaster = "invioPratica";
	        						  }
	        						}
	        					}
        					}
        					else{
        						esitoAction = browser.execute("document.getElementById('btnAnnulla').click();");
        						if(!esitoAction){
        							logErroreMail(actionMaster, "[x02L]");
        							actionMaster = "";
        							ritenta = false;
        							back.onError(new Exception("[x02L] Inserimento della richiesta Cert'o fallita.\n" + 
        									"Impossibile proseguire nell'invio della richiesta."));
        						}
        						else{
        							ritenta = false;
        							actionMaster = "invioPratica";
        						}
        					}
        					break;
        				case "invioPratica":
        					// Calls the page's verificaIDP(). executeRobot with empty text skips
        					// the paste and, after 700 ms, only presses Enter on the focused
        					// window.
        					esitoAction = browser.execute("verificaIDP();");
        					if(!esitoAction){
        						logErroreMail(actionMaster, "[x02M]");
        						actionMaster = "";
        						ritenta = false;
        						back.onError(new Exception("[x02M] Inserimento della richiesta Cert'o fallita.\n" + 
        								"Impossibile proseguire nell'invio della richiesta."));
        					}
        					else{
        						ritenta = false;
            					actionMaster = "setDiritti";
            					executeRobot("", 700);
        					}
        					break;
        				case "setDiritti":	
        					// Each checkbox is ticked only when its flag is exactly "1"; otherwise
        					// a blank is inserted into the script.
        					String prof = rch.getVarie().getProforma().equals("1") ? "document.getElementById('SalvaSpecificheAllegati_Proforma').checked = 'checked'; " : " ";
        					String cons = rch.getVarie().getConsegnaPostale().equals("1") ? "document.getElementById('SalvaSpecificheAllegati_postalizzazione').checked = 'checked'; " : " ";
					          	String cmd = "";
        					// Fills the first table with class "alternata". Rows from index 2 get
        					// visa and legalisation counts from the fee functions, keyed by the
        					// description in their second cell. Row 1 gets the certificate's copy,
        					// visa and legalisation counts, then the page recalculates.
        					cmd = "var trs = document.getElementsByClassName('alternata')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr'); ";
        					cmd += "for(var i=2;i<trs.length;i++){ " + 
						           "trs[i].getElementsByTagName('td')[3].getElementsByTagName('input')[0].value = getVistiDiritti(trs[i].getElementsByTagName('td')[1].getElementsByTagName('input')[0].value); " + 
						           "trs[i].getElementsByTagName('td')[4].getElementsByTagName('input')[0].value = getLegDiritti(trs[i].getElementsByTagName('td')[1].getElementsByTagName('input')[0].value); " +
						           "} ";
					          	cmd += " trs[1].getElementsByTagName('td')[2].getElementsByTagName('input')[0].value = '" + rch.getVarie().getNumCopieCO().trim() + "'; " + 
						           "trs[1].getElementsByTagName('td')[3].getElementsByTagName('input')[0].value = '" + rch.getVarie().getNumVistiCO().trim() + "'; " + 
						           "trs[1].getElementsByTagName('td')[4].getElementsByTagName('input')[0].value = '" + rch.getVarie().getNumLegCO().trim() + "'; " +
						           "calcolaImporto(); " + 
						           prof + 
						           cons;
					          	System.out.println(cmd);
					          	
					          	// The total shown in idSpan is stored as "totPratica" after a
					          	// second recalculation.
					          	esitoAction = browser.execute(cmd + 
		        					   " calcolaImporto(); " + 
		        					   "setParameters('totPratica', document.getElementById('idSpan').innerHTML); ");	
					          	
					          	
								System.out.println(param.get("totPratica").toString());
		        		   // The whole-number total is compared with the available fees. For
		        		   // example, "12" with diritti 15.0 confirms the request, while "20" ends
		        		   // with the insufficient-credit result. Text such as "12,50" would make
		        		   // parseInt throw NumberFormatException.
		        		   if(Integer.parseInt(param.get("totPratica").toString()) < diritti){
					          	
		        					esitoAction = browser.execute("document.getElementById('btnConferma').click(); ");
		        					System.out.println("esito invio pratica diritti---->"+esitoAction);
		        					if(!esitoAction){
		        						logErroreMail(actionMaster, "[x02N]");
		        						actionMaster = "";
		        						ritenta = false;
		        						back.onError(new Exception("[x02N] Inserimento della richiesta Cert'o fallita.\n" + 
		        								"Impossibile proseguire nell'invio della richiesta."));
		        					}
		        					else{
		        						ritenta = false;
		                				actionMaster = "testPratica";
		        					}
		        		   }
		        		   else{
		        			   actionMaster = "";
		        			   ritenta = false;
		        			   // home() detaches this listener before the callback, so the machine
		        			   // stops here.
		        			   home();
		        			   back.onSucces(new Object[] {false, "[x02Q] Credito diritti di Cert'\u00f2 insufficiente."});
		        		   }
        					break;
        				case "testPratica":
        					// Reset so a value from an earlier request cannot carry over to this
        					// one.
        					param.put("esitoInvio", "");
        					esitoAction = browser.execute("setParameters('esitoInvio', document.getElementById('actionmessage').getElementsByClassName('actionMessage')[0].getElementsByTagName('li')[0].getElementsByTagName('span')[0].innerHTML);");
        					if(!esitoAction){
        						logErroreMail(actionMaster, "[x02P]");
        						actionMaster = "";
        						ritenta = false;
        						back.onError(new Exception("[x02P] Inserimento della richiesta Cert'o fallita.\n" + 
        								"Impossibile proseguire nell'invio della richiesta."));
        					}
        					else{
        						// Goes straight to the home step in the same event.
        						ritenta = true;
            					actionMaster = "home";
        					}        					
        					break;
	        			case "home":
	        				// Uses setUrl, not home(), so this listener stays attached and the
	        				// next load runs getFondo.
	        				browser.setUrl("http://praticacdor.infocamere.it/ptco/Home.action");
	        				ritenta = false;
	        				actionMaster ="getFondo";
	        				break;	
            		    case "getFondo":
            		    	// Strips the header label and non-breaking spaces, e.g. "Scheda
            		    	// dettaglio pratica: &nbsp;ABC123" becomes "ABC123".
            		    	String codRic = param.get("codRic").toString().replace("Scheda dettaglio pratica: ", "").replace("&nbsp;", "").trim();
            					// Walks a fixed nesting of fieldset and tables to the fund table:
            					// its first row gives "tariffa" and its second row gives
            					// "diritti".
            					esitoAction = browser.execute("var tfondo = document.getElementsByTagName('fieldset')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[2].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0]; setParameters('tariffa', tfondo.getElementsByTagName('tr')[0].getElementsByTagName('td')[1].innerHTML); setParameters('diritti', tfondo.getElementsByTagName('tr')[1].getElementsByTagName('td')[1].innerHTML);"
            							);
            					if(!esitoAction){
        					 		logErroreMail(actionMaster, "[x03B]");
        					 		ritenta = false;
            						actionMaster = "";
            						back.onError(new Exception("[x03B] Acquisizione dati fondo telemaco fallita."));
            					}
            					else{
            						ritenta = false;
            						actionMaster = "";
            						System.out.println("##############Esecute onSucces");
            						// The first element is true only when the stored message
            						// equals the success sentence built with this request code
            						// exactly, after trimming.
            						back.onSucces(new Object[] {
            										param.get("esitoInvio").toString().trim().equals("La pratica " + codRic + " \u00e8 stata inviata con successo"),
            										codRic,
                    								param.get("tariffa").toString().trim(), 
                    								param.get("diritti").toString().trim(),
                    								param.get("totPratica")});
            					}
        					break;
            			}}
        		while (ritenta);        					
        	}
        };
        browser.addProgressListener(progressMaster);
        // This click causes the first load; since the machine starts at setREA, the nuova step is
        // not used on this path.
        browser.execute("document.getElementById('menu_3').getElementsByTagName('a')[0].click();");
	}

	/**
	 * Looks up each entry's "rifCerto" in the closed-requests list and writes the results into
	 * that same map: "stato", dates, protocol number, form number, fees and notes. After the last
	 * entry it logs out and passes the same list to onSucces. An empty list goes straight to
	 * logout.
	 */
	public void statoRichieste_menu45(final CallBack<Object, Object> back, final ArrayList<HashMap<String, String>> codiciStatoPratiche) {
        if (progressMaster != null)
        	browser.removeProgressListener(progressMaster);
        progressMaster = new ProgressAdapter() {
        	String actionMaster = "setFiltri";
        	boolean ritenta = true;
        	boolean esitoAction = false;
        	// Index of the entry being looked up; it advances after each entry has been recorded.
        	int curIndexPratica = 0;
        	public void completed(ProgressEvent event) {
        		do {
		        	switch (actionMaster) {
		
				        // Reached on the load that follows the logout click.
				        case "ritornoPratiche":
				        	ritenta = false;
				        	actionMaster = "";
		        			back.onSucces(codiciStatoPratiche);
				        	break;
				        	
					 	case "logout":
					 		// The second link of the top bar is clicked as the logout action.
					 		esitoAction = browser.execute("document.getElementById('barra_superiore_menu').getElementsByTagName('a')[1].click();");
					 		if(!esitoAction){
		        			 		logErroreMail(actionMaster, "[x04F]");
		        			 		ritenta = false;
		    						actionMaster = "";
		        			 		back.onError(new Exception("[x04F] Acquisizione dati richieste Cert'o fallita.\n" + 
		    									"Impossibile visualizzare lo stato delle richieste."));
		    				}
		    				else{
		    					ritenta = false;
		    					actionMaster = "ritornoPratiche";
		    				}
					 		break;
		        	 	case "setFiltri":
		        				// Selects the filter option whose value contains "codice_pratica",
		        				// then filters by the current reference and submits. When every
		        				// entry is done, it switches at once to logout.
		        				esitoAction = browser.execute("var sel2 = document.getElementById('idOpzione').getElementsByTagName('option'); " + 
		        	        								  "for(var i=0;i<sel2.length;i++){ " + 
		        			          		        			"\tif(sel2[i].value.toLowerCase().indexOf('" + 
		        			          		        			"codice_pratica".toLowerCase() + "') != (-1)){ " + 
				          		        			          	"\t\tsel2[i].selected = \"selected\"; " + 
				          		        			          	"\t}" + 
				          		        			          "} ");

		        							if(!esitoAction){
		        							 	logErroreMail(actionMaster, "[x04B]");
		        							 	ritenta = false;
		        				 				actionMaster = "";
		        				 				back.onError(new Exception("[x04B] Acquisizione dati richieste Cert'o fallita.\n" + 
		        									"Impossibile visualizzare lo stato delle richieste."));
		        							}
		        							else{			        		 					  
		        								if(curIndexPratica < codiciStatoPratiche.size()){
		        									System.out.println("codice Pratica = "+codiciStatoPratiche.get(curIndexPratica).get("rifCerto"));
			        								esitoAction = browser.execute("document.getElementById('valoreFiltro').value = '" + codiciStatoPratiche.get(curIndexPratica).get("rifCerto") + "'; " + 
					          		        							          "document.getElementById('formRicercaPraticheChiuse').submit(); ");
			        		 				        	if(!esitoAction){
							        	    				 		logErroreMail(actionMaster, "[x04F]");
							        	    				 		ritenta = false;
						        	    							actionMaster = "";
						        	    				 		back.onError(new Exception("[x04F]Acquisizione dati richieste Cert'o fallita.\n" + 
						        	    											"Impossibile visualizzare lo stato delle richieste."));
							        	    			    }
							        	    				else{
							        	    					ritenta = false;
							        	    					actionMaster = "clickRichiesta";
							        	    				}
		        								}
		        								else{
		        									ritenta = true;
		        									actionMaster = "logout";
		        								}
		        							}
		        					break;
		        			case "clickRichiesta":
		        						actionMaster = "";
		        						// Copies the list's HTML into param so Java can test for
		        						// the empty-result text.
		        						esitoAction = browser.execute("setParameters('divListeChiuse', document.getElementById('divListeChiuse').innerHTML);");
		        								if(!esitoAction){
		        									logErroreMail("clickRichiesta", "[x04D]");
		        									ritenta = false;
													actionMaster = "";
													back.onError(new Exception("[x04D] Acquisizione dati richieste Cert'o fallita.\n" + 
															"Impossibile visualizzare lo stato delle richieste."));
		        								}
		        								else{
		        									// An empty result marks the entry as rejected with
		        									// the current local date and time, e.g. "05-03-2024
		        									// 14:20:00" for the protocol and "05-03-2024" for
		        									// the rejection. It then moves at once to the next
		        									// entry through chiuse.
		        									if(param.get("divListeChiuse").toString().toLowerCase().indexOf("nessun elemento disponibile") != -1){
		        										codiciStatoPratiche.get(curIndexPratica).put("stato", "respinta");
		        										codiciStatoPratiche.get(curIndexPratica).put("dataProt", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
		        										codiciStatoPratiche.get(curIndexPratica).put("dataResp", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
		        										codiciStatoPratiche.get(curIndexPratica).put("note", "Pratica non inviata correttamente");
		        										curIndexPratica++;
		        										actionMaster = "chiuse";
		        										ritenta = true;
		        									}
		        									else{
				        								// Passes the first row's reference and state cell
				        								// through getStatoRichiesta into "statoRic", then
				        								// opens that row. The detail page load enters
				        								// esitoRichiesta.
				        								esitoAction = browser.execute("var trs = document.getElementById('listaPraticheChiuseTable').getElementsByTagName('tbody')[0].getElementsByTagName('tr'); " + 
					    														"setParameters('statoRic', getStatoRichiesta(trs[0].getElementsByTagName('td')[0].getElementsByTagName('a')[0].innerHTML, trs[0].getElementsByTagName('td')[6].innerHTML)); " +
     					    														"trs[0].getElementsByTagName('td')[0].getElementsByTagName('a')[0].click();");
						        					if(!esitoAction){
									 					logErroreMail(actionMaster, "[x04C]");
									 					ritenta = false;
														actionMaster = "";
														back.onError(new Exception("[x04C] Acquisizione dati richieste Cert'o fallita.\n" + 
																"Impossibile visualizzare lo stato delle richieste."));
						        					}
						        					else{
						        						ritenta = false;
						        						actionMaster = "esitoRichiesta";
						        					}
		        									}
		        								}
	        						break;	
			        		case "esitoRichiesta":
			        				String stato = param.get("statoRic").toString();
			        				// Puts each detail row's HTML into the page variable
			        				// lineDettaglio. The scripts below pass it to
			        				// getDatiRichiesta, so they rely on that variable still being
			        				// defined between execute calls.
			        				browser.execute("var lineDettaglio = new Array(); " + 
															"var trdt = document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr'); " + 
															"for(var j = 0; j< trdt.length; j++){" + 
				    											"\t\tlineDettaglio[j] = document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[j].innerHTML; " +
				    										"}");
			        				// Any other state text matches no case. esitoAction then still
			        				// holds true from the row click, so only "stato" is written.
			        				switch (stato.toLowerCase()) {
			        						case "chiusa":
			        							// Each value is read from the row whose text
			        							// contains the given label. A missing label makes
			        							// getDatiRichiesta return -1, the row lookup fails
			        							// and the script fails.
			        							esitoAction = browser.execute("setParameters('dataRil', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Stato pratica allo sportello', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[1].innerHTML); " +
			        									 		 					  "setParameters('annotazioni', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Annotazioni sportello', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('div')[0].getElementsByTagName('span')[0].innerHTML); " +			        									 		 					  
			        									 		 					  "setParameters('numProt', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Protocollo', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[0].innerHTML); " + 
			        									 		 					  "setParameters('dataProt', document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Protocollo', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[1].innerHTML); ");
			        									 		 					  
			        									if(esitoAction){
			        										codiciStatoPratiche.get(curIndexPratica).put("dataRil", param.get("dataRil").toString().trim());
				        									// Worked case: "Numero di formulario assegnato:
				        									// 12345 Diritti riscossi: 6,00 €" gives nco "12345",
				        									// from the text before "diritti" with the label
				        									// removed. It gives diritti "6,00", from the text
				        									// after the 9 characters of "riscossi:" with the
				        									// euro sign removed.
				        									codiciStatoPratiche.get(curIndexPratica).put("nco", param.get("annotazioni").toString().substring(0, param.get("annotazioni").toString().toLowerCase().indexOf("diritti")).replace("Numero di formulario assegnato:", "").trim());
				        									codiciStatoPratiche.get(curIndexPratica).put("diritti", param.get("annotazioni").toString().substring(param.get("annotazioni").toString().toLowerCase().indexOf("riscossi:") + 9).replace("\u20ac", "").trim());
				        									codiciStatoPratiche.get(curIndexPratica).put("numProt", param.get("numProt").toString());
	    				        							// Removes the non-breaking "del:" markup between the
	    				        							// protocol and its date.
	    				        							codiciStatoPratiche.get(curIndexPratica).put("dataProt", param.get("dataProt").toString().replace("&nbsp;del:&nbsp;", ""));
			        									}
			        									break;
			        						case "aperta":
			        							esitoAction = browser.execute("setParameters('dataProt',document.getElementById('divDettaglioPraticaChiusa').getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[getDatiRichiesta('Spedita in data', lineDettaglio)].getElementsByTagName('td')[0].getElementsByTagName('span')[0].innerHTML);");
			        									if(esitoAction)
			        										codiciStatoPratiche.get(curIndexPratica).put("dataProt", param.get("dataProt").toString().replace("&nbsp;del:&nbsp;", ""));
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
			        					}
			        					
			        					if(!esitoAction){
												logErroreMail(actionMaster, "[x04E]");
												ritenta = false;
												actionMaster = "";
												back.onError(new Exception("[x04E] Acquisizione dati richieste Cert'o fallita.\n" + 
														"Impossibile visualizzare lo stato delle richieste."));
			        					}
			        					else{
			        						// The state is stored in lower case. The index
			        						// advances and chiuse runs at once, reopening the list
			        						// for the next entry.
			        						codiciStatoPratiche.get(curIndexPratica).put("stato", stato.toLowerCase());
			        						ritenta = true;
											actionMaster = "chiuse";
											curIndexPratica++;
			        					}
			        					break;
			        		   case "chiuse":
			        					// Reopens the closed-requests menu; its load runs
			        					// setFiltri for the current index.
			        					esitoAction =  browser.execute("document.getElementById('menu_5').getElementsByTagName('a')[0].click();");
			        					if(!esitoAction){
			        								logErroreMail(actionMaster, "[x04A]");
			        								actionMaster = "";
			        				        		ritenta = false;
								    				back.onError(new Exception("[x04A] Acquisizione dati richieste Cert'o fallita.\n" + 
								    											"Impossibile visualizzare lo stato delle richieste."));
			        					}
			        					else{
			        							actionMaster = "setFiltri";
			        				        	ritenta = false;
			        					 }
						}
        		}while (ritenta);
        	}
        };
        browser.addProgressListener(progressMaster);
        browser.execute("document.getElementById('menu_5').getElementsByTagName('a')[0].click();");
	}

	/**
	 * Reads the fund figures from the home page. home() first detaches any running machine and
	 * starts the reload; this one-shot listener then handles the next completed load and returns
	 * {tariffa, diritti}.
	 */
	public void getFondo(final CallBack<Object, Object> back) {
		home();
		browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				// Removed first, so the home() reload after success does not run this listener
				// again.
				browser.removeProgressListener(this);
				boolean esitoAction = false;
				esitoAction = browser.execute("var tfondo = document.getElementsByTagName('fieldset')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[2].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0]; setParameters('tariffa', tfondo.getElementsByTagName('tr')[0].getElementsByTagName('td')[1].innerHTML); setParameters('diritti', tfondo.getElementsByTagName('tr')[1].getElementsByTagName('td')[1].innerHTML);"
											);
				if(!esitoAction){
			 		logErroreMail("metodo_getFondo", "[x04E]");
					back.onError(new Exception("[x03A] Acquisizione dati fondo Telemaco fallita."));
				}
				else{
					back.onSucces(new Object[]{param.get("tariffa").toString().trim(), param.get("diritti").toString().trim()});
					home();
				}
			}
		});
	}
	
	/**
	 * Uses a 200 ms delay before typing.
	 */
	public void executeRobot(String testo){
		executeRobot(testo, 200);
	}
	
	
	// Types the text into the focused native window through the clipboard, then presses Enter
	private void executeRobot(final String testo, final int time){
		// The Thread is used only as a Runnable: asyncExec calls its run() on the display thread
		// and never starts it. The sleep therefore holds that thread for time milliseconds before
		// the keys are sent.
		Display.getDefault().asyncExec(new Thread() {
			public void run() {
			    try {
					Thread.sleep(time);
					System.out.println("string to write robot------>" + testo);
					Robot robot = new Robot();
					// Empty text pastes nothing, so only Enter is pressed.
					if(testo.length() > 0)
						keyboardWrite(testo,robot);
					robot.keyPress(KeyEvent.VK_ENTER);
					robot.keyRelease(KeyEvent.VK_ENTER);
			    } catch (Exception e) {
			    	// Failures, including a Robot that cannot be created, are only printed; the
			    	// caller is not told.
			    	e.printStackTrace();
			    }
			}
		});
	}
	
	
	/**
	 * Puts the text on the system clipboard, replacing what the user had copied, and sends Ctrl+V
	 * to the focused window. The lost-ownership callback only logs.
	 */
	private void keyboardWrite(String characters, Robot robot) throws AWTException {

		// copy to the clipboard
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stringSelection = new StringSelection(characters);

		ClipboardOwner clipboardOwner = new ClipboardOwner() {

			public void lostOwnership(Clipboard clipboard, Transferable contents) {
				System.out.println("Clipboard persa");
			}
		};
		clipboard.setContents(stringSelection, clipboardOwner);
		
		// press CTRL-V to paste the content into the current active window.
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_CONTROL);
	}

	/**
	 * Detaches the current state machine so no further step runs, then reloads the start page
	 * without the custom headers used in createContents.
	 */
	public void home(){
		browser.removeProgressListener(progressMaster);
		browser.setUrl("http://praticacdor.infocamere.it/ptco/Home.action");
	}
	
	public void setShellOpener(Shell shell) {
		shellOpener = shell;
	}
}
