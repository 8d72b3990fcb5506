/*
 * Downloads each listed update file, checks it by MD5 and stages it under pathUpg, as the body of
 * a background task. For each map it picks a local target, either a .zip in pathTemp or the final
 * path under pathUpg. It fetches the bytes from a database blob or over HTTP with an optional
 * proxy, unzips archives whose MD5 matches, checks the final file's MD5 and writes a .ibexe marker
 * for executables. Failures are appended to an error string rather than thrown, and progress goes
 * to the callback as {text, number, total}. Finally the recorded name/MD5 pairs are written to one
 * file under pathProg.
 */
package it.dornetro.ibs.classes.swUpd;

import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.lib.IBSHttp;
import it.dornetro.ibs.classes.lib.IBSSwUpg;
import it.dornetro.ibs.classes.task.CallBack3Param;
import it.dornetro.ibs.classes.task.CollableExtends;
import it.dornetro.ibs.classes.zip.IBUnzip;
import it.dornetro.ibs.library.MD5Checksum;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DwlFileUpg implements CollableExtends<Integer, String> {
	
	/**
	 * Each map is read by key in call: NomeFile, PathDest, Zip, Command, fileAtBlob, MD5str and
	 * eseguibile, plus ID for blob files, UrlDwl for HTTP files and MD5Zip for zipped ones.
	 */
	private ArrayList<HashMap<String, String>> fileagg;
	private CallBack3Param<Integer,String,Object> back;
	
	private String pathProg; // E' la cartella dove fisicamente sono i file del programma
	private String pathTemp;
	private String pathUpg;
	private String hostproxy;
	private String portproxy;
	private String userproxy;
	private String passproxy;
	private IBSConnect conn;
	private String nomeProg;
	private String gruppo;
	/**
	 * Must be non-null before call, since HTTP downloads add entries to it and the final step
	 * iterates it.
	 */
	private HashMap<String, String> md5File;

	/**
     * Costruttore
     * @param fileagg elenco dei file da aggiornare
     * @param back callback di avanzamento
     */
    public DwlFileUpg(ArrayList<HashMap<String, String>> fileagg, CallBack3Param<Integer,String,Object> back) throws SQLException {
    	this.fileagg = fileagg;
    	this.back = back;
    }

	@SuppressWarnings({ "static-access" })
	@Override
	public String call() throws SQLException, IOException, NoSuchAlgorithmException, InterruptedException {
		String error="";
		String pathFileLocal = pathProg + File.separator; // Path file da scaricare in locale
		
		// Sends 0 of total before the loop so the bar starts empty.
		back.onProgress(new Object[] {"Preparazione aggiornamenti in corso...", 0, fileagg.size()});
		for (int i = 0; i < fileagg.size(); i++) { // Scarica i file uno alla volta
			HashMap<String, String> map = fileagg.get(i);
			
			// Preparo le variabili con i parametri necessari
			String name = map.get("NomeFile");
			// PathDest is joined to the file name with no separator, so it must be empty or end
			// with one; for example "lib\" and "a.dll" give pathUpg\lib\a.dll.
			String pathDestServer = map.get("PathDest").trim();
	
			// Zipped files land as <name>.zip in pathTemp and are extracted later; plain files go
			// straight to their final place under pathUpg, whose folder is created first.
			if (map.get("Zip").equals("S")) { // Controllo se deve essere zippato o no il file
				pathFileLocal = pathTemp + File.separator + name + ".zip";
			} else {
				pathFileLocal = pathUpg + File.separator + pathDestServer + name;
				// Crea la cartella di destinazione
				new File(pathUpg + File.separator + pathDestServer).mkdirs();
			}
		
			String Command = map.get("Command");
			
			/* Visualizza il file che sta scaricando */
			
			back.onProgress(new Object[] {"Download file " + name + " in corso...", i + 1, fileagg.size()});			
		
			if (map.get("fileAtBlob").equals("S")) {
				try {
					// Writes the blob column straight to pathFileLocal; single quotes in gruppo
					// are doubled for the SQL literal. Blob downloads add nothing to md5File.
					conn.getBlob("SELECT file FROM files WHERE Applicazione = '"+String.valueOf(gruppo).replace("'", "''")+"' AND ID = "+map.get("ID"), "file", pathFileLocal);
				} catch (IOException e) {
					error = error + "[X03A] Errore: Impossibile scrivere il file " + name + " ["+ e.getMessage()+"]:3306\n";
					e.printStackTrace();
					// continue skips the zip and MD5 checks for this file, so it gets only this
					// one error line.
					continue;
				}
	
			} else {
				// The proxy is used only when hostproxy is non-empty, so hostproxy must not be
				// null.
				IBSHttp libHttp = new IBSHttp(hostproxy, portproxy, userproxy, passproxy, !hostproxy.equals(""));
				Hashtable<String, String> hashtable = new Hashtable<>();
				hashtable.put("func", "download_file");
				String pathDwl = "IBSUpg/" + gruppo;
				
				/*Se sta scaricando un file che sta in una sottocartella
				 * la funzione di download si aspetta uno slash*/
				if (!pathDestServer.equals("")) {
					// Separators become slashes for the server path: on Windows "lib\" gives
					// "IBSUpg/<gruppo>/lib/".
					pathDwl = pathDwl + "/" + pathDestServer.replace(File.separator,"/");
					System.out.println("entro pathDestServer--->"+pathDestServer+"<---");
				}
				
				hashtable.put("coduc", pathDwl);
				hashtable.put("type", "other");
				// Sends the local file name, so a zipped file is requested as <name>.zip.
				hashtable.put("f", new File(pathFileLocal).getName());
				
				try {
					// The MD5 recorded for the name is the expected value from the map, not one
					// computed from the downloaded bytes.
					libHttp.downloadFile(map.get("UrlDwl"), pathFileLocal, hashtable);
					
					/* Carica l'md5 del file nella hashMap, che poi
					 * uso per creare la stringa da mettere in 
					 * pathProg + File.separator + IBSSwUpg.nomeFileUpg
					 */
					
					md5File.put(map.get("NomeFile"), map.get("MD5str"));
					
				} catch (IOException e) {
					error = error + "[X03B] Errore: Impossibile scrivere il file " + name + " ["+ e.getMessage()+"]:80\n";
					e.printStackTrace();
					continue;
				}
			}
			
            // The archive is extracted into the same folder a plain file would use and then
            // deleted, so the MD5 check at the final path below covers both kinds.
            if (map.get("Zip").equals("S")) {	
            	String md5ZipLocal = MD5Checksum.getMD5Checksum(pathFileLocal);
    			String md5ZipServer = map.get("MD5Zip");
    			if (!new File(pathFileLocal).exists() || !pathFileLocal.endsWith(".zip")) {
    				error = error + "[X02A] Errore: Impossibile scaricare il file " + name + "\n";
    			} else {	
    				// A mismatched archive is left in pathTemp and not extracted.
    				if (md5ZipLocal.trim().equals(md5ZipServer)) {
    					IBUnzip z = new IBUnzip();
    					new File(pathUpg + File.separator + pathDestServer).mkdirs();
    					z.unzip(pathFileLocal, pathUpg + File.separator + pathDestServer);
    					new File(pathFileLocal).delete();
    				} else {
    					error = error + "[X01A] Errore: File " + name + " non integro\n";
    				}
    			}
            }
    	
    		String md5Local = MD5Checksum.getMD5Checksum(pathUpg + File.separator + pathDestServer + name);
    		
    		String md5Server = map.get("MD5str");
    		// Only the local digest is trimmed; the server value must match it exactly, including
    		// case.
    		if (!md5Local.trim().equals(md5Server)) {
    			error = error + "[X01B] Errore: File " + name + " non integro\n";
    		} else {
    			// For executables, a marker <name>.ibexe is written beside the staged file. It
    			// holds the quoted install path under pathProg plus Command: pathProg C:\P, name
    			// a.exe and Command -x give "C:\P\a.exe" -x.
    			if (map.get("eseguibile").trim().equals("S")) {
    				
    				// Crea il file all'interno di pathUpg il quale indica se deve essere eseguito
    				IBSFile.file_put_contents(pathUpg + File.separator + pathDestServer + name + ".ibexe",("\""+pathProg+File.separator+pathDestServer+name+"\" "+Command).getBytes(),false);
    			}
    		}
		}
		
		/*Utilizza la hashMap calcolata poco sopra per creare la stringa da mettere in
		 * pathProg + File.separator + IBSSwUpg.nomeFileUpg.*/
		String md5s = "";
		// Joins pairs as name,md5 separated by && in HashMap order, and the trailing && is cut:
		// {a.jar=111, b.dll=222} gives a.jar,111&&b.dll,222; an empty map writes an empty file.
		for(String key: md5File.keySet()){
		    md5s = md5s + key + "," + md5File.get(key) + "&&";    
		}
		IBSFile.file_put_contents(pathProg + File.separator + IBSSwUpg.nomeFileUpg, (md5s.isEmpty() ? md5s : md5s.substring(0, md5s.length()-2)).getBytes() ,false);
		
		// Empty means every file passed; otherwise there is one coded line per failure.
		return error;
	}

	@Override
	public Integer start() {
		// Reports how many files the run will handle.
		return fileagg.size();
	}

	public String getPathProg() {
		return pathProg;
	}

	public void setPathProg(String pathProg) {
		this.pathProg = pathProg;
	}

	public String getPathTemp() {
		return pathTemp;
	}

	public void setPathTemp(String pathTemp) {
		this.pathTemp = pathTemp;
	}

	public String getPathUpg() {
		return pathUpg;
	}

	public void setPathUpg(String pathUpg) {
		this.pathUpg = pathUpg;
	}

	public String getHostproxy() {
		return hostproxy;
	}

	public void setHostproxy(String hostproxy) {
		this.hostproxy = hostproxy;
	}

	public String getPortproxy() {
		return portproxy;
	}

	public void setPortproxy(String portproxy) {
		this.portproxy = portproxy;
	}

	public String getUserproxy() {
		return userproxy;
	}

	public void setUserproxy(String userproxy) {
		this.userproxy = userproxy;
	}

	public String getPassproxy() {
		return passproxy;
	}

	public void setPassproxy(String passproxy) {
		this.passproxy = passproxy;
	}

	public IBSConnect getConn() {
		return conn;
	}

	public void setConn(IBSConnect conn) {
		this.conn = conn;
	}

	public String getNomeProg() {
		return nomeProg;
	}

	public void setNomeProg(String nomeProg) {
		this.nomeProg = nomeProg;
	}


	public String getGruppo() {
		return gruppo;
	}

	public void setGruppo(String gruppo) {
		this.gruppo = gruppo;
	}


	public HashMap<String, String> getMd5File() {
		return md5File;
	}

	public void setMd5File(HashMap<String, String> md5File) {
		this.md5File = md5File;
	}

}
