/*
 * Drives an embedded SWT browser through a web portal: it logs in, looks up a company, fills and
 * submits a request form with its attachments, and checks the status of earlier requests. The work
 * runs as a step machine. Each public entry method sets `action` (and often `CURRENT_OPERATION`)
 * and runs the first step. Each later page load in the main browser runs `executeAction` for
 * whatever step the previous one left in `action`. Popup windows opened by the page run the
 * separate `actionFiglio` step, and JavaScript functions bound into the page push values back into
 * `param`. Results reach the caller only through `back.onSucces`, and file uploads are typed into
 * focused dialogs with `Robot` and the clipboard.
 */
package it.dornetro.ibs.classes.certo;

import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.lib.IBSString;
import it.dornetro.ibs.classes.rch.Richiesta;
import it.dornetro.ibs.classes.task.CallBack;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The widget is 820x670 and holds one main browser. Because every step is driven by page-load
 * events, callers should start only one operation at a time: `action`, `actionFiglio`,
 * `CURRENT_OPERATION`, `param` and the counters are shared by all of them.
 */
public class browserCerto18122014 extends Composite { 
	public boolean inDebug = false;	 
	/**
	 * Visibility given to every popup shell, both on creation and again after the page asks for
	 * the window to be shown. Left false, the popups work hidden.
	 */
	public boolean visibleShell = false;
	public Browser browser = null;
	public String userID = ""; 
	public String password = "";
	protected ProgressListener progressListener;
	/**
	 * Name of the step `executeAction` runs on the next completed load of the main browser. An
	 * empty string stops the chain.
	 */
	protected String action = "";
	/**
	 * `prov` and `rea` are written into the company search form by the setREA step. `siglaDitta`
	 * chooses which result row the popup clicks; empty means list all rows and take the first.
	 */
	public String prov = "", rea = "", siglaDitta = "", indirizzo = ""; 
	/**
	 * `cciaa_name` and `cciaa_sede` are matched case-insensitively as substrings of dropdown
	 * option text. `fileXml` is the text pasted into the focused window after the form is created.
	 */
	public String cciaa_name, fileXml, cciaa_sede;  
	public Richiesta rch;
	/**
	 * Result of the last step, returned by `executeAction`. Runnables queued with `asyncExec`
	 * overwrite it later, after `executeAction` has already returned.
	 */
	private boolean esitoAction = false; 
	/**
	 * Sub-mode that picks branches in the modello step and in `executeActionFiglio`. For example,
	 * "rilevaModello" leads to field measuring, "nuovomodello" to form filling and "datiDitta" to
	 * reading the tax code.
	 */
	public String CURRENT_OPERATION = "";
	/**
	 * Must be set before any step that reports a result. Each such step calls `back.onSucces`
	 * without a null check.
	 */
	public CallBack<Object, Object> back;
	/**
	 * `curIndexAl` and `curIndexFt` count attachments and invoices already uploaded.
	 * `curIndexPratica` is the position in `codiciPratiche`. `initLogin` counts login retries.
	 */
	private int curIndexAl = 0, curIndexFt = 0, curIndexPratica = 0, initLogin = 0;
	/**
	 * Step run by the popup browser's load listener. Every branch of `executeActionFiglio` clears
	 * it, so a popup acts only once.
	 */
	private String actionFiglio = "";
	/**
	 * Values pushed from page JavaScript through `setParameters`. A repeated key overwrites the
	 * old value but keeps its first position. Callbacks receive this same map object, not a copy.
	 */
	public LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
	/**
	 * Each map must hold a "codicePratica" entry. The list is handed back whole to the callback
	 * when the status loop ends.
	 */
	public ArrayList<LinkedHashMap<String, Object>> codiciPratiche  = new ArrayList<LinkedHashMap<String, Object>>();
	public String url = "http://praticacdor.infocamere.it/ptco/Home.action?x=1";
	/**
	 * Keys look like "Riq1:Lucida Console:10" (field, `font`, `size`). Values come from
	 * `getLimiti`.
	 */
	public LinkedHashMap<String, Integer[]> mappaCampi = new LinkedHashMap<String, Integer[]>();
	public String font = "Lucida Console";
	public int size = 10; 
    /**
     * Line widths indexed by the `ref` passed to `getLimiti`. Indexes 0 to 6 are boxes 1 to 7, and
     * 7 to 9 are the three declarations. Index 2 is 0 because box 3 is never measured.
     */
    private Integer[] lineSize = new Integer[]{45, 45, 0, 45, 45, 70, 21, 94, 94, 94};

	/**
	 * Builds the main browser, wires its popup handling, then loads the start page. From then on,
	 * every completed load advances the step machine.
	 */
	public browserCerto18122014(Composite parent ,int style) {
		super(parent, style);  
		setSize(820, 670);
	    browser = new Browser(this, SWT.NONE);

		// The browser leaves 46 pixels at the bottom of the 670-pixel-high composite.
		browser.setBounds(0, 0, 820 , 624);
		
		// Windows the page opens (for example the company search results) get a new shell and
		// browser. That browser is handed back to the page through `event.browser`.
		browser.addOpenWindowListener( new OpenWindowListener() {
            public void open(WindowEvent event) {
              // create a new top-level shell
              Shell shell = new Shell(getDisplay());
              shell.setText(getShell().getText());
              shell.setLayout(new FillLayout());
              // When `visibleShell` is false, the popup stays hidden and is still driven by
              // script.
              shell.setVisible(visibleShell);
              // create the embedded browser
              final Browser browser = new Browser(shell, SWT.NONE);
            
              // Gives this popup the open, show and close handlers, so windows it opens in turn
              // also work. Those nested windows get neither the bound functions nor the step
              // listener.
              initialize(getDisplay(), browser);
              // Only this first-level popup runs `actionFiglio` steps when its page finishes
              // loading.
              browser.addProgressListener(new ProgressListener() { 

      			@Override
      			public void completed(ProgressEvent event) { 
      				System.out.println("complete secondo browser---->"+actionFiglio);   
      				// An empty `actionFiglio` means there is no pending popup step, so loads after
      				// the first action do nothing.
      				if(!actionFiglio.equals("")){   
      					System.out.println("__________INIZIO ACTION__________");  
      					executeActionFiglio(browser);   
      				}
      			} 

      			@Override
      			public void changed(ProgressEvent event) {  
      				 
      			}}
             );

              // add custom javascript function for capturing data events
              addCustomFuncBrowser(browser);   
              // Setting `event.browser` is what makes the page's window.open use the new browser
              // instead of a default window.
              event.browser = browser;    
              System.out.println("open location---->" + event.location);
            }
          });

		// Functions must be bound before page script calls them. SWT keeps bound functions across
		// later page loads in this browser.
		addCustomFuncBrowser(browser);
		    	
		// The start page is loaded with three extra request headers.
		browser.setUrl(url, null, new String[] { "X-Request-From: BMIX", "Cache-control: none", "Pragma: none" });
	    	//progress listener of first browser	
	    	browser.addProgressListener(new ProgressListener() {

				// Runs on every completed load. This is where a step that navigates hands control
				// to the step it stored in `action`.
				@Override
				public void completed(ProgressEvent event) {  
					System.out.println("URL test certo------>"+browser.getUrl());     
					// The "complete" data flag tracks whether the last load finished: true here,
					// false while a load is in progress (see `changed`).
					browser.setData("complete", true);   
					System.out.println("action---->"+action);   
					// The current step is read when the load completes, so a step that sets
					// `action` and then triggers navigation continues here.
					if(!action.equals("")){   
						executeAction(browser, action); 
					}  
				} 

				@Override
				public void changed(ProgressEvent event) {  
					browser.setData("complete", false);  
				}});  
		}
	
