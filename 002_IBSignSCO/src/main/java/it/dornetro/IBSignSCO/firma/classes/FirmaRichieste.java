/*
 * Signs a list of requests one at a time. Then, depending on the command string in each request
 * row, it uploads the signed files and notifies remote HTTP endpoints. Each processed request
 * becomes a result row with a status appended. getDati drives the whole run through call, and
 * progress goes to the SWT dialog through asyncExec helpers. Processing order matters: signing
 * happens first, and the upload, the close call, deletion and archiving each depend on the step
 * before succeeding.
 */
package it.dornetro.IBSignSCO.firma.classes;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import it.dornetro.IBSignSCO.firma.SigningFile;
import it.dornetro.IBSignSCO.firma.dial_attesafirma;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.IBSignSCO.ui.AppIBSignSCO;
import it.dornetro.IBSignSCO.ui.PreferencesData;
import it.dornetro.ibs.classes.lib.IBSString;
import it.dornetro.ibs.classes.rch.Allegato;
import it.dornetro.ibs.classes.rch.FatturaVendita;
import it.dornetro.ibs.classes.rch.RCHUtils;
import it.dornetro.ibs.classes.rch.Richiesta;
import it.dornetro.ibs.classes.task.CollableExtends;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Display;
import org.json.JSONObject;

public class FirmaRichieste implements CollableExtends<Integer, ArrayList<Object[]>>{
	/**
	 * Input rows, read positionally: 0 admin, 1 ng, 2 command, 3 source paths, 4 destination
	 * paths, 8 description, 11 mode, 12 list of files to upload.
	 */
	ArrayList<Object[]> richieste = new ArrayList<Object[]>();
	/**
	 * Output rows are copies of the input rows with one extra trailing slot holding "OK" or
	 * "ERROR: ...".
	 */
	ArrayList<Object[]> ricFirmate = new ArrayList<Object[]>();
	private String error = "";
	private String pin = "";
	private dial_attesafirma dial;
	
	public FirmaRichieste(ArrayList<Object[]> ric, String pin, dial_attesafirma dial) throws IOException {
		this.richieste = ric;
		this.pin = pin;
		this.dial = dial;
	}
	
