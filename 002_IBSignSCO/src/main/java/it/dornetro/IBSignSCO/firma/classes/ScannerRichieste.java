package it.dornetro.IBSignSCO.firma.classes;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.ui.richiesteSCO.dial_richiesteSCO;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.classes.task.CollableExtends;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;

/**Classe per recuperare le richieste
 **/
public class ScannerRichieste implements CollableExtends<Integer, ArrayList<Object[]>> {
	
	/**Procedura per inizializzare e richiedere se ci sono richieste in firma in modo asincrono
	 * @param NameAdminDitta = Nome della cartella admin della ditta 
	 **/
	public ScannerRichieste(String NameAdminDitta) throws IOException, SQLException {
		// Requests are fetched synchronously here. Only UnirestException is caught; other errors
		// from Util or the JSON reads propagate. The field initializers below run before this
		// body, so richieste is already non-null.
		try {
			//primo passo verifico le richieste in firma
			JSONArray richiesteArr = Util.caricaRichiesteInFirma();
			// Set before the loop, so it counts every request returned even if building a later
			// row throws.
			rchTrovate = richiesteArr.length();
			
			for (int i = 0; i < rchTrovate; i++) {
					ArrayList<String[]> allegati = new ArrayList<String[]>();
					JSONObject richiesta = richiesteArr.getJSONObject(i);
					
					//trovo gli allegati per la richiesta
					JSONArray allegatiArr = Util.caricaAllegatiRichiestaInFirma(richiesta.getString("ng"));
					
					if(allegatiArr.length() > 0){
						for(int y=0; y < allegatiArr.length(); y++){
							JSONObject allegato = allegatiArr.getJSONObject(y);
							allegati.add(new String[] {allegato.getString("nomefile"), allegato.getString("firma")});
							
						}
					}
					
					// Row layout read by index in getDati: 0 id, 1 descr, 2 server, 3 "I", 4 ng, 5
					// list of {file name, firma flag}, 6 command, 7 na, 8 rag, 9 and 10 both
					// datai, 11 proc, 12 "".
					richieste.add(new Object[] {richiesta.getInt("id"), 
								richiesta.getString("descr"),
								richiesta.getString("server"),
								"I",
								richiesta.getString("ng"),
								allegati,
								richiesta.getString("command"),
								richiesta.getString("na"),
								richiesta.getString("rag"),
								richiesta.getString("datai"),
								richiesta.getString("datai"),
								richiesta.getString("proc"),
								""
					});
				
			}
			
			
		} catch (UnirestException e) {//errore di connessione
			e.printStackTrace();
		}
	}
	
	/**Variabili per memorizzare gli eventuali file scaricati e le eventuali diffoltà riscontrate
	 **/
	ArrayList<Object[]> richieste = new ArrayList<Object[]>();
	ArrayList<Object[]> ricFirmare = new ArrayList<Object[]>();
	private String error = "";
	private int rchTrovate = 0;
	
	/**Variabili per memorizzare informazioni utili a scarcicare le richieste
	 **/
	private String pathCOa = variables.pathData;
	private String errorDwl = "";
	
