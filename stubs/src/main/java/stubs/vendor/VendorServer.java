/*
 * STAND-IN (not part of the program) for the vendor's online service and the other hosts the
 * program calls: a1.vendor.example (api, sprint, update check), webco.vendor.example (notices),
 * sprt.vendor.example (proxy test), support.example (error reports) and
 * praticacdor.infocamere.it (Cert'O XSL and portal, PortaleCerto). A small JDK-only HTTPS (443) + HTTP (80) server; the
 * program's JVM reaches it through a hosts file and a trust store made by stubs/vendor/setup.sh.
 * Every answer is computed from the state folder; the licence calls always refuse.
 *
 *   java -cp stubs.jar stubs.vendor.VendorServer STATE_DIR [--bind 127.0.0.1] [--https 443]
 *        [--http 80] [--keystore stubs/vendor/run/server.p12] [--storepass changeit]
 *
 * State folder (plain files a tester writes; missing folders are created):
 *   richieste/<na>/<ng>/richiesta.properties  a request of company <na>: id (int), descr, rag,
 *        datai (YYYY-MM-DD HH:MM:SS), server (S: attachments are downloaded from here; default S),
 *        command ("" | SEND_RCH=<url> | SEND_RCH (= this stand-in's own url) |
 *        SEND_CERTO=rchfile=<f>&xmlfile=<f>), proc (e.g. FIRMA), agenzia (na of an
 *        intermediary that also sees it), stato (empty or in-firma = open; the stand-in writes
 *        trasmessa, chiusa, firmata, in-compilazione + note).
 *   richieste/<na>/<ng>/<files>               its attachments (names without spaces);
 *   richieste/<na>/<ng>/allegati.properties   optional: nomefile=S|N (sign it or not), in order;
 *        without it every other file is listed with S.
 *   avvisi/*.properties                       notices: data_pub (YYYY-MM-DD HH:MM:SS), titolo,
 *        testo, optional na / app (shown only to that na / program).
 *   fondo/<na>.properties                     tariffa + diritti, or saldo.
 *   certo/<na>.properties                     Cert'O data of <na>: user, pass, rea, provincia, cf,
 *        denominazione, sigla, cciaa, sede, tipoinvio, indirizzo, comune, cap, prov (login-certo
 *        writes user and pass; without the file dati-utente answers KO).
 *   versione.properties                       latest release for the update check (ui/UpdateCheck):
 *        revision (e.g. 211), download (its page); answered as two text lines.
 *   ricevuti/                                 written by the stand-in: <na>/<ng>/ signed files
 *        (save_file), zips (upload), chiudi.properties; segnalazioni/ error reports;
 *        registro.log one line per change and per refused licence.
 */
package stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer {
	static final String A1 = "a1.vendor.example", WEBCO = "webco.vendor.example", SPRT = "sprt.vendor.example",
			SUPPORT = "support.example", INFOCAMERE = "praticacdor.infocamere.it";
	/** Base of the stand-in's own urls (SEND_RCH transmission). */
	static final String BASE = "https://" + A1 + "/";
	static final String[] CERTO = {"user", "pass", "rea", "provincia", "cf", "denominazione", "sigla", "cciaa",
			"sede", "tipoinvio", "indirizzo", "comune", "cap", "prov"};

	record Risposta(int stato, String tipo, byte[] corpo) {
		static Risposta json(int stato, Object o) {
			return new Risposta(stato, "application/json; charset=utf-8", Chiamata.json(o).getBytes(StandardCharsets.UTF_8));
		}
		static Risposta testo(int stato, String s) {
			return new Risposta(stato, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final Stato stato;
	private final List<HttpServer> server = new ArrayList<>();
	private final ExecutorService esecutore = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "vendor-stand-in");
		t.setDaemon(true);
		return t;
	});

	private VendorServer(Path dir) throws IOException {
		stato = new Stato(dir);
	}

	/** Starts the stand-in on bind:https (TLS, keystore) and bind:http; a port 0 or less is not opened. */
	public static VendorServer avvia(Path statoDir, String bind, int https, int http, Path keystore, char[] pass)
			throws Exception {
		VendorServer v = new VendorServer(statoDir);
		if (https > 0) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keystore)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(bind, https), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			v.server.add(s);
		}
		if (http > 0) v.server.add(HttpServer.create(new InetSocketAddress(bind, http), 50));
		for (HttpServer s : v.server) {
			s.createContext("/", v::servi);
			s.createContext("/ptco/", new PortaleCerto(v.stato, v::servi)); // Cert'O portal stand-in
			s.setExecutor(v.esecutore);
			s.start();
		}
		return v;
	}

	public void ferma() {
		server.forEach(s -> s.stop(0));
		esecutore.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || args[0].startsWith("-")) {
			System.err.println("uso: VendorServer STATE_DIR [--bind ADDR] [--https PORT] [--http PORT] [--keystore FILE] [--storepass PASS]");
			System.exit(2);
		}
		Map<String, String> o = new LinkedHashMap<>(Map.of("--bind", "127.0.0.1", "--https", "443", "--http", "80",
				"--keystore", "stubs/vendor/run/server.p12", "--storepass", "changeit"));
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (!o.containsKey(args[i])) throw new IllegalArgumentException("opzione sconosciuta " + args[i]);
			o.put(args[i], args[i + 1]);
		}
		avvia(Path.of(args[0]), o.get("--bind"), Integer.parseInt(o.get("--https")), Integer.parseInt(o.get("--http")),
				Path.of(o.get("--keystore")), o.get("--storepass").toCharArray());
		System.out.println("vendor stand-in: " + o.get("--bind") + " https " + o.get("--https") + " http "
				+ o.get("--http") + ", state " + Path.of(args[0]).toAbsolutePath());
	}

	private void servi(HttpExchange ex) throws IOException {
		Risposta r;
		String descr = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
		try {
			r = instrada(new Chiamata(ex));
		} catch (IllegalArgumentException e) {
			r = Risposta.json(400, Map.of("message", "KO", "error", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			r = Risposta.json(500, Map.of("message", "KO", "error", String.valueOf(e)));
		}
		System.out.println(LocalDateTime.now().withNano(0) + " " + descr + " -> " + r.stato());
		ex.getResponseHeaders().set("Content-Type", r.tipo());
		ex.sendResponseHeaders(r.stato(), r.corpo().length == 0 ? -1 : r.corpo().length);
		if (r.corpo().length > 0) ex.getResponseBody().write(r.corpo());
		ex.close();
	}

	private Risposta instrada(Chiamata c) throws Exception {
		String h = c.host, p = c.percorso;
		boolean post = c.metodo.equals("POST"), get = c.metodo.equals("GET");
		if (h.equals(A1) && post && p.startsWith("/api/")) return api(c, p.substring("/api/".length()));
		if (h.equals(A1) && p.equals("/sprint/api.php")) return sprint(c);
		if (h.equals(A1) && post && p.equals("/sprint/riporta-in-compilazione")) {
			Path r = richiesta("", c.campo("ng"));
			cambia(r, "in-compilazione", Map.of("note", c.campo("note")));
			return ok();
		}
		if (h.equals(A1) && get && p.equals("/sprint/trasmetti-rch")) return trasmetti(c);
		if (h.equals(A1) && get && p.equals("/ibsignsco/versione")) {
			Map<String, String> v = Stato.leggi(stato.dir.resolve("versione.properties"));
			if (v.get("revision") == null) return Risposta.testo(404, "nessuna versione pubblicata");
			// ui/UpdateCheck reads the revision on the first line and the download page on the second
			return Risposta.testo(200, v.get("revision").trim() + "\n" + v.getOrDefault("download", "").trim() + "\n");
		}
		if (h.equals(WEBCO) && get && p.equals("/avvisi/app")) return avvisi(c);
		if (h.equals(SPRT) && get && p.equals("/test/proxy")) return Risposta.testo(200, "OK " + c.host);
		if (h.equals(SUPPORT) && post && p.equals("/app/index.php")) return segnalazione(c);
		if (h.equals(INFOCAMERE) && get && p.equals("/ptco/res/xsl/mob_ptco_CO.xsl")) return xsl("Pratica certificato di origine");
		if (h.equals(INFOCAMERE) && get && p.equals("/ptco/res/xsl/mob_ptco.xsl")) return xsl("Pratica");
		// the vendor's web host, any host name (WebHostMySQL): 003 MYSQL's /mysql.php, DwlFileUpg's update files
		if (post && p.equals("/mysql.php")) return WebHostMySQL.mysql(c);
		if (post && c.campo("func").equals("download_file") && !c.campo("coduc").isEmpty()) return WebHostMySQL.file(stato.dir, c);
		return Risposta.testo(404, "stand-in: nessun servizio per " + c.metodo + " " + h + p);
	}

	private Risposta api(Chiamata c, String servizio) throws Exception {
		String na = c.campo("na");
		switch (servizio) {
			case "ibsignsco/attiva-licenza", "ibsignsco/controlla-licenza" -> {
				String errore = "licenza \"" + c.campo("licenza") + "\" non riconosciuta dal servizio"
						+ (servizio.endsWith("controlla-licenza") ? " per \"" + c.campo("nameadmin") + "\"" : "")
						+ " (servizio di prova: nessuna licenza è valida)";
				stato.registra(servizio + " rifiutata: " + errore);
				return Risposta.json(200, Map.of("message", "KO", "error", errore));
			}
			case "richieste/in-firma" -> {
				return Risposta.json(200, stato.richiesteAperte(Stato.nome(na), c.campo("intermediario").equals("S"), BASE));
			}
			case "richieste/in-firma/allegati" -> {
				return Risposta.json(200, stato.allegati(richiesta(na, c.campo("ng"))));
			}
			case "richieste/chiudi" -> {
				Path r = richiesta(na, c.campo("ng"));
				Map<String, String> campi = new LinkedHashMap<>(c.campi);
				stato.aggiorna(stato.dir.resolve("ricevuti").resolve(Stato.nome(na)).resolve(c.campo("ng")).resolve("chiudi.properties"), campi);
				cambia(r, "chiusa", Map.of());
				return ok();
			}
			case "ibsignsco/firma-file" -> {
				cambia(richiesta(na, c.campo("ng")), "firmata", Map.of());
				return ok();
			}
			case "upload" -> {
				Chiamata.Parte zip = c.file.get("icozipfile");
				if (zip == null) throw new IllegalArgumentException("manca il file icozipfile");
				richiesta(na, c.campo("ng"));
				if (!c.campo("fsize").equals(String.valueOf(zip.dati().length)))
					throw new IllegalArgumentException("fsize " + c.campo("fsize") + " diverso dai byte ricevuti " + zip.dati().length);
				Path f = stato.ricevi(Stato.nome(na) + "/" + Stato.nome(c.campo("ng")), zip.nomefile(), zip.dati());
				stato.registra("upload " + stato.dir.relativize(f) + " cciaa=" + c.campo("cciaa"));
				return Risposta.json(200, Map.of("message", "OK", "file", f.getFileName().toString(), "size", zip.dati().length));
			}
			case "dati-sportello" -> {
				Map<String, String> d = Stato.leggi(stato.dir.resolve("certo").resolve(Stato.nome(na) + ".properties"));
				return Risposta.json(200, Map.of("cciaa", d.getOrDefault("cciaa", ""), "sede", d.getOrDefault("sede", "")));
			}
			case "dati-utente" -> {
				Path f = stato.dir.resolve("certo").resolve(Stato.nome(na) + ".properties");
				if (!Files.isRegularFile(f)) return Risposta.json(200, Map.of("message", "KO"));
				Map<String, String> d = Stato.leggi(f);
				Map<String, Object> j = new LinkedHashMap<>();
				j.put("message", "OK");
				for (String k : CERTO) j.put(k, d.getOrDefault(k, ""));
				return Risposta.json(200, j);
			}
			case "login-certo" -> {
				if (c.campo("user").isBlank() || c.campo("password").isBlank())
					throw new IllegalArgumentException("utente e password obbligatori");
				stato.aggiorna(stato.dir.resolve("certo").resolve(Stato.nome(na) + ".properties"),
						Map.of("user", c.campo("user"), "pass", c.campo("password")));
				stato.registra("login-certo " + na + " user=" + c.campo("user"));
				return ok();
			}
			case "fondo" -> {
				Map<String, String> d = Stato.leggi(stato.dir.resolve("fondo").resolve(Stato.nome(na) + ".properties"));
				Map<String, Object> j = new LinkedHashMap<>();
				for (String k : new String[] {"tariffa", "diritti", "saldo"}) if (d.containsKey(k)) j.put(k, d.get(k));
				return Risposta.json(200, j);
			}
			default -> {
				return Risposta.json(404, Map.of("message", "KO", "error", "servizio sconosciuto: " + servizio));
			}
		}
	}

	/** urlAPISprint: GET func=download_file (an attachment), POST multipart func=save_file (a signed file). */
	private Risposta sprint(Chiamata c) throws Exception {
		String[] cartella = c.campo("folder").split("/");
		if (cartella.length != 2) throw new IllegalArgumentException("folder deve essere <na>/<ng>: " + c.campo("folder"));
		String na = Stato.nome(cartella[0]), ng = Stato.nome(cartella[1]);
		if (c.metodo.equals("GET") && c.campo("func").equals("download_file")) {
			Path f = richiesta(na, ng).resolve(Stato.nome(c.campo("nomefile")));
			if (!Files.isRegularFile(f)) return Risposta.testo(404, "ERRORE: file " + c.campo("nomefile") + " non trovato");
			return new Risposta(200, "application/octet-stream", Files.readAllBytes(f));
		}
		if (c.metodo.equals("POST") && c.campo("func").equals("save_file")) {
			Chiamata.Parte file = c.file.get("file");
			if (file == null) return Risposta.testo(400, "ERRORE: manca il file");
			richiesta(na, ng);
			Path f = stato.ricevi(na + "/" + ng, file.nomefile(), file.dati());
			stato.registra("save_file " + stato.dir.relativize(f) + " (" + file.dati().length + " byte, type " + c.campo("type") + ")");
			return Risposta.testo(200, "OK " + f.getFileName());
		}
		return Risposta.testo(400, "ERRORE: func non gestita " + c.campo("func"));
	}

	/** The SEND_RCH url: the request is transmitted if its signed files have been received. */
	private Risposta trasmetti(Chiamata c) throws Exception {
		String na = c.campo("na"), ng = c.campo("ng");
		Path r = richiesta(na, ng);
		Path ricevuti = stato.dir.resolve("ricevuti").resolve(Stato.nome(na)).resolve(Stato.nome(ng));
		boolean firmati;
		try (var s = Files.list(ricevuti)) {
			firmati = s.anyMatch(f -> f.getFileName().toString().endsWith(".p7m"));
		} catch (IOException e) {
			firmati = false;
		}
		if (!firmati) return Risposta.testo(200, "KO_NESSUN_FILE_FIRMATO");
		cambia(r, "trasmessa", Map.of());
		return Risposta.testo(200, "OK_TRASM_RCH");
	}

	private Risposta avvisi(Chiamata c) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		List<Path> file;
		try (var s = Files.list(stato.dir.resolve("avvisi"))) {
			file = s.filter(f -> f.toString().endsWith(".properties")).sorted().toList();
		}
		for (Path f : file) {
			Map<String, String> a = Stato.leggi(f);
			if (!a.getOrDefault("na", c.campo("na")).equals(c.campo("na"))) continue;
			if (!a.getOrDefault("app", c.campo("app")).equals(c.campo("app"))) continue;
			Map<String, Object> j = new LinkedHashMap<>();
			for (String k : new String[] {"data_pub", "titolo", "testo"}) j.put(k, a.getOrDefault(k, ""));
			out.add(j);
		}
		return Risposta.json(200, out);
	}

	private Risposta segnalazione(Chiamata c) throws IOException {
		if (!c.campo("func").equals("error_mail")) return Risposta.testo(400, "ERRORE: func non gestita " + c.campo("func"));
		String nome = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".txt";
		String testo = "alias: " + c.campo("alias") + "\nogg: " + c.campo("ogg") + "\n\n" + c.campo("msg") + "\n";
		Path f = stato.ricevi("segnalazioni", nome, testo.getBytes(StandardCharsets.UTF_8));
		stato.registra("error_mail " + stato.dir.relativize(f) + ": " + c.campo("ogg"));
		return Risposta.testo(200, "ok");
	}

	/**
	 * A plain XSL that renders any request XML as an HTML table (path of each leaf element, value).
	 * XHTML: jcabi-xml prints the result with version 1.0, which Saxon refuses for a plain html root.
	 */
	private static Risposta xsl(String titolo) {
		String x = """
				<?xml version="1.0" encoding="UTF-8"?>
				<!-- Stand-in for the Cert'O XSL of praticacdor.infocamere.it: the request as a table. -->
				<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
				  <xsl:output method="xml" encoding="UTF-8"/>
				  <xsl:template match="/">
				    <html xmlns="http://www.w3.org/1999/xhtml"><head><meta charset="UTF-8"/><title>TITOLO</title></head>
				      <body><h1>TITOLO</h1>
				        <table border="1" cellpadding="3">
				          <tr><th>Campo</th><th>Valore</th></tr>
				          <xsl:for-each select="//*[not(*)]">
				            <tr><td><xsl:for-each select="ancestor-or-self::*"><xsl:if test="position() &gt; 1">/</xsl:if><xsl:value-of select="name()"/></xsl:for-each></td>
				              <td><xsl:value-of select="."/></td></tr>
				          </xsl:for-each>
				        </table>
				      </body></html>
				  </xsl:template>
				</xsl:stylesheet>
				""".replace("TITOLO", titolo);
		return new Risposta(200, "text/xsl; charset=utf-8", x.getBytes(StandardCharsets.UTF_8));
	}

	/** The folder of request ng of na (or of any na when na is ""); unknown: IllegalArgumentException (400). */
	private Path richiesta(String na, String ng) throws IOException {
		Path r = stato.trova(na, Stato.nome(ng));
		if (r == null) throw new IllegalArgumentException("richiesta " + ng + " sconosciuta" + (na.isEmpty() ? "" : " per " + na));
		return r;
	}

	private void cambia(Path r, String nuovo, Map<String, String> altro) throws IOException {
		Map<String, String> v = new LinkedHashMap<>(altro);
		v.put("stato", nuovo);
		stato.aggiorna(r.resolve(Stato.RICHIESTA), v);
		stato.registra("richiesta " + stato.dir.relativize(r) + " -> " + nuovo + (altro.isEmpty() ? "" : " " + altro));
	}

	private static Risposta ok() {
		return Risposta.json(200, Map.of("message", "OK"));
	}
}