	public ArrayList<Object[]> getDati() throws Exception {
		String[] ret;
		Object [] objRes;

		// Cicla le richieste
		int totr = richieste.size();
		for (int i = 0; i < totr; i++) {
			Object[] obj = richieste.get(i);
			// The copy is one slot longer so the status can go at objRes.length-1 without touching
			// the original fields.
			objRes = new Object[obj.length + 1];
			System.arraycopy(obj, 0, objRes, 0, obj.length);
			String admin = StringUtils.trim(obj[0].toString());
			String ng = StringUtils.trim(obj[1].toString());
			String cmd = obj[2].toString();
			String[] al = (String[])obj[3];
			String[] fileDest = (String[])obj[4];
			ArrayList<String> fileSend = (ArrayList<String>)obj[12];
			// Progress is posted before signing, so the first request shows 0% and the last shows
			// (totr-1)/totr.
			avanzamento(i,totr,(String)objRes[8]);
			SigningFile fr = new SigningFile();
			boolean firmati = fr.firmaFiles(al,fileDest,this.pin,dial);
			// A failed signature ends the whole loop. Only requests finished earlier are returned,
			// and the failing request gets no row.
			if(!firmati) break;
			
			// In debug mode the first signed request is marked OK and returned at once, so no
			// uploads run and no later request is processed.
			if (AppIBSignSCO.inDebug) {
				objRes[objRes.length-1] = "OK";
				ricFirmate.add(objRes);
				return ricFirmate;
			}
			
			
			// Uploads the files first, ignoring that upload's result. Then the rest of the command
			// is fetched as a URL, and only a trimmed body of exactly "OK_TRASM_RCH" counts as
			// success.
			if(cmd.startsWith("SEND_RCH=")) {
				sendFileToServer(fileSend, ng, admin, "ibsignserver");
				// Invio la chiamata
				ret = new String[3];
				ret[0] = chiamaUrl(cmd.replace("SEND_RCH=", ""));
				if (ret[0].trim().equals("OK_TRASM_RCH"))
					objRes[objRes.length-1] = "OK";
				else {
					objRes[objRes.length-1] = "ERROR: "+ret[0];
				}
			} else if(cmd.startsWith("SEND_CERTO=")) {
				// The command tail is parsed like a query string, e.g.
				// "rchfile=a.rch&xmlfile=a.xml" gives rchfile→a.rch and xmlfile→a.xml. A pair
				// without "=" throws, and text after a second "=" is dropped.
				String[] coppie = cmd.replace("SEND_CERTO=", "").split("&");
				LinkedHashMap<String, String> param = new LinkedHashMap<String,String>();
				for (int j = 0; j < coppie.length; j++) {
					param.put(coppie[j].split("=")[0], coppie[j].split("=")[1]);
				}
				String basePath = variables.pathData+admin+File.separator;
				
				File fileRch, fileXml;
				Richiesta rchCerto;
				// A path that exists as given is used directly; otherwise it is taken relative to
				// pathData/admin/. The XML file is always looked up with ".p7m" appended.
				if (new File(param.get("rchfile")).exists()) {
					rchCerto = new Richiesta(param.get("rchfile"));
					fileRch = new File(param.get("rchfile"));
					fileXml = new File(param.get("xmlfile")+".p7m");
				} else {
					rchCerto = new Richiesta(basePath+param.get("rchfile"));
					fileRch = new File(basePath+param.get("rchfile"));
					fileXml = new File(basePath+param.get("xmlfile")+".p7m");
				}
				File fileIni = new File(basePath+ng+"_DTEX.ini");
				Collection<File> files = new ArrayList<File>(); 
				files.add(fileRch);
				files.add(fileXml);
				if (fileIni.exists()) files.add(fileIni);

				// Invoice and attachment paths use the same fallback. The fallback path is added
				// without checking that it exists, so a missing file surfaces as an exception
				// inside addToZip.
				for(int j = 0; j < rchCerto.getFattureVendita().size(); j++) {
					FatturaVendita ft = rchCerto.getFattureVendita().get(j);
					if (new File(ft.getPathDest()).exists()) files.add(new File(ft.getPathDest()));
					else files.add(new File(basePath+ft.getPathDest()));
				}

				for(int j = 0; j < rchCerto.getAllegati().size(); j++) {
					Allegato allegato = rchCerto.getAllegatiatPos(j);
					if (new File(allegato.getPathDest()).exists()) files.add(new File(allegato.getPathDest()));
					else files.add(new File(basePath+allegato.getPathDest()));
				}
				
				// Office data is fetched only when the request's company admin differs, ignoring
				// case, from the row's admin and an agency admin is set. The fetched values
				// overwrite the shared datiCerto slots 7 and 8, which stay changed for later
				// requests.
				String nameAdminDitta = StringUtils.trim(rchCerto.getHeader().getNameAdminDitta());
				boolean conAgenzia = StringUtils.isEmpty(rchCerto.getHeader().getNameAdminAgenzia())?false:true;
				Date date = new Date();
				long time = date.getTime();
				
				// Recupero i dati dello sportello per l'agenzia
				if (!StringUtils.equalsIgnoreCase(nameAdminDitta, admin) && conAgenzia) {
					// The mac is the SHA-1 hex of admin + timestamp + secret key, sent together
					// with the same timestamp.
					String mac = DigestUtils.sha1Hex(admin+time+variables.api_chiave_segreta);
					HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"dati-sportello")
							  .field("app", variables.api_app_name)
							  .field("na", admin)
							  .field("timestamp", time)
							  .field("mac", mac)
							  .asJson();
					
					JSONObject sportello = resp.getBody().getObject();
					// org.json getString throws if "cciaa" or "sede" is absent from the body.
					if (resp.getStatus() == 200 && !StringUtils.isEmpty(sportello.getString("cciaa"))) {
						variables.datiCerto.set(7, sportello.getString("cciaa"));
						variables.datiCerto.set(8, sportello.getString("sede"));
					}
				}
				FileWriter fw = null;
				CSVPrinter csv = null;
				// With ";" as the record separator, datiCerto is written as one comma-delimited
				// record ending in ";".
				CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(";");
				fw = new FileWriter(variables.pathData+File.separator+ng+".csv");
				csv = new CSVPrinter(fw, csvFileFormat);
				csv.printRecord(variables.datiCerto);
				fw.flush();
				fw.close();
				csv.close();
				files.add(new File(variables.pathData+File.separator+ng+".csv"));
				// The zip holds every collected file plus the CSV, each stored under its base name
				// only.
				String pathZip = addToZip(files, ng);
				File zip = new File(pathZip);
				String mac = DigestUtils.sha1Hex(admin+ng+time+variables.api_chiave_segreta);
				HttpResponse<JsonNode> resp = Unirest.post(variables.api_url+"upload")
						.field("app", variables.api_app_name)
						.field("timestamp", time)
						.field("mac", mac)
						.field("ng", ng)
						.field("na", admin)
						.field("fsize", zip.length())
						.field("cciaa", variables.datiCerto.get(7).toLowerCase())
						.field("rag", rchCerto.getHeader().getNomeDitta().trim())
						.field("descr", rchCerto.getHeader().getDescr().trim())
						.field("icozipfile", zip)
						.asJson();
				// Only a 200 response leads to the close call, temp file deletion, removal of the
				// ini and request files, and archiving. On any other status the row gets the body
				// as its error and the loop moves on, leaving the zip and CSV in place.
				if (resp.getStatus() == 200) {
					// Chiudo la richiesta sul sito
					long time1 = date.getTime();
					String mac1 = DigestUtils.sha1Hex(ng+admin+time1+variables.api_chiave_segreta);
					// The response to this close call is not checked. Also, admin.substring(0,3)
					// throws if admin has fewer than three characters.
					Unirest.post(variables.api_url+"richieste/chiudi")
						.field("app", variables.api_app_name)
						.field("timestamp", time1)
						.field("mac", mac1)							
						.field("ng", ng)
						.field("na", admin)
						.field("keyupd", RCHUtils.createKeyUpd("SPR", rchCerto.getHeader().getNameAdminDitta().trim(), IBSString.addSlashes(rchCerto.getHeader().getCodCompilatore().trim())))
						.field("rag", rchCerto.getHeader().getNomeDitta().trim())
						.field("ragag", rchCerto.getHeader().getNomeAgenzia().trim())
						.field("naag", rchCerto.getHeader().getNameAdminAgenzia().trim())
						.field("coddistr", admin.substring(0,3))
						.field("descr", rchCerto.getHeader().getDescr().trim())
						.field("nmf", rchCerto.getHeader().getNg().trim())
						.field("nrch", rchCerto.getNameFile().trim())
						.field("sedec", variables.datiCerto.get(8))
						.field("page", rchCerto.getHeader().getPagElettr())
						.field("consdom", rchCerto.getVarie().getConsegnaPostale())
						.field("ver", variables.PROGRAM_VERSION)
						.asJson();
					// forceDelete throws if the file cannot be removed, which aborts the run
					// before this request's row is added.
					FileUtils.forceDelete(new File(pathZip));
					FileUtils.forceDelete(new File(variables.pathData+File.separator+ng+".csv"));

				} else {
					objRes[objRes.length-1] = "ERROR: "+resp.getBody();
					ricFirmate.add(objRes);
					continue;
				}
				// Cancello il file ini
				if (fileIni.exists()) FileUtils.forceDelete(fileIni);
				// Cancello la richiesta
				FileUtils.forceDelete(fileRch);
				// Verifica se devo archiviare
				if (StringUtils.isNotEmpty(PreferencesData.get("path.archiviazione"))) {
					// Moves every file in pathData/admin/ whose name starts with ng into the
					// archive folder. listFiles returns null if that folder does not exist.
					File dir = new File(basePath);
					//Il caricamento della lista si fa con un filtro tramite i caratteri iniziali 
					FileFilter fileFilter = new WildcardFileFilter(ng+"*"); 
					File[] files1 = dir.listFiles(fileFilter);
					for (File f : files1){
					  // Any same-named file already in the archive is deleted first, because
					  // commons-io moveFileToDirectory refuses to overwrite an existing
					  // destination.
					  File ff = new File(PreferencesData.get("path.archiviazione")+IOUtils.DIR_SEPARATOR+f.getName());
					  if (ff.exists()) ff.delete();
						FileUtils.moveFileToDirectory(f, new File(PreferencesData.get("path.archiviazione")), false);
					}
					
				}

				// Reached only after the upload succeeded and cleanup finished without an
				// exception.
				objRes[objRes.length-1] = "OK";

			} else if (obj[11].toString().equals("FIRMA")) {
				String retServ = sendFileToServer(fileSend,ng,admin, "ibsignserver");
				if (retServ.indexOf("ERRORE") == -1) {
					Date date = new Date();
					long time1 = date.getTime();
					// fileSend enters the mac through ArrayList.toString, e.g. "[a.p7m, b.p7m]".
					String mac1 = DigestUtils.sha1Hex(ng+admin+fileSend+time1+variables.api_chiave_segreta);
					Unirest.post(variables.api_url+"ibsignsco/firma-file")
						.field("app", variables.api_app_name)
						.field("timestamp", time1)
						.field("mac", mac1)							
						.field("ng", ng)
						.field("na", admin)
						.asJson();
				}
				objRes[objRes.length-1] = (retServ.indexOf("ERRORE") == -1) ? "OK" : "ERROR: "+retServ;
			} else objRes[objRes.length-1] = "OK";
			ricFirmate.add(objRes);
		}
		