	/**Procedura per andare a cercare le richieste in firma
	 **/
	public ArrayList<Object[]> getDati() throws Exception {
		
		//Procedura per recuperare le informazioni delle richieste
		for (int i = 0; i < richieste.size(); i++) {
			Object[] richiesta = richieste.get(i);
			// Every field is copied as a string except 5, which each branch below replaces with a
			// list of {local path, flag}.
			Object[] ricDaFirmare = new Object[richiesta.length];
			
			//Replico le informazioni del buffer
			ricDaFirmare[0] = richiesta[0].toString();
			ricDaFirmare[1] = richiesta[1].toString();
			ricDaFirmare[2] = richiesta[2].toString();
			ricDaFirmare[3] = richiesta[3].toString();
			ricDaFirmare[4] = richiesta[4].toString();
			ricDaFirmare[6] = richiesta[6].toString();
			ricDaFirmare[7] = richiesta[7].toString();
			ricDaFirmare[8] = richiesta[8].toString();
			ricDaFirmare[9] = richiesta[9].toString();
			ricDaFirmare[10] = richiesta[10].toString();
			ricDaFirmare[11] = richiesta[11].toString();
			ricDaFirmare[12] = richiesta[12].toString();
			
			//Variabili interne della procedura
			String noter = "";
			int nonTrovato = 0;
			
			//1)Procedura per recuperare correttamente i dati
			if (!richiesta[2].toString().equals("S")) {
				
				//1)Controllo se esiste la cartella RICHIESTA
				String pathRic = pathCOa + richiesta[7].toString() + File.separator;
				// Server flag not "S": the attachments must already be on disk under pathCOa + na,
				// and any missing file drops the request.
				new File(pathRic).mkdirs();
				
				//4)Procedura per recuperare i file e delle informazioni
				@SuppressWarnings("unchecked")
				ArrayList<String[]> allegati = (ArrayList<String[]>)(richiesta[5]);
				ArrayList<String[]> ret = new ArrayList<String[]>();
				String[] localFiles = new String[allegati.size()];
				for (int j = 0; j < allegati.size(); j++) {
					localFiles[j] = pathRic + new File(allegati.get(j)[0]).getName();
					if (!(new File(localFiles[j]).exists())) {
						
						noter += "Non trovato file " + localFiles[j] + "\n";
						nonTrovato++;
					}
					ret.add(new String[] {localFiles[j], allegati.get(j)[1]});
				}
				ricDaFirmare[5] = ret;
				
			} else {
				
				// Only attachments flagged "S" come back, so a request with none flagged is
				// dropped just like a failed download.
				@SuppressWarnings("unchecked")
				ArrayList<String[]> ret = download_file(richiesta[7].toString(), richiesta[4].toString(), richiesta[0].toString(), (ArrayList<String[]>)(richiesta[5]));
				ricDaFirmare[5] = ret;
				// errorDwl is reset inside download_file, so here it reflects only this request.
				if (ret.size() == 0 || !errorDwl.equals("")) {
					noter = (ret.size() == 0 ? "Nessun file allegato alla richiesta trovato" : errorDwl); nonTrovato++;
				}
			}
			
			//5)Procedura per inserire ll'interno del buffer
			if (nonTrovato == 0) {
				// Only requests whose attachments are all available go forward.
				ricFirmare.add(ricDaFirmare);
			}
		}
		
		//2)Ritorno il buffer delle richieste
		return ricFirmare;
	}
	
