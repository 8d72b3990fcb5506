/*
 * Logs in to Certo and then copies the state of pending requests from Certo back into the wc04r
 * table. loginCerto takes credentials from the ditta_certo row for nameAdmin, or from a login
 * dialog, and opens a dial_Certo window whose page-load listener starts the Certo login. On a
 * successful login, the callback waits for the browser's "complete" flag and calls
 * rilevaStatoRichieste. That method collects the pending requests and passes them to
 * statoRichieste_menu45, whose reply drives queryStatoRic. The certo and isAutenticato fields are
 * shared across these steps and the callbacks.
 */
package it.dornetro.ibs.classes.certo;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.classes.lib.IBSString;
import it.dornetro.ibs.classes.task.CallBack;
import it.dornetro.ibs.library.StringEncrypter;
import it.dornetro.mysql.RecordSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class stato_richiesteCertoLib {

	/**
	 * Replaced by a new dial_Certo in loginCerto, so rilevaStatoRichieste can only be called once
	 * this holds a window, either from the constructor or from a prior loginCerto.
	 */
	private dial_Certo certo;
	private boolean isAutenticato;
	public StringEncrypter encript;
	private IBSConnect connSOA=null;
	private IBSConnect connWCO=null;
	private String nameAdmin="";
	
	public stato_richiesteCertoLib(String nameAdmin, IBSConnect connWCO, IBSConnect connSOA, dial_Certo certo){
		
		// If creating the encrypter throws, the assignments below are skipped and the connections
		// and nameAdmin keep their defaults.
		try{
			encript = new StringEncrypter("DES");
			this.connSOA=connSOA;
			this.connWCO=connWCO;
			this.nameAdmin=nameAdmin;
			if (certo!=null) this.certo=certo;
		}catch(StringEncrypter.EncryptionException e){
			e.printStackTrace();
			IBSLog.writeError(e);
		}
	}
	
	/**
	 * Returns isAutenticato as it stands when certo.open returns, so the result reflects the login
	 * callback only if that callback has already run.
	 */
	public boolean loginCerto(String ragDitta, boolean visibleShell){
		try {
			connSOA.query("SELECT dc1_Username AS username, dc1_PasswordCrypt AS pass, dc1_Ricorda as ricorda FROM ditta_certo WHERE dc1_NameAdmin = '"+IBSString.addSlashes(nameAdmin)+"'");
			RecordSet res=connSOA.getRecordSet();
			String userID = "",password="";
			
			// se è stato scelto di ricordare i dati, allora tutti i dati li estraggo direttamente dal record set
			if (res.size()>0 && res.getValue(0, "ricorda").trim().equals("S")){
				userID=res.getValue(0, "username");
				password=encript.decrypt(res.getValue(0, "pass"));
			// altrimenti presento la ditta con un eventuale username immesso (senza password)
			}else{
				if (res.size()>0) userID=res.getValue(0, "username");
				dial_LoginCerto dial=new dial_LoginCerto(new Shell(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				dial.setDefaultUserName(userID);
				// The reply is either "ERRORE" or "user;password;remember"; for "u;a;b;N" the user
				// is "u", the password is "a;b" (everything between the first and last ';') and
				// the remember flag is "N".
				String ret=(String) dial.open();
				if (ret.equals("ERRORE")){
					IBSAppUi.alert("Impossibile proseguire senza i dati di autenticazione.");
					System.exit(0);
				}else{
					userID = ret.substring(0, ret.indexOf(";"));
					password = ret.substring(ret.indexOf(";") + 1, ret.lastIndexOf(";"));
					String ricorda= ret.substring(ret.lastIndexOf(";") + 1);
					// Creates the row first so that the UPDATE below has a row for this nameAdmin
					// to match.
					if (res.size()==0) connSOA.query("INSERT INTO ditta_certo( dc1_Rag1, dc1_NameAdmin) VALUES('" + IBSString.addSlashes(ragDitta) + "' ," + "'" + IBSString.addSlashes(nameAdmin) + "')");
					// Credentials are saved only when the flag is "S": the password is stored
					// encrypted and the plain password column is blanked; otherwise they serve
					// this session only.
					if (ricorda.equals("S")){
						connSOA.query("UPDATE ditta_certo SET dc1_Username = '"+IBSString.addSlashes(userID)+"', "+
								"dc1_PasswordCrypt = '"+IBSString.addSlashes(encript.encrypt(password))+"', "+
								"dc1_Password = '', "+
								"dc1_Ricorda = '"+IBSString.addSlashes(ricorda)+"' "+
								"WHERE dc1_NameAdmin = '"+IBSString.addSlashes(nameAdmin)+"'");
				
					}
				}
			}
			// Final copies so that the anonymous listener and callback can capture them.
			final String userCerto=userID;
			final String passwordCerto=password;
			
			final dial_Attesa dial=new dial_Attesa(new Shell(),SWT.NONE);
			dial.setText("Caricamento parametri in corso");
			// Posted with asyncExec so the waiting dialog opens on the UI thread without blocking
			// this method.
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					dial.open();
				}
			});
			certo=new dial_Certo(new Shell(), SWT.DIALOG_TRIM);
			CallBack<Object, Object> back=new CallBack<Object, Object>() {
				
				@Override
				public void onSucces(Object esito) {
					dial.close();
					// esito is expected to be a Boolean; any other type throws ClassCastException
					// here.
					isAutenticato=(boolean)esito;
					if (!isAutenticato){
						certo.shell.close();
					}else{
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								// attende il completo caricamento della pagina
								while (!(boolean)certo.browser.getData("complete")) {}
								rilevaStatoRichieste();
							}
						});
					}
				}
				
				@Override
				public void onStart(Object ingresso) {
				}
				
				@Override
				public void onError(Exception e) {
					IBSAppUi.alert(e.getMessage());
					IBSLog.writeError(e);
					System.exit(0);
				}
			};
			// Each completed page load calls certo.loginCerto with the callback above and the
			// chosen credentials.
			certo.progressMaster=new ProgressAdapter() {
				public void completed(ProgressEvent event) {
					certo.loginCerto(back,userCerto,passwordCerto);
				}
			};
			Display.getDefault().syncExec(new Runnable() {
				
				@Override
				public void run() {
					certo.open(visibleShell);
				}
			});
			
			return	isAutenticato;
	
			
		} catch (SQLException | StringEncrypter.EncryptionException e) {
			e.printStackTrace();
			IBSLog.writeError(e);
			return false;
		}

	}

	public void rilevaStatoRichieste(){
		try{
			final dial_Attesa dial=new dial_Attesa(new Shell(),SWT.NONE);
			dial.setText("Rilevamento stato richieste in corso");
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					dial.open();
				}
			});
			ArrayList<HashMap<String, String>> codiciStatoPratiche= new ArrayList<HashMap<String,String>>();
			// Pending requests are those for this admin with status 'T', no certificate number yet
			// and a non-empty Certo reference.
			connWCO.query("SELECT wc04r_NomeGenerale as ng, wc04r_RifCerto AS certo FROM wc04r WHERE wc04r_NameAdmin = '"+IBSString.addSlashes(nameAdmin)+"' AND wc04r_status = 'T' AND wc04r_NumeroCO = '' AND wc04r_RifCerto != ''");
			RecordSet res=connWCO.getRecordSet();
			System.out.println("Richieste trovate da Certo:\t"+res.size());
			for (int i=0;i<res.size();i++){
				// Each entry carries rifCerto and nomeGen; queryStatoRic later uses them as the
				// WHERE keys, so they must come back unchanged in the callback data.
				HashMap <String, String> map=new HashMap<>();
					map.put("rifCerto", res.getValue(i, "certo"));
					map.put("nomeGen", res.getValue(i, "ng"));
				codiciStatoPratiche.add(map );
			}
			CallBack<Object, Object> back=new CallBack<Object, Object>() {
				
				@Override
				public void onStart(Object ingresso) {
					System.out.println("fine");
				}
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSucces(Object dati) {
					// The database is updated first; the waiting dialog and the Certo window are
					// closed only afterwards.
					queryStatoRic((ArrayList<HashMap<String, String>>) dati);
					dial.close();
					certo.shell.close();
				}
				
				@Override
				public void onError(Exception e) {
				}
			};
			
			certo.statoRichieste_menu45(back,codiciStatoPratiche);
			
		} catch (SQLException e) {

			IBSLog.writeError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Lancia una query di aggiornamento per ogni richiesta,
	 * in base allo stato rilevato
	 * @param dati
	 */
	private void queryStatoRic(ArrayList<HashMap<String, String>> dati){
		try{
			for (int i=0;i<dati.size();i++){
				HashMap<String, String>ric= dati.get(i);
				String query="";
				// Each entry must contain "stato". It is lowercased before matching, so "Chiusa"
				// also matches, and any value other than the three cases leaves the row untouched.
				switch (ric.get("stato").toLowerCase()) {
				case "chiusa":
					// A closed request becomes status 'A' with its certificate data; dates arrive
					// as day-month-year and MySQL rewrites them as year-month-day.
					query="UPDATE wc04r SET wc04r_ScaricataInCCIAA = 'S', wc04r_status = 'A' ,"+
							"wc04r_DTscaricoInCCIAA = DATE_FORMAT(STR_TO_DATE('"+IBSString.addSlashes(ric.get("dataProt").trim())+"', '%d-%m-%Y'), '%Y-%m-%d'), "+
							"wc04r_NumeroCO = '"+IBSString.addSlashes(ric.get("nco").trim())+"', "+
							"wc04r_DataRilascio = DATE_FORMAT(STR_TO_DATE('"+IBSString.addSlashes(ric.get("dataRil").trim())+"', '%d-%m-%Y'), '%Y-%m-%d'), "+
							"wc04r_NProtRilascio = '"+IBSString.addSlashes(ric.get("numProt").trim())+"', "+
							"wc04r_CostoCO = '"+IBSString.addSlashes(ric.get("diritti").trim())+"' "+
							"WHERE wc04r_NomeGenerale = '"+IBSString.addSlashes(ric.get("nomeGen"))+"' AND wc04r_RifCerto = '"+IBSString.addSlashes(ric.get("rifCerto"))+"'";
					// An SQLException here ends the loop, but updates already run for earlier
					// entries stay applied.
					connWCO.query(query);
					break;
				case "respinta":
					// A rejected request becomes status 'R' with its rejection date and notes.
					query="UPDATE wc04r SET wc04r_ScaricataInCCIAA = 'S',  wc04r_status = 'R',"+
							"wc04r_DTscaricoInCCIAA = DATE_FORMAT(STR_TO_DATE('"+IBSString.addSlashes(ric.get("dataProt").trim())+"', '%d-%m-%Y'), '%Y-%m-%d'), "+
							"wc04r_DtRespinta = DATE_FORMAT(STR_TO_DATE('"+IBSString.addSlashes(ric.get("dataResp").trim())+"', '%d-%m-%Y'), '%Y-%m-%d'), "+
							"wc04r_NoteRespinta = '"+IBSString.addSlashes(ric.get("note").trim())+"' "+
							"WHERE wc04r_NomeGenerale = '"+IBSString.addSlashes(ric.get("nomeGen"))+"' AND wc04r_RifCerto = '"+IBSString.addSlashes(ric.get("rifCerto"))+"'";
					connWCO.query(query);
					break;
				case "aperta":
					// Only the download flag and protocol date change; the status stays 'T' and
					// the number stays empty, so the request is selected again on the next run.
					query="UPDATE wc04r SET wc04r_ScaricataInCCIAA = 'S', "+
							"wc04r_DTscaricoInCCIAA = DATE_FORMAT(STR_TO_DATE('"+IBSString.addSlashes(ric.get("dataProt").trim())+"', '%d-%m-%Y'), '%Y-%m-%d') "+
							"WHERE wc04r_NomeGenerale = '"+IBSString.addSlashes(ric.get("nomeGen"))+"' AND wc04r_RifCerto = '"+IBSString.addSlashes(ric.get("rifCerto"))+"'";
					connWCO.query(query);
					break;
				default:
					break;
				}				
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			IBSLog.writeError(e);
		}
		
		
	}
	
	// **GET E SET**
	public boolean isAutenticato() {
		// False until a login callback sets it, or setAutenticato is called.
		return isAutenticato;
	}
	public void setAutenticato(boolean isAutenticato) {
		this.isAutenticato = isAutenticato;
	}
	
	
	
}