		return ricFirmate;
		
	}
	
	protected void avanzamento(int i, int tot, final String descr) {
		Display.getDefault().asyncExec(new Runnable() {
		    public void run() {
					// Integer division, e.g. i=1, tot=3 gives 33. tot is non-zero because this is
					// only called from inside the loop.
					int percent = i * 100 / tot;
					dial.progTot.setSelection(percent);
					dial.progTot.update();
					// abbreviateMiddle keeps the description to at most 40 characters, with "." in
					// the middle.
					dial.lblFirmaRichiesta.setText("Firma richiesta "+StringUtils.abbreviateMiddle(descr, ".", 40));
					dial.lblAvanzamento.setText(i+"/"+tot);
		    }
		});
	}
	
	private String chiamaUrl(String url) {
		if (StringUtils.startsWith(url, "//")) {
			url = "https:"+url;
		}
		HttpResponse<String> resp;
		try {
			// A non-200 status or a Unirest exception both yield "", which never equals the
			// expected success text.
			resp = Unirest.get(url).asString();
			if (resp.getStatus() != 200) {
				return "";
			}
			return resp.getBody();
		} catch (UnirestException e) {
			e.printStackTrace();
			return "";
		}
		
	}
		
	private String sendFileToServer(ArrayList<String> files, String ng, String admin, String type) throws Exception {
		// Starts as "ERRORE", so an empty file list returns an error without making any request.
		String respons = "ERRORE";
		async(-1, "Caricamento dei files in corso...");
		addProg(0, files.size());
		for (int i = 0; i < files.size(); i++) {
			addProg(i+1, files.size());
			// Per-file percentage, e.g. the 2nd of 4 files gives 50.
			int percent = (i+1) * 100 / files.size();
			async(percent, null);
			String url = variables.urlAPISprint;
			HttpResponse<String> resp = Unirest.post(url)
											  .field("func", "save_file")
											  .field("folder", admin+"/"+ng)
											  .field("system", "other")
											  .field("type", type)
											  .field("file", new File(files.get(i)))
											  .asString();
			if (resp.getStatus() == 200) {
				respons = resp.getBody();
			} else respons = "ERRORE";
			// Stops at the first non-200 status or body containing "ERRORE"; the value returned is
			// the last response seen.
			if (respons.indexOf("ERRORE") != -1) break;
		}
		async(-1,"");
		return respons;
	}
	
	@Override
	public ArrayList<Object[]> call() throws Exception {
		return getDati();
	}

	/**
	 * Returns null, so unlike FirmaFile this task reports no total up front.
	 */
	@Override
	public Integer start() throws Exception {
		return null;
	}

	public String getError() {
		return error;
	}

	/*
	 * Permette di aggiornare la label e la barra di avanzamento
	 */
	public void async(final int percent, final String frase) {
		// A percent of -1 leaves the file bar untouched and a null frase leaves the label
		// untouched, so callers can update either one alone.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (frase != null) {
					dial.lblFrase.setText(frase);
				}
				if (percent != -1) {
					dial.progFile.setSelection(percent);
					dial.progFile.update();
				}
			}
		});

	
	}
	
	/*
	 * Aggiunge la percentuale di avanzamento dei singoli files
	 */
	
	public void addProg(final int i, final int tot) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				dial.lblPercent.setText(i + "/" + tot);
			}
		});
	}
	
	
	
	/*
	 * Comprime i files in un file zip con nome uguale al numero gestionale
	 * @param list	E' la collection con i file da zippare
	 * @param ng		Numero gestionale della richiesta
	 */
	private String addToZip(Collection<File> list, String ng) throws ArchiveException, IOException {
		// The zip is named after ng in pathTemp, and FileOutputStream overwrites any earlier zip
		// of the same name.
		File filezip = new File(variables.pathTemp+ng+".zip");
		final OutputStream archiveStream = new FileOutputStream(filezip);
		final ArchiveOutputStream archive = new ArchiveStreamFactory().createArchiveOutputStream("zip", archiveStream);
	
		for (final File file : list) {
			ZipArchiveEntry entry = new ZipArchiveEntry(file.getName());
			// The entry size is set from the file length before its bytes are copied.
			entry.setSize(file.length());
			archive.putArchiveEntry(entry);
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
			IOUtils.copy(input, archive);
			input.close();
			archive.closeArchiveEntry();
		}
	
		// finish writes the zip central directory and must run before the underlying file stream
		// is closed.
		archive.finish();
		archiveStream.close();
		return filezip.getAbsolutePath();
	}
}
