package it.dornetro.mysql;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;

/**
 * Database raggiunto tramite l'host web del fornitore (porta "80" di IBSConnect).
 *
 * Protocollo: POST http(s)://<hostAp>/mysql.php, campi form (UTF-8):
 *   func   "connetti" | "query" | "blob"
 *   db     nome del database,  host  server MySQL (hostMy) su cui l'host web esegue la query
 *   query  (query, blob) la stringa SQL
 *   offset, len  (blob) parte del primo campo della prima riga da restituire
 * Risposta: stato 200 = esito positivo, altrimenti il corpo (testo) e' il messaggio d'errore.
 *   connetti: "OK"
 *   query: testo UTF-8, righe separate da \n:
 *     1a riga  <righe restituite>\t<righe modificate>
 *     2a riga  nomi delle colonne separati da \t (solo se la query restituisce colonne)
 *     poi una riga per record, valori separati da \t; nei valori \\ \t \n \r stanno
 *     per barra, tab, a capo, ritorno; \N e' NULL
 *   blob: al massimo len byte del campo a partire da offset (meno di len: ultima parte)
 */
public class MYSQL {
	/**
	 * Shared by every instance. timeSleep is the pause in ms between blob chunk requests (0 =
	 * none). lenBuffer is the byte count asked for in each chunk.
	 */
	public static long timeSleep = 0;
	public static int lenBuffer = 65536;

	private String db;
	private String hostAp;
	private String hostMy;
	private boolean useSSL = false;
	private boolean inDebug = false;
	private Proxy proxy = Proxy.NO_PROXY;
	private String authProxy = null;
	private String error = "";
	private String queryReturn = "";
	private RecordSet rs = new RecordSet();
	private int rows = 0;

	public MYSQL(String db, String hostAp, String hostMy) {
		this.db = db;
		this.hostAp = hostAp;
		this.hostMy = hostMy;
	}

	public void setParamProxy(String host, String port, String user, String pass, boolean use) {
		if (use) {
			// A non-numeric port throws NumberFormatException here, out of the caller.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
			if (user != null && !user.equals(""))
				authProxy = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
		} else {
			proxy = Proxy.NO_PROXY;
			authProxy = null;
		}
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setInDebug(boolean inDebug) {
		this.inDebug = inDebug;
	}

	/**
	 * Verifica che l'host web raggiunga il database
	 */
	public boolean connetti() {
		LinkedHashMap<String, String> par = new LinkedHashMap<String, String>();
		par.put("func", "connetti");
		return invia(par) != null;
	}

	/**
	 * Esegue la query: risultato in getRecordSet(), errore in getError()
	 */
	public void query(String query) {
		// Results are reset before the request, so a failed call leaves an empty recordset, rows 0
		// and the message in getError().
		rs = new RecordSet();
		rows = 0;
		queryReturn = "";
		LinkedHashMap<String, String> par = new LinkedHashMap<String, String>();
		par.put("func", "query");
		par.put("query", query);
		byte[] risp = invia(par);
		if (risp == null)
			return;
		// Limit -1 keeps trailing empty strings, so a record whose last value is empty still
		// yields one value per column.
		String[] linee = new String(risp, StandardCharsets.UTF_8).split("\n", -1);
		String[] stato = linee[0].split("\t", -1);
		// Only the modified-rows count is kept from the status line. rows is recomputed from the
		// records actually parsed.
		queryReturn = (stato.length > 1) ? stato[1] : "";
		// An empty second line means the query returned no columns (e.g. an UPDATE), so no records
		// are read.
		if (linee.length > 1 && !linee[1].equals("")) {
			String[] colonne = linee[1].split("\t", -1);
			for (int i = 2; i < linee.length; i++) {
				// Skips blank lines, such as the one after the final \n.
				if (linee[i].equals(""))
					continue;
				String[] valori = linee[i].split("\t", -1);
				LinkedHashMap<String, String> riga = new LinkedHashMap<String, String>();
				// Values beyond the column count are dropped. When a record is short, the missing
				// columns are absent from its map.
				for (int c = 0; c < colonne.length && c < valori.length; c++)
					riga.put(colonne[c], valore(valori[c]));
				rs.addRiga(riga);
			}
		}
		rows = rs.size();
	}

	/**
	 * Scrive nel file locale il primo campo della prima riga della query, a parti di lenBuffer byte
	 */
	public void getBlob(String query, String localFilename) {
		// The file is created or truncated before the first request. On a failure it keeps the
		// chunks already received, and the message is in getError().
		try (OutputStream out = new FileOutputStream(localFilename)) {
			long offset = 0;
			while (true) {
				LinkedHashMap<String, String> par = new LinkedHashMap<String, String>();
				par.put("func", "blob");
				par.put("query", query);
				par.put("offset", String.valueOf(offset));
				par.put("len", String.valueOf(lenBuffer));
				byte[] parte = invia(par);
				if (parte == null)
					return;
				out.write(parte);
				offset += parte.length;
				// A short chunk ends the loop. If the field is an exact multiple of lenBuffer, one
				// extra request returns 0 bytes: 131072 bytes with lenBuffer 65536 takes three
				// requests (65536, 65536, 0).
				if (parte.length < lenBuffer)
					break;
				if (timeSleep > 0)
					Thread.sleep(timeSleep);
			}
		} catch (IOException | InterruptedException e) {
			error = e.getMessage();
		}
	}

	// invia la richiesta all'host web: il corpo della risposta, null in caso di errore
	private byte[] invia(LinkedHashMap<String, String> par) {
		// Each request clears the previous error. db and host are added after the caller's fields
		// on every request.
		error = "";
		par.put("db", db);
		par.put("host", hostMy);
		if (inDebug)
			System.out.println("[MYSQL] " + par.get("func") + " " + par.get("query"));
		try {
			StringBuilder form = new StringBuilder();
			for (String k : par.keySet()) {
				if (form.length() > 0)
					form.append('&');
				// A null value is sent as an empty field.
				form.append(k).append('=').append(URLEncoder.encode(par.get(k) == null ? "" : par.get(k), "UTF-8"));
			}
			URL url = new URL((useSSL ? "https://" : "http://") + hostAp + "/mysql.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
			if (authProxy != null)
				conn.setRequestProperty("Proxy-Authorization", authProxy);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int codice = conn.getResponseCode();
			// On a non-200 status the body comes from the error stream, which can be null. The
			// message then falls back to "HTTP <code>", e.g. "HTTP 500".
			InputStream in = (codice == 200) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			if (in != null) {
				try {
					in.transferTo(corpo);
				} finally {
					in.close();
				}
			}
			if (codice != 200) {
				error = corpo.toString(StandardCharsets.UTF_8).trim();
				if (error.equals(""))
					error = "HTTP " + codice;
				return null;
			}
			return corpo.toByteArray();
		} catch (IOException e) {
			error = (e.getMessage() == null) ? e.toString() : e.getMessage();
			return null;
		}
	}

	// valore di un campo nel formato della risposta
	private static String valore(String v) {
		// Only the exact string \N is NULL. An escaped backslash followed by N (\\N) decodes to
		// the text "\N".
		if (v.equals("\\N"))
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length()) {
				char n = v.charAt(++i);
				// Unknown escapes give the character itself ("\x" becomes "x"). A lone trailing
				// backslash is kept as is.
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	public String getError() {
		return error;
	}

	public String getQueryReturn() {
		return queryReturn;
	}

	public RecordSet getRecordSet() {
		return rs;
	}

	public int getRows() {
		return rows;
	}
}
