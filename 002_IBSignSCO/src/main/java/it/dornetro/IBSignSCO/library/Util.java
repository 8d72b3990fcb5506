/*
 * Helper methods for a smart-card signing desktop app, sharing state through the static fields of
 * `variables`. They find card readers that hold a card and record the chosen device, with any
 * saved PIN for it. They read and write the local user list and the per-admin smart-card file, and
 * call a remote JSON API through Unirest for license, account, balance, pending-signature and
 * notice data. Most API calls carry a SHA-1 hex "mac" made from identifying values, the current
 * millisecond timestamp and the API secret. testProxy builds the HTTP client with proxy and SSL
 * settings and installs it into Unirest, so requests sent before it runs use Unirest's default
 * client.
 */
package it.dornetro.IBSignSCO.library;

import com.jcabi.xml.XML;
import com.jcabi.xml.XMLDocument;
import com.jcabi.xml.XSLDocument;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import it.dornetro.IBSignSCO.firma.classes.PINSmartCard;
import it.dornetro.IBSignSCO.ui.AppIBSignSCO;
import it.dornetro.IBSignSCO.ui.dial_Certo;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSLog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.WinHttpClients;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	
	/**
	 * AES with PKCS5 padding, shared by encode and decode so that text produced by one can only be
	 * read back by the other with the same key.
	 */
	private static String transform = "AES/ECB/PKCS5Padding";
    /**
     * Derived once, when the class loads, from the UTF-8 bytes of variables.ckey. AES only accepts
     * 16, 24 or 32 byte keys, so a value of any other length makes every encode and decode call
     * fail and return null.
     */
    private static byte[] key = getUTF8Bytes(variables.ckey);
    
    /**
     * testProxy replaces this with a fresh builder, so proxy settings from an earlier run do not
     * carry over.
     */
    private static HttpClientBuilder httpClientBuilder = HttpClients.custom();

	/**
	 * Stays null until testProxy assigns it, and getCustomClient returns it as it is.
	 */
	private static CloseableHttpClient customclient = null;
	
	public static void visualizzaTutto() {	
	}
	
    /**
     * Replaces the shared list as a whole, and setDispSelected indexes into this list, so combo
     * positions must come from the same scan.
     */
    public static void rilevaDispositivi() {
    	variables.dispositivirilevati = elencoDispositivi();
    }
    
    /**
     * Sends only the generation name and the note as form fields. Any exception, whether from the
     * network or from a reply that is not JSON, is shown with code x20A, and then the method
     * returns.
     */
    public static void respingirichiestaIBSign(String note, String procInoltro, String nomegen, String filenameRCH) {
    	HttpResponse<JsonNode> resp;
		try {
			resp = Unirest.post("https://a1.vendor.example/sprint/riporta-in-compilazione")
					.field("ng", nomegen)
					.field("note", note)
					.asJson();
		} catch (Exception e) {
			IBSAppUi.alert("[x20A] Errore: " + e.getMessage());
			return;
		}
    }
    
    /**
     * Decrypts the encrypted users file to a temporary file, splits its text on the record
     * separator and builds one IBSignUtente per record. An empty file still yields one record,
     * because splitting "" returns a single empty string.
     */
    public static IBSignUtente[] caricaUtentiFromFile(String file) throws Exception {
    	// decrittografo gli utenti presenti sulla macchina
    	String pathFileConfTmp = File.createTempFile("utIBSign", ".dat").getCanonicalPath();
    	IBSFileEncryptor.decrypt(variables.pathFileUtenti, pathFileConfTmp);
    	// The separator must match the one scriviUtentiToFile writes between records, and the
    	// bytes are turned into text with the platform default charset.
    	String[] utenti = (new String(IBSFile.file_get_contents(pathFileConfTmp))).split("###@@@###");
    	new File(pathFileConfTmp).delete();
    	
    	IBSignUtente[] uts = new IBSignUtente[utenti.length];
    	for (int i = 0; i < utenti.length; i++) uts[i] = new IBSignUtente(utenti[i]);

    	return uts;
    }
    
    /**
     * Decrypts and splits the file the same way as caricaUtentiFromFile, but builds users one at a
     * time. It returns the first whose user and password both match exactly and case-sensitively,
     * or null when none does.
     */
    public static IBSignUtente getUtente(String file, String user, String password) throws Exception {
    	// decrittografo gli utenti presenti sulla macchina
    	String pathFileConfTmp = File.createTempFile("utIBSign", ".dat").getCanonicalPath();
    	IBSFileEncryptor.decrypt(variables.pathFileUtenti, pathFileConfTmp);
    	String[] utenti = (new String(IBSFile.file_get_contents(pathFileConfTmp))).split("###@@@###");
    	
    	new File(pathFileConfTmp).delete();
    	

    	for (int i = 0; i < utenti.length; i++)  {
    		IBSignUtente ut = new IBSignUtente(utenti[i]);
    		if (ut.getUser().equals(user) && ut.getPassword().equals(password)) return ut;
    	}
    	return null;
    }
    
    /**
     * Joins the records with the separator and adds none after the last, so three users become
     * "A###@@@###B###@@@###C" and the readers split them back into exactly three. Each record is
     * appended to a newly created, empty temp file, which is then encrypted over the users file.
     */
    public static void scriviUtentiToFile(IBSignUtente[] uts, String file) throws Exception {
    	// salvo gli utenti crittografati nel file degli utenti
    	String pathFileConfTmp = File.createTempFile("utIBSign", ".dat").getCanonicalPath();
    	for (int i = 0; i < uts.length; i++) {
    		String dati = uts[i].saveUtente();
    		if (i < uts.length-1) dati += "###@@@###";
    		IBSFile.file_put_contents(pathFileConfTmp, dati.getBytes(), true);
    	}
    	IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathFileUtenti);
    	new File(pathFileConfTmp).delete();
    }
    
    /**
     * Reads the admin's .smc file one line at a time, skipping the first line, and splits each
     * line on commas with the card serial in field 0. It returns the fields of the first line
     * whose serial equals seriale. It returns null when the file is missing, when no line matches,
     * or after an error has been logged, alerted and mailed.
     */
    public static String[] datiSmartCard(String seriale, String nameAdmin) {
    	try {
    		if (new File(variables.pathSmartCard + nameAdmin + ".smc").exists())  {
            	String[] firmatari = (new String(IBSFile.file_get_contents(variables.pathSmartCard + nameAdmin + ".smc"))).split("\n");
            	for (int i = 1; i < firmatari.length; i++) {
            		String[] datiFirma = firmatari[i].split(",");
            		// verifico anche se il PIN e' salvato nel file smc
            		// se e'cosi'lo inserisco regolarmente
            		// altrimenti viene richiesto
            		if (datiFirma.length <=3) {
            			String[] tmp = new String[datiFirma.length+1];
            			System.arraycopy(datiFirma, 0, tmp, 0, datiFirma.length);
            			
            			PINSmartCard pinSmartCard = new PINSmartCard(datiFirma[0]);
            			tmp[datiFirma.length] = pinSmartCard.PINInsert("[PIN]");
            			
            			datiFirma = tmp;
            			tmp = null;
            		}
            		// The serial is compared only after any PIN has been filled in, so the prompt
            		// also appears for lines with three or fewer fields that come before the
            		// matching one.
            		if (datiFirma[0].equals(seriale)) return datiFirma;
            	}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		IBSLog.writeError(ex);
    		IBSAppUi.alert("Errore lettura dati smartcard " + ex.getMessage());
    		IBSLog.sendErrorMail(ex, variables.ragDitta, variables.nomeProg, variables.httpRequ, "");
    		
    		return null;
    	}
    	return null;
    }
    
    /**
     * i must be a valid index into variables.dispositivirilevati, or get throws
     * IndexOutOfBoundsException. The saved PIN is loaded only when a ".save" file named after the
     * device exists in pathConfig.
     */
    public static void setDispSelected(int i) {
    	variables.dispSelected = variables.dispositivirilevati.get(i);
    	// PIN del dispositivo salvato (Impostazioni PIN Smart Card) nel modo scelto: la firma usa quello
    	if (new File(variables.pathConfig + variables.dispSelected + ".save").exists()) try {
    		String tipo = IBSFileEncryptor.loadFilePropertiesEncripted(variables.pathFileConfGenerali).getProperty("TipoSalvataggioPIN", "");
    		// Only the values "Locale" and "LocaleLan" load a PIN. Any other value, or a missing
    		// property, leaves variables.pinFirma as it was, and load errors are only printed.
    		if (tipo.equals("Locale")) variables.pinFirma = new PINSmartCard(variables.dispSelected).getPINFromLocale();
    		if (tipo.equals("LocaleLan")) variables.pinFirma = new PINSmartCard(variables.dispSelected).getPINFromLocaleLan();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Clears the combo, rescans, and adds the device names in list order, so combo index i matches
     * list index i.
     */
    public static void rileva_ricarica_Dispositivi(Combo listdisprilevati) {
    	listdisprilevati.removeAll();
    	rilevaDispositivi();
    	for (int i = 0; i < variables.dispositivirilevati.size(); i++) {
    		listdisprilevati.add(variables.dispositivirilevati.get(i));
    	}
    	// Selecting item 0 and calling setDispSelected(0) together keep the combo and
    	// variables.dispSelected in step. When no device is found, the previous selection in
    	// variables is left untouched.
    	if (listdisprilevati.getItemCount()>0) {
    		listdisprilevati.select(0);
    		setDispSelected(0);
    	}
    }
    
    /**
     * Copies the text of columns 0 to columnCount-1. A columnCount of 0 gives an empty array.
     */
    public static String[] getTextsFromTableItem(TableItem item, int columnCount) {
    	
    	String[] dati = new String[columnCount];
    	for (int i = 0; i < dati.length; i++) dati[i] = item.getText(i);

    	return dati;
    }
    
    public static void verificaDatiCerto() {
    	Date date = new Date();
    	long time = date.getTime();
    	
    	// The mac hashes nameAdmin, then the timestamp, then the secret, as one string. With
    	// nameAdmin "adm" and time 42, the hashed text is "adm42" followed by the secret.
    	String mac = DigestUtils.sha1Hex(variables.nameAdmin+time+variables.api_chiave_segreta);
    	
    	HttpResponse<JsonNode> resp;
		try {
			resp = Unirest.post(variables.api_url+"dati-utente")
				      .field("app", variables.api_app_name)
				      .field("na", variables.nameAdmin)
				      .field("timestamp", time)
				      .field("mac", mac)
				      .asJson();
			
		    JSONObject datiUtente;
			datiUtente = resp.getBody().getObject();
			if (resp.getStatus() == 200) {
				// The message is trimmed before the comparison, so " KO " also turns off useCerto.
				if (datiUtente.getString("message").trim().equals("KO")) variables.useCerto = false;
				else {
					AppIBSignSCO.visibleCerto = true;
					// The fourteen values are appended in a fixed order. The check below relies on
					// index 0 holding "user" and index 1 holding "pass".
					variables.datiCerto.add(datiUtente.getString("user"));
				    variables.datiCerto.add(datiUtente.getString("pass"));
				    variables.datiCerto.add(datiUtente.getString("rea"));
				    variables.datiCerto.add(datiUtente.getString("provincia"));
				    variables.datiCerto.add(datiUtente.getString("cf"));
				    variables.datiCerto.add(datiUtente.getString("denominazione"));
				    variables.datiCerto.add(datiUtente.getString("sigla"));
				    variables.datiCerto.add(datiUtente.getString("cciaa"));
				    variables.datiCerto.add(datiUtente.getString("sede"));
				    variables.datiCerto.add(datiUtente.getString("tipoinvio"));
				    variables.datiCerto.add(datiUtente.getString("indirizzo"));
				    variables.datiCerto.add(datiUtente.getString("comune"));
				    variables.datiCerto.add(datiUtente.getString("cap"));
				    variables.datiCerto.add(datiUtente.getString("prov"));
				}
			} else {
				IBSAppUi.alert("[x71] Errore durante la verifica dei dati utente.");
			}
			
			// When the service is in use but the user or password is empty, a modal dialog
			// collects them. Any result other than "OK" ends the program with status 0.
			if (variables.useCerto && (StringUtils.isEmpty(variables.datiCerto.get(0)) || StringUtils.isEmpty(variables.datiCerto.get(1)))) {
		        dial_Certo certo = new dial_Certo(new Shell(), SWT.APPLICATION_MODAL);
		        String ret = (String)certo.open();
		        if (!ret.equals("OK")) System.exit(0);
			}
		} catch (UnirestException e) {
			// A connection failure turns the service off without any alert.
			variables.useCerto = false;
		}    	
    }
    
    public static void caricaFondo() throws UnirestException {
    	Date date = new Date();
    	long time = date.getTime();
    	
    	String mac = DigestUtils.sha1Hex(variables.nameAdmin+time+variables.api_chiave_segreta);
    	
    	JSONObject r;
    	HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"fondo")
			      .field("app", variables.api_app_name)
			      .field("timestamp", time)
			      .field("mac", mac)
			      .field("na", variables.nameAdmin)
			      .asJson();
			
		// A reply carrying "tariffa" sets both values from the reply. A reply with only "saldo"
		// puts the balance in tariffa and sets diritti to "0", and any other 200 reply sets both
		// to "0". A non-200 status leaves the previous values in place.
		if (resp.getStatus() == 200) {
			r = resp.getBody().getObject();
			if (r.has("tariffa")) {
				variables.tariffa = r.getString("tariffa");
				variables.diritti = r.getString("diritti");
			} else {
				if (r.has("saldo")) {
					variables.tariffa = r.getString("saldo");
					variables.diritti = "0";				
				} else {
				    variables.tariffa = "0";
				    variables.diritti = "0";
				} 
			}
		}
    }
    
    public static JSONObject attivaLicenza(String cod) {
    	Date date = new Date();
    	long time = date.getTime();
    	
    	// Unlike the calls made for the admin, this mac covers only the license code, the
    	// timestamp and the secret.
    	String mac = DigestUtils.sha1Hex(cod+time+variables.api_chiave_segreta);
    	
    	try {
    		HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"ibsignsco/attiva-licenza")
  				      .field("app", variables.api_app_name)
  				      .field("licenza", cod)
  				      .field("timestamp", time)
  				      .field("mac", mac)
  				      .asJson();
  			
  		    JSONObject u;
  			if (resp.getStatus() == 200) {
  				u = resp.getBody().getObject();
  				// The reply is returned only when message equals "ok", ignoring case. Every other
  				// outcome, including a connection failure, shows an alert and ends the JVM with
  				// status 9.
  				if (StringUtils.equalsIgnoreCase(u.getString("message"), "ok")) {
  					return u;
  				} else {
  					IBSAppUi.alert("[L81] Errore: "+u.getString("error"));
  					System.exit(9);
  				}
  			} else {
  				IBSAppUi.alert("[L01] Errore durante il controllo della licenza.");
  				System.exit(9);
  			}    		
    	} catch (UnirestException e) {
    		System.out.println(e.getMessage());
    		IBSLog.writeLog(e.getMessage());
    		IBSAppUi.alert("[L80] Errore durante la connessione ai server centrali del servizio Sprint (https://a1.vendor.example).");
    		System.exit(9);
    	}
    	// This return is needed because System.exit is not treated as ending the method.
    	return null;
    }
    
    
    public static JSONObject controllaLicenza(String cod, String nameadmin) {
    	Date date = new Date();
    	long time = date.getTime();
    	
    	// The mac order is code, then nameadmin, then timestamp, then secret, and the server must
    	// hash the same order.
    	String mac = DigestUtils.sha1Hex(cod+nameadmin+time+variables.api_chiave_segreta);
    	
    	try {
    		HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"ibsignsco/controlla-licenza")
  				      .field("app", variables.api_app_name)
  				      .field("licenza", cod)
  				      .field("nameadmin", nameadmin)
  				      .field("timestamp", time)
  				      .field("mac", mac)
  				      .asJson();
  			
  		    JSONObject u;
  			if (resp.getStatus() == 200) {
  				u = resp.getBody().getObject();
  				if (StringUtils.equalsIgnoreCase(u.getString("message"), "ok")) {
  					// Returning null here means the license passed, because every failing case
  					// exits with status 9 instead of returning.
  					return null;
  				} else {
  					IBSAppUi.alert("[L82] Errore: "+u.getString("error"));
  					System.exit(9);
  				}
  			} else {
  				IBSAppUi.alert("[L00] Errore durante il controllo della licenza.");
  				System.exit(9);
  			}    		
    	} catch (UnirestException e) {
    		System.out.println(e.getMessage());
    		IBSLog.writeLog(e.getMessage());
    		IBSAppUi.alert("[L83] Errore durante la connessione ai server centrali del servizio Sprint (https://a1.vendor.example).");
    		System.exit(9);
    	}
    	return null;
    }
    
    public static void visAl(String file) throws IOException, UnirestException {
        
        // An XML file is rendered as HTML before it is shown. A file with no TIPOPRATICA text
        // makes tipo.get(0) throw IndexOutOfBoundsException.
        if (StringUtils.endsWith(file, ".xml")) {
            XML xml = new XMLDocument(FileUtils.readFileToString(new File(file), "UTF-8"));
            List<String> tipo = xml.xpath("//TIPOPRATICA/text()");
            String urlXsl = "";
            // The value "co", in any case, selects the CO-specific stylesheet, and any other value
            // selects the general one.
            if (StringUtils.equalsIgnoreCase(tipo.get(0), "co")) urlXsl = "http://praticacdor.infocamere.it/ptco/res/xsl/mob_ptco_CO.xsl";
            else urlXsl = "http://praticacdor.infocamere.it/ptco/res/xsl/mob_ptco.xsl";
            HttpResponse<String> r = Unirest.get(urlXsl).asString();
            XML html = new XSLDocument(r.getBody()).transform(xml);
            // A random UUID name keeps each preview from overwriting an earlier one in pathTemp.
            File fileHtml = new File(variables.pathTemp + UUID.randomUUID() + ".html");
            FileUtils.writeStringToFile(fileHtml, html.toString(), "UTF-8");
            Desktop.getDesktop().browse(fileHtml.toURI());
        } else {
            // Any other file type is handed as it is to the desktop's default handler.
            Desktop.getDesktop().browse(new File(file).toURI());
        }
    }
    
    public static JSONArray caricaRichiesteInFirma() throws UnirestException, IOException {
    	Date date = new Date();
    	long time = date.getTime();
    	
    	String mac = DigestUtils.sha1Hex(variables.nameAdmin+time+variables.api_chiave_segreta);
    	
    	String intermediario = "N";
    	// The flag is sent as "S" for an agency and as "N" otherwise.
    	if (variables.isAgenzia) intermediario = "S";
    	
    	JSONArray ret = null;
    	HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"richieste/in-firma")
			      .field("app", variables.api_app_name)
			      .field("intermediario", intermediario)
			      .field("na", variables.nameAdmin)
			      .field("timestamp", time)
			      .field("mac", mac)
			      .asJson();
			
    	// The method returns null on any non-200 status, so callers must tell that apart from an
    	// empty array.
    	if (resp.getStatus() == 200) {
    		ret = resp.getBody().getArray();
    	}
    	
    	return ret;
    }
    
    public static JSONArray caricaAllegatiRichiestaInFirma(String ng) throws UnirestException, IOException {
    	Date date = new Date();
    	long time = date.getTime();
    	
    	// The request number ng goes between nameAdmin and the timestamp in the hashed string.
    	String mac = DigestUtils.sha1Hex(variables.nameAdmin+ng+time+variables.api_chiave_segreta);
    	
    	JSONArray ret = null;
    	HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"richieste/in-firma/allegati")
			      .field("app", variables.api_app_name)
			      .field("ng", ng)
			      .field("na", variables.nameAdmin)
			      .field("timestamp", time)
			      .field("mac", mac)
			      .asJson();
			
    	if (resp.getStatus() == 200) {
    		ret = resp.getBody().getArray();
    	}
    	
    	return ret;
    }
    
    public static void avvisi() throws UnirestException {
    	HttpResponse<JsonNode> resp = Unirest.get("https://webco.vendor.example/avvisi/app")
			      .header("accept", "application/json")
			      .queryString("app", variables.nomeProg)
			      .queryString("na", variables.nameAdmin)
			      .queryString("versione", variables.PROGRAM_VERSION)
			      .asJson();

    	if (resp.getStatus() == 200) {
			JSONArray elencoAvvisi = resp.getBody().getArray();
			// An empty list leaves txtAvvisi hidden or as it was before. A non-200 status also
			// changes nothing.
			if (elencoAvvisi.length() > 0) {
    			AppIBSignSCO.txtAvvisi.setVisible(true);
    			String m = "";
    			for (int i = 0; i < elencoAvvisi.length(); i++) {
    				String dataPub = elencoAvvisi.getJSONObject(i).getString("data_pub");
    				// Reorders positions 0-3, 5-6 and 8-9 of data_pub into day/month/year, then
    				// adds the time from positions 11-15. StringUtils.mid returns shorter or empty
    				// pieces for a short string instead of throwing.
    				String data = StringUtils.mid(dataPub, 8, 2)+"/"+StringUtils.mid(dataPub, 5, 2)+"/"+StringUtils.mid(dataPub, 0, 4)+" "+StringUtils.mid(dataPub, 11, 5);
    				String titolo = elencoAvvisi.getJSONObject(i).getString("titolo");
    				String testo = elencoAvvisi.getJSONObject(i).getString("testo");
    				m += String.format("%1s - %2s\n%3s\n\n", data, titolo, testo);
    			}
    			AppIBSignSCO.txtAvvisi.setText(m);
			}    		
		}
    }
    
    public static CloseableHttpClient getCustomClient() {
    	return Util.customclient;
    }
    
    public static boolean testProxy(boolean showAlert) {		
		
		// Reloads the proxy settings first, so the latest saved configuration is the one tested.
		variables.loadProxy();
		
		try {
		    httpClientBuilder = HttpClients.custom();
		    // Passing null key and trust managers to init makes the JVM defaults verify server
		    // certificates.
		    SSLContext sslContext = SSLContext.getInstance("SSL");
		    // trust manager di sistema per la verifica dei certificati
		    sslContext.init(null, null, new java.security.SecureRandom());
		    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
		    if (WinHttpClients.isWinAuthAvailable()) {
		    	customclient = WinHttpClients.createDefault();
		    	IBSLog.writeLog("[WA00] Autenticazione Windows supportata");
		    }
		    if (variables.usaproxy) {				
				if (StringUtils.isNotEmpty(variables.hostproxy)) {
					// portproxy goes through Integer.parseInt. A non-numeric port throws
					// NumberFormatException, which neither catch below handles, so it leaves
					// testProxy.
					HttpHost proxy = new HttpHost(variables.hostproxy, Integer.parseInt(variables.portproxy));
					httpClientBuilder
                    .useSystemProperties()
                    .disableAuthCaching()
                    .setProxy(proxy);				
				}
				// The credentials apply to any host and realm, and they are set even when
				// hostproxy is empty, as long as usaproxy is on.
				if (StringUtils.isNotEmpty(variables.userproxy)) {
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(
                            AuthScope.ANY,
                            new UsernamePasswordCredentials(variables.userproxy, variables.passproxy));
                    httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
				}
			}
		    // Installing the client into Unirest makes every later Unirest call in the program use
		    // these proxy and SSL settings. If building the SSL context fails, the earlier client
		    // stays in place and the test below still runs.
		    customclient = httpClientBuilder.setSSLSocketFactory(sslsf).build();
		    Unirest.setHttpClient(customclient);
		}catch (NoSuchAlgorithmException e2) {
		    e2.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		System.out.println("inizio test proxy...");
		try {
			HttpResponse<String> resp = Unirest.get("https://sprt.vendor.example/test/proxy").asString();
			if (resp.getStatus() == 200) {
				// showAlert only controls the success message. Failures always alert and are
				// logged with code TP02 or TP01.
				if (showAlert) IBSAppUi.alert("Configurazioni proxy corretta.");
				System.out.println("OK");
				System.out.println("...fine test proxy [1]");
				return true;
				
			} else {
				IBSAppUi.alert("[TP02] Errore nella connessione ai servizi centrali Speedyco. Connessione non riuscita. Verificare le impostazioni proxy.");
				IBSLog.writeLog("[TP02] " + resp.getStatusText() + IOUtils.LINE_SEPARATOR + StringUtils.trim(resp.getBody()));
			}
		} catch (UnirestException e) {
			IBSAppUi.alert("[TP01] Errore nella connessione ai servizi centrali Speedyco." + 
					IOUtils.LINE_SEPARATOR + "Verificare le impostazioni proxy o le configurazioni del firewall aziendale.");
			IBSLog.writeLog("[TP01] " + e.getMessage());
		}
		System.out.println("KO");
		System.out.println("...fine test proxy [2]");
		return false;
	}
    
    public static void eliminaFileProxy() {
    	try {
			// forceDelete throws when the file is missing, and that case is caught and only
			// printed.
			FileUtils.forceDelete(new File(variables.pathFileConfProxy));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Encrypts the UTF-8 bytes of input and returns them as a Base64 string. It returns null on
     * any failure, including a null input.
     */
    public static String encode(String input) {
        try {
            Cipher cipher = Cipher.getInstance(transform);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            String encryptedString = Base64
                    .encodeBase64String(cipher.doFinal(getUTF8Bytes(input)));
            return encryptedString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decode(String input) {
        try {
            Cipher cipher = Cipher.getInstance(transform);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // The decrypted bytes are turned into text with the platform default charset. It
            // returns null for bad Base64, wrong padding or a mismatched key.
            String decryptedString = new String(
                    cipher.doFinal(Base64.decodeBase64(input)));
            return decryptedString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * A null input throws NullPointerException. For the key field this happens at class load, and
     * the class then fails to initialise.
     */
    private static byte[] getUTF8Bytes(String input) {
        return input.getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * Each name carries the reader's index among all readers, not among the results. Readers A
     * (empty) and B (with a card) give ["B #1"].
     */
    public static java.util.List<String> elencoDispositivi()
    {
        TerminalFactory factory = TerminalFactory.getDefault();
        java.util.List<String> dispositivi = new ArrayList<String>();
        try {
            List<CardTerminal> terminals = factory.terminals().list();
            
            int tot = terminals.size();
            
            for (int i = 0; i < tot; i++) {
                CardTerminal terminal = terminals.get(i);
                if (terminal.isCardPresent()) {
                   dispositivi.add(terminal.getName()+" #"+i);
                } 
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
        return dispositivi;
    }
}