	/**Procedura per scaricare un'inbviato via API
	 * @param admin = Nome della cartella admin dell'azienda che sta facendo la richiesta
	 * @param ng = Nome della cartella della richiesta sul server
	 * @param idRic = ID della ricihesta da firmare
	 * @param allegati = Elenco degli allegati con nome del file e flag di firma
	 **/
	private ArrayList<String[]> download_file(String admin, String ng, String idRic, ArrayList<String[]> allegati) {
		
		//1)Inizializzo le variabili
		ArrayList<String[]> al = new ArrayList<String[]>();
		try {
			
			//2)Controllo se esiste la cartella RICHIESTA
			String pathRic = pathCOa + admin + File.separator;
			new File(pathRic).mkdirs();
			
			String[] files = new String[allegati.size()];
			String[] localFiles = new String[allegati.size()];
			for (int i = 0; i < allegati.size(); i++){
				files[i] = new File(allegati.get(i)[0]).getName();
				localFiles[i] = pathRic + new File(allegati.get(i)[0]).getName();
				// Every attachment is downloaded, but only those flagged "S" are returned for
				// signing.
				if(allegati.get(i)[1].equals("S"))al.add(new String[] {localFiles[i], allegati.get(i)[1]});
			}
			
			//5)Procedura per scaricare la richiesta
			errorDwl = "";
			// errorDwl is cleared just before, so an error left from an earlier request does not
			// drop this one.
			download(admin, ng, files, localFiles);
			
			//1)Ritorno la variabile con la path relativa dei file
			return al;
			
		} catch (Exception e) {
			// Returns the list built so far with errorDwl set, which getDati treats as a failure.
			IBSAppUi.alert(e.getMessage(), true);
			setError(e.getMessage());
			errorDwl = e.toString();
			return al;
		}
	}
	
	
	/**Procedura per scaricare effettivamente i dati
	 * @param admin = Nome della cartella admin dell'azienda che sta faendo la richiesta
	 * @param ng = Nome della cartella della richiesta sul server
	 * @param files = files da scaricare dal server
	 * @param localFiles = Eventuali PATH files da utilizzare
	 **/
	private void download(String admin, String ng, String[] files, String[] localFiles) throws IOException {
		
		//1)Inizializzazione delle variabili 
		async(-1, "Download dei files in corso...");
		addProg(0, files.length);
		String url = variables.urlAPISprint + "?func=download_file&system=other&type=ibsignserver&folder=" + URLEncoder.encode(admin + "/" + ng, "UTF-8");
		for (int i = 0; i < files.length; i++) {
			
			//2)Controllo il valore per far scendere il progresso
			addProg(i+1, files.length);
			// Integer percent of files done: with 3 files, 33, 66, 100. With no files the loop
			// never runs, so there is no division by zero.
			int percent = 100 * (i + 1) / localFiles.length;
			async(percent, null);
			
			//3)Genero la URL di download
			String curUrl = url + "&nomefile=" + URLEncoder.encode(files[i], "UTF-8");
			
			//4)Genero la path del file nel caso non esiste
			new File(new File(localFiles[i]).getParent()).mkdirs();
			
			//5)Procedura per scaricare i files
			try {
				
				//6)Generazione della richiesta
				HttpResponse<String> oresp = Unirest.get(curUrl)
						.asString();
				
				//7)Procedura visto che tutto è andato correttamente
				if(oresp.getStatus() == 200){
					// The body is written only on status 200; any other status is recorded in
					// errorDwl.
					InputStream stream = oresp.getRawBody();
					byte[] bytes = IOUtils.toByteArray(stream);
					stream.close();
					FileUtils.writeByteArrayToFile(new File(localFiles[i]), bytes);
				} else errorDwl = "Errore " + oresp.getStatus() + " nel download del file " + files[i];
				
			} catch (UnirestException e) {
				
				//7)Messaggi di errore
				System.out.println("[81] " + e.getMessage());
				// The first error ends the loop, so later files are not fetched and the request is
				// dropped.
				errorDwl = e.getMessage();
			}
			
			//8)Controllo se si è verificato un errore
			if (!errorDwl.equals("")) break;
		}
		async(-1, "Fine download files...");
	}

	@Override
	public ArrayList<Object[]> call() throws Exception {
		// Does the downloading and returns only the complete requests.
		return getDati();
	}

	@Override
	public Integer start() throws Exception {
		// The count found at construction, before any download.
		return rchTrovate;
	}
	
	//Informazioni aggiuntive
	
	/**Procedura per recuperare le eventuali informazioni su errori di procedura
	 **/
	public String getError() {
		return error;
	}
	
	/**Procedura per settare le eventuali informazioni su errori di procedura
	 * @param error = Messaggio di errore da inserire
	 **/
	private void setError(String error) {
		this.error = error;
		IBSLog.writeLog(error);
	}
	
	
	/**Procedura per gestire il sistema asincrono con lo SWT
	 **/
	public void async(int percent, String frase) {
		// SWT widgets may only be touched on the UI thread; asyncExec queues the update and
		// returns at once. percent -1 leaves the bar unchanged, frase null leaves the label.
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				
				//Imposta la label e la progress
				if (frase != null) {
					dial_richiesteSCO.lbstimp.setText(frase);
				} 
				if (percent != -1) {
					dial_richiesteSCO.progressBar.setSelection(percent);
					dial_richiesteSCO.progressBar.update();
				}
			}
		});
	}
	
	/**Procedura per impostare la label di percentuale
	 **/
	public void addProg( final int i, final int tot) {
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				// Shows progress as "done/total", e.g. "2/5".
				dial_richiesteSCO.lbPercent.setText(i + "/" + tot);
			}
		});
	}
}