	/**
	 * Binds four Java callbacks under the JavaScript names page scripts use. Both the main browser
	 * and the first-level popup get them.
	 */
	public void addCustomFuncBrowser(Browser browser){
		new setParameters(browser, "setParameters");
        new getVistiDiritti(browser, "getVistiDiritti");  
        new getLegDiritti(browser, "getLegDiritti");  
        new getStatoRichiesta(browser, "getStatoRichiesta");  
	}
	
	/**
	 * Lets page script store a value with setParameters(key, value). SWT turns JavaScript arrays
	 * into `Object[]`, so option lists arrive as arrays.
	 */
	class setParameters extends BrowserFunction {
		setParameters(Browser browser, String name) {
	        super(browser, name);   
	    }

		public Object function(Object[] arguments) { 
			// The first argument must be a string key. A second call with the same key replaces
			// the value.
			param.put((String) arguments[0], arguments[1]);
			System.out.println(arguments[0]+"\t\t\t\t"+arguments[1]); 
	        return null;
	    }
	}
	
	/**
	 * Maps an attachment description back to its item and returns its count of "visti". The tag
	 * "{allegatoN}" or "{fatturaN}" was written into the description when the file was uploaded in
	 * saveAllegato.
	 */
	class getVistiDiritti extends BrowserFunction {
		getVistiDiritti(Browser browser, String name) {
	        super(browser, name);   
	    }

		public Object function(Object[] arguments) { 
			String rif = arguments[0].toString();
			System.out.println("visto----->"+rif);
			if(rif.toLowerCase().indexOf("{allegato") != (-1)){
				// The digits between the tag and the first '}' become the index. For "Packing list
				// {allegato0}", this gives 0 and returns `rch.getAllegatiatPos(0).getVisti()`.
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{allegato")+"{allegato".length(), rif.toLowerCase().indexOf("}")));
		        return rch.getAllegatiatPos(index).getVisti();
			}else if(rif.toLowerCase().indexOf("{fattura") != (-1)){
				// For example, "Fattura N.12   Data: ... {fattura1}" gives 1, the second sales
				// invoice.
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{fattura")+"{fattura".length(), rif.toLowerCase().indexOf("}")));
				System.out.println("index--->"+index);
		        return rch.getFattureVendita().get(index).getVisti();
			}else{
				// With no tag, an empty string is returned, so that row's field is left blank.
				return "";
			}
	    }
	}  
	 
	/**
	 * Same tag parsing as `getVistiDiritti`, but it returns the legalisation count of the matching
	 * attachment or invoice.
	 */
	class getLegDiritti extends BrowserFunction {  
		getLegDiritti(Browser browser, String name) {
	        super(browser, name);    
	    }

		public Object function(Object[] arguments) { 
			String rif = arguments[0].toString();  
			System.out.println("legalizzazione----->"+rif); 
			if(rif.toLowerCase().indexOf("{allegato") != (-1)){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{allegato")+"{allegato".length(), rif.toLowerCase().indexOf("}")));
			    System.out.println("allegato---->"+index+"----->"+rch.getAllegatiatPos(index).getLegal());
		        return rch.getAllegatiatPos(index).getLegal();
			}else if(rif.toLowerCase().indexOf("{fattura") != (-1)){
				int index = Integer.parseInt(rif.substring(rif.toLowerCase().indexOf("{fattura")+"{fattura".length(), rif.toLowerCase().indexOf("}")));
				System.out.println("fattura----->"+index+"----->"+rch.getFattureVendita().get(index).getLegal());
		        return rch.getFattureVendita().get(index).getLegal();
			}else{
				return "";
			}
	    }
	}

	/**
	 * Receives a request code and its status text from the esitoRichiesta step. It logs them and
	 * returns an empty string to the page.
	 */
	class getStatoRichiesta extends BrowserFunction {

		getStatoRichiesta(Browser browser, String name) {
	        super(browser, name);    
	    }

		public Object function(Object[] arguments) { 
			String ric = arguments[0].toString(), stato = arguments[1].toString(); 
			System.out.println(ric+") statoRic----->"+stato);
			return "";
	    }
	}
	
	/**
	 * Three page loads follow: open the login link, submit the credentials, then check where the
	 * browser ended up. Resetting `initLogin` allows two fresh retries.
	 */
	public void login(){  
		initLogin = 0;
		action = "login";
		executeAction(browser, action);
	}
	
	/**
	 * The navigation fires a load that runs the "home" step again, which only reloads the home
	 * page and clears `action`.
	 */
	public void home(){ 
        action = "home";
        executeAction(browser, action);
   }
	
	/**
	 * Uses the default (empty) `CURRENT_OPERATION` path in `executeActionFiglio`, which leads on
	 * to setCciaaNameAndFileRic and the full submission.
	 */
	public void nuovaRichiesta(){
		action = "nuova";
		CURRENT_OPERATION = "nuovaRichiesta";
		executeAction(browser, action);
	}
	
	/**
	 * Same company search as `nuovaRichiesta`, but with "datiDitta" the chain stops at the
	 * codiceFiscale step and reports the company data.
	 */
	public void getDatiDitta(){
		action = "nuova";
		CURRENT_OPERATION = "datiDitta";
		executeAction(browser, action);
	}
	
	/**
	 * Runs on the given browser. If `CURRENT_OPERATION` is not a known value, the modello step
	 * switches to "nuovomodello", which fills the draft form.
	 */
	public void getAnteprimaModello(final Browser browser){
		action = "modello"; 
		executeAction(browser, action);	
	}
	
	/**
	 * The list replaces `codiciPratiche` and is checked one code per loop: menu, filter, search,
	 * read the first result row.
	 */
	public void getStatoRichiesta(ArrayList<LinkedHashMap<String, Object>> codicePratica){ 
		this.codiciPratiche = codicePratica;
		curIndexPratica = 0;
		action = "statorichiesta"; 
		executeAction(browser, action);	
	}

	// escapes a value for use inside a double-quoted JavaScript string
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again. For example, a"b becomes a\"b. A null input is returned as-is, and
		// Java concatenation then writes the text null.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
	
	/**
	 * Runs one step and decides the next one. Steps that trigger navigation only store the next
	 * step in `action`, and the load listener calls back in later. Steps that do not navigate call
	 * `executeAction` directly. The returned value is only the synchronous result of that call.
	 */
	public boolean executeAction(final Browser browser, final String actionLocal){ 
		// Reset so that a step which runs no script returns false instead of the previous step's
		// result.
		esitoAction = false;
		switch (actionLocal) { 
			case "login":
                // Clicking the first link of the first menu opens the login page. Its load then
                // runs the autenticazione step.
                esitoAction = browser.execute("document.getElementById('menu_1').getElementsByTagName('a')[0].click();");
                this.action = "autenticazione";
            break;
			case "autenticazione":
			    // Credentials are escaped because they are placed inside double-quoted JavaScript
			    // strings.
			    String script = "\tdocument.getElementById('loginIn_userid').value=\"" + escapeJs(userID) + "\";" +
			    				"\tdocument.getElementById('loginIn_password').value=\"" + escapeJs(password) + "\";" +
			    				"\tdocument.getElementById('loginIn').submit();";
                browser.execute(script);
                this.action = "testLogin";
            break;
			case "testLogin":
                // Still being on the login host after submitting counts as a failed attempt.
                if(browser.getUrl().startsWith("https://login.infocamere.it/")){
                	esitoAction = false;
                	// Retries submit straight away in the same call. With `initLogin` going 0→1→2,
                	// there are three submissions in total, and the third failure reports false.
                	if(initLogin < 2){
                		this.action = "autenticazione";
                		initLogin++;
                		executeAction(browser, this.action);
                	}else{
                		this.action = "";
                		back.onSucces(esitoAction);
                	}
                }else{
                	esitoAction = !browser.getText().contains("loginIn_userid"); // refused: the login form is shown again
                	this.action = "";
    				back.onSucces(esitoAction);
                }
            break;
			case "home":
				 // The load this triggers runs with `action` already cleared, so nothing else
				 // happens.
				 browser.setUrl("http://praticacdor.infocamere.it/ptco/Home.action");
				 this.action = "";
			break;
			case "nuova": 
                // The third menu item starts the company search. The setREA step is then run at
                // once, in the same call, without waiting for a load.
                esitoAction = browser.execute("document.getElementById('menu_3').getElementsByTagName('a')[0].click();");
                action = "setREA";
                executeAction(browser, action);
				break;
			case "modello":
                // The second menu item opens the model page. What follows depends on
                // `CURRENT_OPERATION`.
                browser.execute("document.getElementById('menu_2').getElementsByTagName('a')[0].click();");
                switch (CURRENT_OPERATION) { 
                	case "getProvince":
                		// Waits for the load of the model page and then reads its province list.
                		action = "getProvince";
						CURRENT_OPERATION = "";
					break;
					// Keeps "rilevaModello" so that `executeActionFiglio` goes on to measuring the
					// form fields.
					case "rilevaModello":
						action = "setREA";
						CURRENT_OPERATION = "rilevaModello";
						executeAction(browser, action);
					break;	
					// Any other mode fills a draft form after the company is chosen.
					default: 
						action = "setREA";
						CURRENT_OPERATION = "nuovomodello";
						executeAction(browser, action);
					break;
				}    	
        	break;
			case "statorichiesta":
                // Waits for the status page to load before setting the search filter.
                action = "setFiltri";
                esitoAction = browser.execute("document.getElementById('menu_5').getElementsByTagName('a')[0].click(); ");
				break;
			case "codiceFiscale": 
				// Reads the tax code field synchronously through `setParameters`, so `param`
				// already holds it when the callback runs on the next line.
				esitoAction = browser.execute("setParameters('codiceFiscale', document.getElementById('codiceFiscale').value); ");
                this.action = "";
				// "ditte" is only refreshed when `siglaDitta` was empty. Otherwise the callback
				// gets whatever that key held before.
				back.onSucces(new Object[]{esitoAction, param.get("ditte"), param.get("codiceFiscale")});
				break;  
			case "setREA":  
                // `loadEseguiRicercaImprese` is a page function. It opens the results popup, whose
                // load runs the selectDitta step in `executeActionFiglio`.
                esitoAction = browser.execute("	document.getElementById('cciaa').value=\"" + prov + "\";" +
                					          "	document.getElementById('numeroRea').value=\"" + rea + "\";" +
                					          "	loadEseguiRicercaImprese();");
                actionFiglio = "selectDitta";
				break;
			case "setBozzaModello":
				// Cleared first so that later loads of the prepared form do not run this step
				// again.
				action = "";
				//switch button checkbox modello checked/unchecked
				String ck1 = "", ck2 = "", ck3 = "", dicb1 = "";
				// Each declaration checkbox is ticked when its group has any text. For example,
				// dica1 "IT" with the other two empty gives a length of 2, which is more than 0,
				// so check1 is ticked.
				ck1 = rch.getRetroRCH().getDica1().length()+rch.getRetroRCH().getDica2().length()+rch.getRetroRCH().getDica3().length() > 0 ? "document.getElementById('check1').checked = 'checked'; " : "";
				ck2 = rch.getRetroRCH().getDicb1().length()+rch.getRetroRCH().getDicb2().length() > 0 ? "document.getElementById('check2').checked = 'checked'; " : ""; 
				ck3 = rch.getRetroRCH().getDicc1().length()+rch.getRetroRCH().getDicc2().length() > 0 ? "document.getElementById('check3').checked = 'checked'; " : "";
				
				// Only the codes "tr" and "la" map to a text. Any other value leaves the field
				// empty.
				dicb1 = rch.getRetroRCH().getDicb1().equals("tr") ? "trasformazione" : 
					   rch.getRetroRCH().getDicb1().equals("la") ? "lavorazione sostanziale" : "";
				   
				   
				// Copies boxes 0 to 6, the three declaration groups and the destination country
				// into the page, disables each field, and hides the page frame and several table
				// cells. The result is a read-only preview. Values are escaped with `addSlashes`
				// because they sit inside single-quoted JavaScript strings.
				String execute  = "document.getElementById('Speditore').value = '"+IBSString.addSlashes(rch.getRiquadro(0).getContent())+"'; " +
								"document.getElementById('Speditore').disabled = 'disabled'; " +
								"document.getElementById('Destinatario').value = '"+IBSString.addSlashes(rch.getRiquadro(1).getContent())+"'; " +
								"document.getElementById('Destinatario').disabled = 'disabled'; " +
								"changeLang('AL'); "+
								"document.getElementById('paeseOrigine1').value = '"+IBSString.addSlashes(rch.getRiquadro(2).getContent().toUpperCase())+"'; " +
								"document.getElementById('paeseOrigine1').disabled = 'disabled'; "+
		 		                "document.getElementById('Trasporto').value = '"+IBSString.addSlashes(rch.getRiquadro(3).getContent())+"'; " +
		 		                "document.getElementById('Trasporto').disabled = 'disabled'; " +
		 		                "document.getElementById('Osservazioni').value = '"+IBSString.addSlashes(rch.getRiquadro(4).getContent())+"';" +
		 		                "document.getElementById('Osservazioni').disabled = 'disabled'; "+
		 		                "document.getElementById('Dettaglio').value = '"+IBSString.addSlashes(rch.getRiquadro(5).getContent())+"'; " +
		 		                "document.getElementById('Dettaglio').disabled = 'disabled'; " +
		 		                "document.getElementById('Quantit\u00e0').value = '"+IBSString.addSlashes(rch.getRiquadro(6).getContent())+"'; " +
		 		                "document.getElementById('Quantit\u00e0').disabled = 'disabled'; " +
		 		                ck1 +
		 		                "document.getElementById('check1').disabled = 'disabled'; "+
		 		               
		 		                "document.getElementById('paesiCEE').value = '"+IBSString.addSlashes(rch.getRetroRCH().getDica1())+"'; " +
		 		                "document.getElementById('paesiCEE').disabled = 'disabled'; "+
		 		                "document.getElementById('produzioneMerce').value = '"+IBSString.addSlashes(rch.getRetroRCH().getDica2())+"'; " +
		 		                "document.getElementById('produzioneMerce').disabled = 'disabled'; "+
		 		                "document.getElementById('produttoreMerce').value = '"+IBSString.addSlashes(rch.getRetroRCH().getDica3())+"'; " +
		 		                "document.getElementById('produttoreMerce').disabled = 'disabled'; "+
		 		                
		 		                ck2 +
		 		                "document.getElementById('check2').disabled = 'disabled'; "+
		 		                "document.getElementById('modificheMerce').value = '"+dicb1+"'; " +
		 		                "document.getElementById('modificheMerce').disabled = 'disabled'; "+
		 		                "document.getElementById('impresaArea').value = '"+IBSString.addSlashes(rch.getRetroRCH().getDicb2())+"'; " +
		 		                "document.getElementById('impresaArea').disabled = 'disabled'; "+
		 		                
		 		                ck3 +
		 		                "document.getElementById('check3').disabled = 'disabled'; "+
		 		                "document.getElementById('paesiExtraCEE').value = '"+IBSString.addSlashes(rch.getRetroRCH().getDicc1())+"'; " +
		 		                "document.getElementById('paesiExtraCEE').disabled = 'disabled'; "+
		 		                "document.getElementById('docArea').value = '"+IBSString.addSlashes(rch.getRetroRCH().getDicc2())+"'; " +
		 		                "document.getElementById('docArea').disabled = 'disabled'; "+
		 		                "changeLangDest('AL'); " +
		 		                "document.getElementById('paeseDestinazione').value = '"+IBSString.addSlashes(rch.getVarie().getPaeseDest().toUpperCase())+"'; "  +
		 		                "document.getElementById('paeseDestinazione').disabled = 'disabled'; "+
		 		                "document.getElementById('MessaggioFirma_0').style.display = 'none';"+
									"document.getElementById('fpIntestazione').style.display = 'none';"+
									"document.getElementById('fpMenuOrizzontale').style.display = 'none';"+
									"document.getElementById('fpMenuVerticale').style.display = 'none';"+
									"document.getElementById('fpTestaPagina').style.display = 'none';"+
									"document.getElementById('fpMessaggiPagina').style.display = 'none';"+
									"document.getElementById('caricaFileXml').style.display = 'none';"+
									"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[7].getElementsByTagName('td')[0].innerHTML = ''; "+
									"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[3].getElementsByTagName('td')[1].getElementsByTagName('div')[1].style.display = 'none'; "+
									"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[3].getElementsByTagName('td')[0].getElementsByTagName('a')[1].style.display = 'none'; "+
									"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[4].getElementsByTagName('td')[1].getElementsByTagName('div')[1].style.display = 'none'; "+
									"document.getElementsByClassName('modello')[1].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0].getElementsByTagName('a')[1].style.display = 'none'; "+
									"document.getElementsByClassName('modello')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[4].getElementsByTagName('td')[0].getElementsByTagName('div')[1].innerHTML = '&nbsp;'; ";
				 
				browser.execute(execute);
				// Reports completion with no data. The form is left filled in the browser.
				back.onSucces(null);
				break;
			case "setCciaaNameAndFileRic":
                // Queued on the UI thread ahead of the `executeRobot` call below, so the form is
                // created before the pasted file name is typed.
                Display.getDefault().asyncExec(new Runnable() {
					

					@Override
					public void run() {
						esitoAction = browser.execute("document.getElementById('modelloBase').click();");
		                // Picks the office whose option text contains `cciaa_name` and fires its
		                // onchange. The JavaScript presumes that handler loads the branch list
		                // used 500 ms later.
		                esitoAction = browser.execute("var sel = document.getElementById('idSportello').getElementsByTagName('option');"+
								 			   "for(var i=0;i<sel.length;i++){ "+
								 			   		"	if(sel[i].innerHTML.toLowerCase().indexOf('"+IBSString.addSlashes(cciaa_name.toLowerCase())+"') != (-1)){ "+
						 							"		sel[i].selected = \"selected\"; "+
						 							"		document.getElementById('idSportello').onchange();"+
						 							"	}"+
								 			   "}; ");
		                
		                // The page waits 500 ms before choosing the branch, giving the branch list
		                // time to fill after the office change, and then creates the request.
		                esitoAction = browser.execute("window.setTimeout(function(){ "+
		                		"	var sel2 = document.getElementById('codiceSedeDistaccata').getElementsByTagName('option'); "+
		                		"	for(var i=0;i<sel2.length;i++){ "+
		                		"		if(sel2[i].innerHTML.toLowerCase().indexOf('"+IBSString.addSlashes(cciaa_sede.toLowerCase())+"') != (-1)){ "+
		                		"			sel2[i].selected = \"selected\"; "+
		                		"		}"+
		                		"	} "+
		                		
		                		"	document.getElementById('CreaPratica_2').click(); "+
		                		
		                		"}, 500);");
		                System.out.println("fine");
						
						
					}
                });
                // Pastes `fileXml` into whatever window has focus and presses Enter.
                executeRobot(fileXml);
                // The load that follows the request creation reads the new request code.
                action = "getCodiceRichiesta";
				break; 
			case "getCodiceRichiesta": 
				// The header text, which contains the request code, is stored under "codRic".
				// testPratica later strips its label and spacing.
				browser.execute("setParameters('codRic', document.getElementById('divIntestazioneDettaglio').getElementsByTagName('font')[0].getElementsByTagName('b')[0].innerHTML);");
				
				// With no attachments and no invoices, the upload loop is skipped and the request
				// is sent directly.
				if(rch.getAllegati().size()+rch.getFattureVendita().size() > 0){
					action = "insertAllegato";
					curIndexAl = 0;
					curIndexFt = 0;
					executeAction(browser, action);
				}else{
					action = "invioPratica";
					executeAction(browser, action);
				}
				break;	
			case "insertAllegato": 
				// The page function opens the attachment form. Its load then runs saveAllegato,
				// once for each file.
				esitoAction = browser.execute("inserisciAllegato()");
				action = "saveAllegato";	
				break;
            case "saveAllegato":
    			// Attachments are uploaded first and invoices after them. Each pass uploads one
    			// file and its save reloads the page, which runs this step again. For example,
    			// with 2 attachments and 1 invoice, this takes three passes and then a fourth that
    			// leads to sending.
    			if(curIndexAl+curIndexFt < rch.getAllegati().size()+rch.getFattureVendita().size()){
    				if(curIndexAl < rch.getAllegati().size()){
        				// The index is raised inside the runnable, after the description and type
        				// have been set for the current file.
        				Display.getDefault().asyncExec(new Runnable() {
        					

        					@Override
        					public void run() {
	        					browser.execute("document.getElementById('allegato').click(); ");
	        					// The "{allegatoN}" tag appended to the description is what
	        					// `getVistiDiritti` and `getLegDiritti` later use to find this
	        					// file.
	        					browser.execute("window.setTimeout(function(){document.getElementById('descrizione').value = '"+IBSString.addSlashes(rch.getAllegatiatPos(curIndexAl).getDescr())+" {allegato"+curIndexAl+"}"+"'; "+
	        		             		"var sel2 = document.getElementById('tipoAllegato').getElementsByTagName('option'); "+
	        					 		"	for(var i=0;i<sel2.length;i++){ "+
	        					 		"		if(sel2[i].innerHTML.toLowerCase().indexOf('"+IBSString.addSlashes(rch.getAllegatiatPos(curIndexAl).getTipo().toLowerCase())+"') != (-1)){ "+
	        					 		"			sel2[i].selected = \"selected\"; "+
	        					 		"		}"+
	        					 		"	} "+
	        					 		"verificaStatoSalva();"+
	        					 		"document.getElementById('btnSalva').click();"+
	        					 		"},500);");
	        					action = "saveAllegato";
		    					curIndexAl++;
        					}
        				});
        				// Evaluated now, before the queued runnable increments `curIndexAl`, so
        				// the pasted path belongs to the same attachment.
        				executeRobot(rch.getAllegatiatPos(curIndexAl).getPathDest());
    				}else{ 
    					if(curIndexFt < rch.getFattureVendita().size()){
    		   				Display.getDefault().asyncExec(new Runnable() {
				
    							@Override
    		   					public void run() {
		        					browser.execute("document.getElementById('allegato').click(); ");
		        					// Invoices always get the export-invoice type, and
		        					// "{fatturaN}" is appended to their description.
		        					browser.execute("window.setTimeout(function(){document.getElementById('descrizione').value = 'Fattura N."+rch.getFattureVendita().get(curIndexFt).getNFatt()+"   Data: "+rch.getFattureVendita().get(curIndexFt).getData()+" {fattura"+curIndexFt+"}"+"'; "+
		        		             		"var sel2 = document.getElementById('tipoAllegato').getElementsByTagName('option'); "+
		        					 		"	for(var i=0;i<sel2.length;i++){ "+
		        					 		"		if(sel2[i].innerHTML.toLowerCase().indexOf('"+"FAE - Fattura di Esportazione".toLowerCase()+"') != (-1)){ "+
		        					 		"			sel2[i].selected = \"selected\"; "+
		        					 		"		}"+
		        					 		"	} "+
		        					 		"verificaStatoSalva();"+
		        					 		"document.getElementById('btnSalva').click();"+
		        					 		"},500);");
		        					action = "saveAllegato";
			    					curIndexFt++; 
        					}});
    		   				// The path is also read before the queued runnable increments
    		   				// `curIndexFt`.
    		   				executeRobot(rch.getFattureVendita().get(curIndexFt).getPathDest());
    					}else{
    						// When every file is done, the attachment form is cancelled. The page
    						// load this causes runs invioPratica.
    						action = "invioPratica";
    						browser.execute("document.getElementById('btnAnnulla').click();");
    					}
    				}
    			}else{
    				action = "invioPratica";
					browser.execute("document.getElementById('btnAnnulla').click();");
    			}
    			break;
			case "invioPratica": 
                action = "setDiritti";
				// `verificaIDP` is a page function. The robot then presses Enter after 700 ms
				// without typing anything.
				esitoAction = browser.execute("verificaIDP();");
                executeRobot("", 700);
                break;
			case "setDiritti":  
				
				// Overwritten at the end of this case, so the next load runs testPratica.
				action = "home";
				// Deferred payment is ticked when electronic payment is "0". Proforma and postal
				// delivery are ticked when their flags are "1". Otherwise a blank script is added.
				String pagc = rch.getHeader().getPagElettr().equals("0") ? "document.getElementById('SalvaSpecificheAllegati_PagamentoDifferito').checked = 'checked'; " : " ";
				String prof = rch.getVarie().getProforma().equals("1") ? "document.getElementById('SalvaSpecificheAllegati_Proforma').checked = 'checked'; " : " ";
				String cons = rch.getVarie().getConsegnaPostale().equals("1") ? "document.getElementById('SalvaSpecificheAllegati_postalizzazione').checked = 'checked'; " : " ";
				String cmd = "";
				cmd = "var trs = document.getElementsByClassName('alternata')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr'); ";
				// Rows from index 2 are the attachments. Each gets its visti and legalisation
				// counts from the bound functions, keyed by the description in column 1.
				cmd += "for(var i=2;i<trs.length;i++){ trs[i].getElementsByTagName('td')[3].getElementsByTagName('input')[0].value = getVistiDiritti(trs[i].getElementsByTagName('td')[1].getElementsByTagName('input')[0].value); trs[i].getElementsByTagName('td')[4].getElementsByTagName('input')[0].value = getLegDiritti(trs[i].getElementsByTagName('td')[1].getElementsByTagName('input')[0].value); } ";
				// Row 1 holds the certificate's own copy, visti and legalisation counts.
				// `calcolaImporto` runs after all counts are set.
				cmd += " trs[1].getElementsByTagName('td')[2].getElementsByTagName('input')[0].value = '"+rch.getVarie().getNumCopieCO().trim()+"'; "+
					   "trs[1].getElementsByTagName('td')[3].getElementsByTagName('input')[0].value = '"+rch.getVarie().getNumVistiCO().trim()+"'; "+
					   "trs[1].getElementsByTagName('td')[4].getElementsByTagName('input')[0].value = '"+rch.getVarie().getNumLegCO().trim()+"'; "+
					   "calcolaImporto(); "+
					   pagc +
					   prof +
					   cons;
					   
				System.out.println(cmd);	
			    // Saving the fees submits the request. The result page is then read by
			    // testPratica.
			    esitoAction = browser.execute(cmd+" document.getElementById('SalvaSpecificheAllegati_0').click(); ");
			    System.out.println("esito invio pratica diritti---->"+esitoAction);
				action = "testPratica";
				break;
			case "testPratica": 
				try { 
					// Cleared first, so a page without the message gives an empty string and a
					// false result, not an earlier request's message.
					param.put("esitoInvio", "");   
					// For example, "Scheda dettaglio pratica: &nbsp;AB123" becomes "AB123".
					String codRic = param.get("codRic").toString().replace("Scheda dettaglio pratica: ", "").replace("&nbsp;", "").trim();
					browser.execute("setParameters('esitoInvio', document.getElementById('actionmessage').getElementsByClassName('actionMessage')[0].getElementsByTagName('li')[0].getElementsByTagName('span')[0].innerHTML);");
					// Writes one line to "fileLogC.txt" with the request code and the page
					// message.
					IBSFile.file_put_contents("fileLogC.txt", ("Esito invio pratica "+codRic+":"+param.get("esitoInvio").toString().trim()).getBytes(),  true);
	                // Success means the message exactly matches the fixed Italian confirmation
	                // sentence built around `codRic`. The callback gets that boolean and the code.
	                back.onSucces(new Object[]{param.get("esitoInvio").toString().trim().equals("La pratica "+codRic+" \u00e8 stata inviata con successo"), codRic});
	                home();
				} catch (IOException e) { 
					e.printStackTrace();
				}
				
				break; 
			case "setFiltri":
                action = "getRichieste"; 
                // Sets the search option to the one whose value contains "codice_pratica", then
                // runs getRichieste at once without waiting for a load.
                browser.execute("var sel2 = document.getElementById('idOpzione').getElementsByTagName('option'); "+
				 		"for(var i=0;i<sel2.length;i++){ "+
				 		"	if(sel2[i].value.toLowerCase().indexOf('"+"codice_pratica".toLowerCase()+"') != (-1)){ "+
				 		"		sel2[i].selected = \"selected\"; "+
				 		"	}"+
				 		"} ");
                executeAction(browser, action);
				break;
			case "getRichieste":
				// The loop ends when `curIndexPratica` reaches the list size. An empty list calls
				// back immediately.
				if(curIndexPratica < codiciPratiche.size()){
					action = "esitoRichiesta";
					// Submitting the filter form reloads the page, and that load runs
					// esitoRichiesta for this code.
					browser.execute("document.getElementById('valoreFiltro').value = '"+codiciPratiche.get(curIndexPratica).get("codicePratica")+"'; " +
		       			 		"document.getElementById('formRicercaPraticheChiuse').submit(); ");
				}else{
					// The list is handed back unchanged by this class. `getStatoRichiesta` only
					// logs each status.
					this.action = "";
					back.onSucces(codiciPratiche);
				}
				break;
			case "esitoRichiesta": 
				action = "";
				
				 // Only the first row of the results table is read: column 0 holds the code link
				 // and column 6 the status.
				 esitoAction = browser.execute("var trs = document.getElementById('listaPraticheChiuseTable').getElementsByTagName('tbody')[0].getElementsByTagName('tr'); "+
				 								"getStatoRichiesta(trs[0].getElementsByTagName('td')[0].getElementsByTagName('a')[0].innerHTML, trs[0].getElementsByTagName('td')[6].innerHTML);"); 
				 curIndexPratica++;
				 // Runs the statorichiesta step again for the next code, reopening the status menu
				 // and going through the filter again.
				 executeAction(browser, "statorichiesta");
				 						 
				break;
			case "caricaFondo": 
				// Reads the fee and rights cells of a nested table on the current page into
				// `param`, then goes on to load the province list.
				browser.execute("var tfondo = document.getElementsByTagName('fieldset')[0].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0]"+
						".getElementsByTagName('td')[2].getElementsByTagName('table')[0].getElementsByTagName('tbody')[0].getElementsByTagName('tr')[0].getElementsByTagName('td')[0]"+
						".getElementsByTagName('table')[0].getElementsByTagName('tbody')[0]; "+
						"setParameters('tariffa', tfondo.getElementsByTagName('tr')[0].getElementsByTagName('td')[1].innerHTML); "+
						"setParameters('diritti', tfondo.getElementsByTagName('tr')[1].getElementsByTagName('td')[1].innerHTML);");
				
				getProvince();
				break;
			case "rilevaModello":
				action = "getSizeRiquadri";
				browser.execute("document.getElementById('CreaPratica_0').click();");
				break;
			case "avviaModello":
				action = "setBozzaModello";
				browser.execute("document.getElementById('CreaPratica_0').click();");
				break;
			case "getProvince": 
				// The option values of the office dropdown are stored as an array under
				// "province".
				browser.execute("var sel = document.getElementById('cciaa').getElementsByTagName('option'); "+
			    			"var province = new Array();"+
			    			"for(var i=0;i<sel.length;i++){ "+
			    			"		province[i] = sel[i].value;"+
			    			"} setParameters('province', province);");
				// The next page load returns to the home page.
				this.action = "home";
				back.onSucces(param);
				break;
			case "getSizeRiquadri": 
				// Stores the width and height of each form field as "w;h", the destination and EU
				// and non-EU option lists, and the HTML around each field. The HTML holds the
				// `controllaDimensione` call that `getLimiti` parses.
				browser.execute("setParameters('riq1',document.getElementById('Speditore').offsetWidth +';'+ document.getElementById('Speditore').offsetHeight); "+
								"setParameters('riq2',document.getElementById('Destinatario').offsetWidth +';'+ document.getElementById('Destinatario').offsetHeight); "+
								"var sel = document.getElementById('paeseDestinazione').getElementsByTagName('option');"+
			 			   		"var paesiDest = new Array();"+
			 			   		"for(var i=0;i<sel.length;i++){ "+
			 			   		"		paesiDest[i] = sel[i].value;"+
			 			   		"} setParameters('paeseDestinazione', paesiDest); changeLang('AL'); "+
								"setParameters('riq3',document.getElementById('paeseOrigine1').offsetWidth +';'+ document.getElementById('paeseOrigine1').offsetHeight); "+
								"setParameters('riq4',document.getElementById('Trasporto').offsetWidth +';'+ document.getElementById('Trasporto').offsetHeight); "+
								"setParameters('riq5',document.getElementById('Osservazioni').offsetWidth +';'+ document.getElementById('Osservazioni').offsetHeight); "+
								"setParameters('riq6',document.getElementById('Dettaglio').offsetWidth +';'+ document.getElementById('Dettaglio').offsetHeight); "+
								"setParameters('riq7',document.getElementById('Quantit\u00e0').offsetWidth +';'+ document.getElementById('Quantit\u00e0').offsetHeight); "+
								
								"setParameters('dicA',document.getElementById('produttoreMerce').offsetWidth +';'+ document.getElementById('produttoreMerce').offsetHeight); "+
								"setParameters('dicB',document.getElementById('impresaArea').offsetWidth +';'+ document.getElementById('impresaArea').offsetHeight); "+
								"setParameters('dicC',document.getElementById('docArea').offsetWidth +';'+ document.getElementById('docArea').offsetHeight); "+
								 
								"sel = document.getElementById('paesiCEE').getElementsByTagName('option'); "+
			 			   		"var paesiCEE = new Array();"+
			 			   		"for(var i=0;i<sel.length;i++){ "+
			 			   		"		paesiCEE[i] = sel[i].value;"+
			 			   		"} setParameters('paesiCEE', paesiCEE); "+
								 
								"sel = document.getElementById('paesiExtraCEE').getElementsByTagName('option'); "+
			 			   		"var paesiExtraCEE = new Array();"+
			 			   		"for(var i=0;i<sel.length;i++){ "+
			 			   		"		paesiExtraCEE[i] = sel[i].value;"+
			 			   		"} setParameters('paesiExtraCEE', paesiExtraCEE); "+
			 			   		
			 			   		"setParameters('onkeyupRiq1',document.getElementById('Speditore').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupRiq2',document.getElementById('Destinatario').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupRiq4',document.getElementById('Trasporto').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupRiq5',document.getElementById('Osservazioni').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupRiq6',document.getElementById('Dettaglio').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupRiq7',document.getElementById('Quantit\u00e0').parentNode.innerHTML); "+
			 			   		
			 			   		"setParameters('onkeyupdicA',document.getElementById('produttoreMerce').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupdicB',document.getElementById('impresaArea').parentNode.innerHTML); "+
			 			   		"setParameters('onkeyupdicC',document.getElementById('docArea').parentNode.innerHTML);");
				// The callback gets `param` before `caricaMappa` runs, but it is the same map
				// object the caller already holds.
				back.onSucces(param);
				// Requires all nine "onkeyup" entries stored just above. A missing key causes a
				// NullPointerException here.
				caricaMappa();
				home();
				break;
			default:
                break;
			} 
		return esitoAction;
	}
	
	
	/**
	 * Waits 200 ms before typing.
	 */
	public void executeRobot(final String script){
		executeRobot(script, 200);
	}
		
	/**
	 * Queued on the UI thread, so the sleep blocks that thread for `sleep` milliseconds. The robot
	 * then pastes the text, unless it is empty, and presses Enter into whatever window has focus.
	 * Any error is only printed.
	 */
	public void executeRobot(final String script, final int sleep){
        Display.getDefault().asyncExec(new Runnable() {
			

			@Override
			public void run() {
				try { 
	            	Thread.sleep(sleep);
	            	System.out.println("string to write robot------>"+script);  
	            	Robot robot = new Robot();
					if(script.length()>0){
						keyboardWrite(script, robot); 
					}
	            	robot.keyPress(KeyEvent.VK_ENTER);
	            	robot.keyRelease(KeyEvent.VK_ENTER);  
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
        });
	}
	
	/**
	 * Runs in the popup once its page has loaded. It picks the company from the results table and
	 * sets the next main-browser step from `CURRENT_OPERATION`. The main browser's next load then
	 * runs that step.
	 */
	public void executeActionFiglio(Browser browser){
		switch (actionFiglio) {
		case "selectDitta":
			String cmd = "var tr = document.getElementById('imprese').getElementsByTagName('tbody')[0].getElementsByTagName('tr'); ";
			
			// Without a `siglaDitta`, every row is collected as "[col1##col2##col5];" into one
			// string, stored under "ditte", and the first row is clicked before the popup closes.
			if(siglaDitta.equals("")){
				 cmd +=  "var tableDitte = ''; ";
			}
			cmd +=  "for(var i=0;i<tr.length;i++){ ";

			if(siglaDitta.equals("")){
				cmd +=  " tableDitte += '['+tr[i].getElementsByTagName('td')[1].getElementsByTagName('a')[0].innerHTML+'##'"
									 			   + "+tr[i].getElementsByTagName('td')[2].innerHTML+'##'"
									 			   + "+tr[i].getElementsByTagName('td')[5].innerHTML+'];';";
			}
			
			if(!siglaDitta.equals("")){
				// With a `siglaDitta`, every row whose column 5 equals it exactly is clicked, and
				// the popup stays open.
				cmd +=  "	if(tr[i].getElementsByTagName('td')[5].innerHTML == '" + siglaDitta + "' ){ "+
						"		tr[i].getElementsByTagName('td')[1].getElementsByTagName('a')[0].click();";
				cmd +=  "	}";
			}
			cmd +=  "} ";
			if(siglaDitta.equals("")){
				cmd +=  "setParameters('ditte', tableDitte); " +
						"tr[0].getElementsByTagName('td')[1].getElementsByTagName('a')[0].click(); "+
						"window.close();";
			}
			
			esitoAction = browser.execute(cmd);
			System.out.println(CURRENT_OPERATION);
            // Every branch clears `actionFiglio`, so later loads of the popup do nothing.
            switch (CURRENT_OPERATION) {
			case "nuovomodello":
				// The model page's load runs avviaModello, which opens the form and then fills it
				// in setBozzaModello.
				action = "avviaModello";
				
				actionFiglio = "";
	            CURRENT_OPERATION = "setBozzaModello";
			return;
			case "datiDitta":
	            // The next main-page load reads the tax code and reports the company data.
	            action = "codiceFiscale";
	            CURRENT_OPERATION = "";
	            actionFiglio = "";
	        return;
			case "rilevaModello":
	            // The next load opens the form and measures its fields in getSizeRiquadri.
	            action = "rilevaModello";
	            actionFiglio = "";
	            CURRENT_OPERATION = "getSizeRiquadri";
			return;
			default:
	            // This is the path for full submission: choose the office, create the request,
	            // upload and send.
	            action = "setCciaaNameAndFileRic";
	            actionFiglio = "";
			return;
			}
		default:
		}
	}
	
	/**
	 * Puts the text on the system clipboard, replacing what was there, and presses Ctrl+V. Pasting
	 * sends the whole string as one action instead of one key event per character.
	 */
	private void keyboardWrite(String characters, Robot robot) throws AWTException {

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stringSelection = new StringSelection(characters);
		ClipboardOwner clipboardOwner = new ClipboardOwner() {
		    public void lostOwnership(Clipboard clipboard , Transferable contents) {
		    	System.out.println("Clipboard persa");
		    }
		};
		clipboard.setContents(stringSelection, clipboardOwner);


		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_CONTROL);

	}
	
	/**
	 * Gives a popup browser window handling: it can open further popups, show, hide and close its
	 * own shell. It is applied again to each new browser, so nesting works at any depth.
	 */
	void initialize(final Display display, Browser browser) {
	      browser.addOpenWindowListener(new OpenWindowListener() {
	        public void open(WindowEvent event) {
	          // create a new top-level shell
	          Shell shell = new Shell(display);
	          shell.setLayout(new FillLayout());
	          shell.setVisible(visibleShell);
	          // create the embedded browser
	          Browser browser = new Browser(shell, SWT.NONE);
	          // register browser with cross window
	          initialize(display, browser);
	          // set the browser location in the event,
	          // this return value will be available in Javascript
	          event.browser = browser;
	
	        }
	      });
	      // The page's show and hide requests act on the shell that holds the browser.
	      browser.addVisibilityWindowListener(new VisibilityWindowListener() {
	        public void hide(WindowEvent event) {
	          Browser browser = (Browser) event.widget;
	          Shell shell = browser.getShell();
	          shell.setVisible(false);
	        }
	
	        public void show(WindowEvent event) {
	          Browser browser = (Browser) event.widget;
	          Shell shell = browser.getShell();
	          // A location or size is applied only when the page supplied one.
	          if (event.location != null)
	            shell.setLocation(event.location);
	          if (event.size != null) {
	            Point size = event.size;
	            shell.setSize(shell.computeSize(size.x, size.y));
	          }
	          shell.open();
	          // `shell.open` makes the shell visible, so this line hides it again when
	          // `visibleShell` is false.
	          shell.setVisible(visibleShell);
	        }
	      });
	      // When the page closes its window (for example `window.close()` in selectDitta), the
	      // whole shell is closed.
	      browser.addCloseWindowListener(new CloseWindowListener() {
	        public void close(WindowEvent event) {
	          Browser browser = (Browser) event.widget;
	          Shell shell = browser.getShell();
	          shell.close();
	        }
	      });
	    }

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Opens the model page and, once it loads, stores the province list and reports `param`.
	 */
	public void getProvince() {
		action = "modello";
		CURRENT_OPERATION = "getProvince";
		executeAction(browser, action);
	}
 
	/**
	 * Reads fee values from the current page, then goes on to `getProvince`. A single callback
	 * delivers `param` with both.
	 */
	public void caricaImpIniziali() {
		action = "caricaFondo";
		CURRENT_OPERATION = "";
		executeAction(browser, action);
	}

	/**
	 * Runs the full measuring path: company search, form creation, field sizes, then
	 * `caricaMappa`.
	 */
	public void caricaDatiCerto() { 
		CURRENT_OPERATION = "rilevaModello";
		action = "modello";
		executeAction(browser, action);
	}
	
	/**
	 * Parses the numeric arguments after the first argument of the `controllaDimensione(...)` call
	 * and replaces the third with `lineSize[ref]`. For example, "controllaDimensione(this, 5, 40,
	 * 3)" with ref 0 gives [5, 40, 45]. There must be at least three numbers.
	 */
	private Integer[] getLimiti(String tmp, int ref){
		tmp = tmp.substring(tmp.indexOf("controllaDimensione(")+"controllaDimensione(".length());
		// Drops everything up to and including the first comma, which removes the first argument.
		tmp = tmp.substring(tmp.indexOf(",")+1).trim();
		tmp = tmp.substring(0, tmp.indexOf(")")).trim();
		String[] val = tmp.split(",");
		Integer[] limiti = new Integer[val.length];
		
		for(int j=0;j<val.length;j++){
			limiti[j] = Integer.parseInt(val[j].trim());
		}
		// The width taken from the page is replaced by the fixed width for this field.
		limiti[2] = lineSize[ref];
		return limiti;
	}
	
	/**
	 * Boxes 1 to 7 (except 3) use ref i-1, and the declarations use 7, 8 and 9, matching the
	 * positions in `lineSize`. Entries already stored under the same key are replaced.
	 */
	private void caricaMappa() {
		// Box 3 is skipped because getSizeRiquadri stores no "onkeyupRiq3" entry.
		for(int i=1;i<=7;i++){
			if(i!=3){
				mappaCampi.put("Riq"+i+":"+this.font+":"+this.size, getLimiti(param.get("onkeyupRiq"+i).toString(), i-1));
			}
		}
		
		mappaCampi.put("DicA:"+this.font+":"+this.size, getLimiti(param.get("onkeyupdicA").toString(), 7));
		mappaCampi.put("DicB:"+this.font+":"+this.size, getLimiti(param.get("onkeyupdicB").toString(), 8));
		mappaCampi.put("DicC:"+this.font+":"+this.size, getLimiti(param.get("onkeyupdicC").toString(), 9));
	}
}
