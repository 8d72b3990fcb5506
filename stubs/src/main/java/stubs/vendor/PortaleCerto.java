/*
 * STAND-IN (not part of the program) for InfoCamere's Cert'O portal, http://praticacdor.infocamere.it/ptco/
 * (the host program is not rebuilt): plain pages at the paths the program loads, holding the element
 * ids, forms, menus, popups and tables that 003's certo/dial_Certo (and dial_Certo_2,
 * browserCerto18122014) reads, fills, clicks and submits, with the answers those forms lead to,
 * computed from the state folder of stubs.vendor.VendorServer (which hands it every /ptco/ path
 * except /ptco/res/). The program's browser (WebKitGTK) reaches it through http_proxy pointing at
 * the stand-in's HTTP port.
 *
 * State (besides VendorServer's):
 *   certo/<na>.properties   user + pass (the portal login), and the company that the lookup by
 *        province and REA finds: provincia, rea, cf, denominazione, sigla, indirizzo, comune,
 *        cciaa (chamber desk), sede (its office);
 *   fondo/<na>.properties   tariffa + diritti (or saldo): the Telemaco fund on the home page; a sent
 *        request takes its amount from diritti (saldo);
 *   certo/pratiche/<codice>/pratica.properties  written by the portal for each new request: na,
 *        stato (in compilazione; Aperta once sent), spedita (dd-MM-yyyy), protocollo, importo,
 *        copie/visti/legalizzazioni, the uploaded XML and attachments beside it. A tester closes or
 *        refuses it by writing stato=Chiusa (+ numero_co, data_rilascio, diritti_riscossi) or
 *        stato=Respinta (+ data_respinta, note); the portal's lists and details show that.
 * Session: cookie PTCO (set by the login answer); one logged user per cookie.
 */
package stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

final class PortaleCerto implements HttpHandler {
	private static final Map<String, String> SESSIONI = new ConcurrentHashMap<>(); // cookie -> na
	private static final DateTimeFormatter GG = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	/** Portal tariffs (whole euros): certificate, each extra copy, each visa, each legalisation. */
	private static final int CO = 5, COPIA = 1, VISTO = 3, LEG = 5;
	private static final String PROVINCE = "AG AL AN AO AP AQ AR AT AV BA BG BI BL BN BO BR BS BT BZ CA CB CE CH CL CN CO CR CS CT CZ EN FC FE FG FI FM FR GE GO GR IM IS KR LC LE LI LO LT LU MB MC ME MI MN MO MS MT NA NO NU OR PA PC PD PE PG PI PN PO PR PT PU PV PZ RA RC RE RG RI RM RN RO SA SI SO SP SR SS SU SV TA TE TN TO TP TR TS TV UD VA VB VC VE VI VR VT VV";

	private final Stato stato;
	private final HttpHandler resto;

	PortaleCerto(Stato stato, HttpHandler resto) {
		this.stato = stato;
		this.resto = resto;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String p = ex.getRequestURI().getPath();
		if (p.startsWith("/ptco/res/")) {
			resto.handle(ex);
			return;
		}
		String cookie = "", pagina;
		int codice = 200;
		String c = ex.getRequestHeaders().getFirst("Cookie");
		if (c != null) for (String s : c.split(";\\s*")) if (s.startsWith("PTCO=")) cookie = s.substring(5);
		try {
			Chiamata ch = new Chiamata(ex);
			String na = SESSIONI.get(cookie);
			String azione = p.substring(p.lastIndexOf('/') + 1);
			if (azione.equals("loginIn.action")) {
				String trovato = login(ch.campo("userid"), ch.campo("password"));
				if (trovato == null) pagina = loginPage("Utente o password non validi.");
				else {
					cookie = UUID.randomUUID().toString();
					SESSIONI.put(cookie, trovato);
					stato.registra("certo login " + trovato);
					pagina = home(trovato).replace("<body>", "<body><script>document.cookie='PTCO=" + cookie + "; path=/ptco';</script>");
				}
			} else if (azione.equals("Login.action")) pagina = loginPage("");
			else if (azione.equals("Logout.action")) {
				SESSIONI.remove(cookie);
				pagina = home(null);
			} else if (azione.equals("Home.action") || na == null) pagina = home(na);
			else pagina = switch (azione) {
				case "Modello.action", "NuovaPratica.action" -> ricerca(na, azione, ch.campo("idImpresa"));
				case "RicercaImprese.action" -> imprese(ch.campo("cciaa"), ch.campo("numeroRea"));
				case "CreaPratica.action" -> ch.metodo.equals("POST") ? crea(na, ch) : modello(ch.campo("idImpresa"));
				case "DettaglioPratica.action" -> dettaglio(na, ch.campo("codice"), "");
				case "Allegato.action" -> allegato(na, ch);
				case "Specifiche.action" -> specifiche(na, ch);
				case "PraticheChiuse.action" -> elenco(na, ch.campo("opzione"), ch.campo("valoreFiltro"));
				case "DettaglioPraticaChiusa.action" -> dettaglioChiusa(na, ch.campo("codice"));
				default -> null;
			};
			if (pagina == null) {
				codice = 404;
				pagina = pagina("Pagina non trovata", "<p>Pagina non trovata: " + esc(p) + "</p>");
			}
		} catch (IllegalArgumentException e) {
			codice = 400;
			pagina = pagina("Errore", "<div class='errore'>" + esc(e.getMessage()) + "</div>");
		} catch (Exception e) {
			e.printStackTrace();
			codice = 500;
			pagina = pagina("Errore", "<div class='errore'>" + esc(String.valueOf(e)) + "</div>");
		}
		System.out.println(LocalDateTime.now().withNano(0) + " " + ex.getRequestMethod() + " " + VendorServer.INFOCAMERE + ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()) + " -> " + codice);
		byte[] b = pagina.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(codice, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** The na whose certo/<na>.properties holds this user and password; null when none. */
	private String login(String user, String pass) throws IOException {
		if (user.isBlank() || pass.isEmpty()) return null;
		for (Path f : ditte()) {
			Map<String, String> d = Stato.leggi(f);
			if (user.equals(d.get("user")) && pass.equals(d.get("pass"))) return na(f);
		}
		return null;
	}

	private List<Path> ditte() throws IOException {
		try (Stream<Path> s = Files.list(stato.dir.resolve("certo"))) {
			return s.filter(f -> f.toString().endsWith(".properties")).sorted().toList();
		}
	}

	private static String na(Path f) {
		String n = f.getFileName().toString();
		return n.substring(0, n.length() - ".properties".length());
	}

	private Map<String, String> ditta(String na) throws IOException {
		return Stato.leggi(stato.dir.resolve("certo").resolve(Stato.nome(na) + ".properties"));
	}

	private static String pagina(String titolo, String corpo) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Cert'O - " + esc(titolo) + "</title></head><body>"
				+ "<div id='fpIntestazione'><h2>Cert'O - Certificati di origine</h2></div>" + corpo + "</body></html>";
	}

	/** Header, top bar and left menu of a logged page. */
	private static String menu() {
		return "<div id='fpTestaPagina'><div id='barra_superiore_menu'><a href='/ptco/Home.action'>Home</a> | <a href='/ptco/Logout.action'>Esci</a></div></div>"
				+ "<div id='fpMenuOrizzontale'></div><div id='fpMenuVerticale'>"
				+ "<div id='menu_1'><a href='/ptco/Login.action'>Accesso</a></div>"
				+ "<div id='menu_2'><a href='/ptco/Modello.action'>Modello</a></div>"
				+ "<div id='menu_3'><a href='/ptco/NuovaPratica.action'>Nuova pratica</a></div>"
				+ "<div id='menu_5'><a href='/ptco/PraticheChiuse.action'>Pratiche inviate</a></div></div>"
				+ "<div id='fpMessaggiPagina'></div>";
	}

	private String home(String na) throws IOException {
		if (na == null)
			return pagina("Home", "<div id='menu_1'><a href='/ptco/Login.action'>Accedi</a></div><p>Accedere per compilare le pratiche.</p>");
		Map<String, String> f = Stato.leggi(stato.dir.resolve("fondo").resolve(Stato.nome(na) + ".properties"));
		return pagina("Home", menu() + "<fieldset><legend>Utente " + esc(ditta(na).getOrDefault("user", na)) + "</legend>"
				+ "<table><tbody><tr><td>Benvenuto</td><td>&nbsp;</td><td><table><tbody><tr><td><table><tbody>"
				+ "<tr><td>Tariffa</td><td>" + esc(f.getOrDefault("tariffa", "0.00")) + "</td></tr>"
				+ "<tr><td>Diritti</td><td>" + esc(f.getOrDefault("diritti", f.getOrDefault("saldo", "0.00"))) + "</td></tr>"
				+ "</tbody></table></td></tr></tbody></table></td></tr></tbody></table></fieldset>");
	}

	private static String loginPage(String errore) {
		return pagina("Accesso", (errore.isEmpty() ? "" : "<div class='errore' id='loginErrore'>" + esc(errore) + "</div>")
				+ "<div id='menu_1'><a href='/ptco/Login.action'>Accedi</a></div>"
				+ "<form id='loginIn' name='loginIn' method='post' action='/ptco/loginIn.action'>"
				+ "Utente <input type='text' id='loginIn_userid' name='userid'> Password <input type='password' id='loginIn_password' name='password'>"
				+ "<input type='submit' value='Entra'></form>");
	}

	/** Menu 2 (model) and 3 (new request): company search by province and REA; with idImpresa the chosen company. */
	private String ricerca(String na, String azione, String id) throws IOException {
		StringBuilder s = new StringBuilder(menu());
		s.append("<form id='formImpresa' method='get' action='/ptco/").append(azione).append("'><input type='hidden' id='idImpresa' name='idImpresa'></form>");
		s.append("<select id='cciaa' name='cciaa'>");
		for (String pr : PROVINCE.split(" ")) s.append("<option value='").append(pr).append("'>").append(pr).append("</option>");
		s.append("</select> REA <input type='text' id='numeroRea' name='numeroRea'>")
				.append("<script>function loadEseguiRicercaImprese(){ window.open('/ptco/RicercaImprese.action?cciaa=' + encodeURIComponent(document.getElementById('cciaa').value)"
						+ " + '&numeroRea=' + encodeURIComponent(document.getElementById('numeroRea').value), 'imprese', 'width=700,height=400'); }</script>");
		if (!id.isEmpty()) {
			Map<String, String> d = ditta(id);
			if (d.isEmpty()) throw new IllegalArgumentException("impresa sconosciuta: " + id);
			s.append("<div id='datiImpresa'>Denominazione <input type='text' id='denominazione' value='").append(esc(d.getOrDefault("denominazione", "")))
					.append("'> Codice fiscale <input type='text' id='codiceFiscale' value='").append(esc(d.getOrDefault("cf", ""))).append("'></div>");
			if (azione.equals("Modello.action"))
				s.append("<button id='CreaPratica_0' onclick=\"location='/ptco/CreaPratica.action?idImpresa=").append(esc(id)).append("'\">Crea modello</button>");
			else s.append(creaForm(id));
		}
		return pagina(azione.startsWith("Modello") ? "Modello" : "Nuova pratica", s.toString());
	}

	/** The new-request form: the request XML (modelloBase), the chamber desk and its office. */
	private String creaForm(String id) throws IOException {
		Map<String, TreeSet<String>> sportelli = new LinkedHashMap<>();
		for (Path f : ditte()) {
			Map<String, String> d = Stato.leggi(f);
			if (!d.getOrDefault("cciaa", "").isBlank())
				sportelli.computeIfAbsent("CCIAA di " + d.get("cciaa").trim(), k -> new TreeSet<>()).add(d.getOrDefault("sede", "Sede").trim());
		}
		sportelli.computeIfAbsent("CCIAA di Roma", k -> new TreeSet<>()).add("Sede");
		StringBuilder s = new StringBuilder("<form id='CreaPratica' method='post' enctype='multipart/form-data' action='/ptco/CreaPratica.action'>")
				.append("<input type='hidden' name='idImpresa' value='").append(esc(id)).append("'>")
				.append("<div id='caricaFileXml'>Modello base (XML) <input type='file' id='modelloBase' name='modelloBase'></div>")
				.append("Sportello <select id='idSportello' name='idSportello' onchange='sedi()'><option value=''>--</option>");
		StringBuilder js = new StringBuilder("var SEDI = {");
		int i = 0;
		for (var e : sportelli.entrySet()) {
			s.append("<option value='").append(i).append("'>").append(esc(e.getKey())).append("</option>");
			js.append(i++).append(": [");
			for (String sd : e.getValue()) js.append("'").append(sd.replace("'", "\\'")).append("',");
			js.append("],");
		}
		s.append("</select> Sede <select id='codiceSedeDistaccata' name='codiceSedeDistaccata'></select>")
				.append("<input type='submit' id='CreaPratica_2' value='Crea pratica'></form><script>").append(js).append("};")
				.append("function sedi(){ var s = document.getElementById('codiceSedeDistaccata'); s.innerHTML = '';"
						+ " var l = SEDI[document.getElementById('idSportello').value] || []; for (var i = 0; i < l.length; i++) { var o = document.createElement('option'); o.value = l[i]; o.innerHTML = l[i]; s.appendChild(o); } }</script>");
		return s.toString();
	}

	/** The search popup: companies of the state with that province and REA. */
	private String imprese(String pr, String rea) throws IOException {
		StringBuilder s = new StringBuilder("<table id='imprese'><thead><tr><th>Prov.</th><th>Denominazione</th><th>Sede</th><th>Codice fiscale</th><th>REA</th><th>Sigla</th></tr></thead><tbody>");
		int n = 0;
		for (Path f : ditte()) {
			Map<String, String> d = Stato.leggi(f);
			if (!pr.equalsIgnoreCase(d.getOrDefault("provincia", "").trim()) || !rea.trim().equals(d.getOrDefault("rea", "").trim()) || rea.isBlank()) continue;
			n++;
			s.append("<tr><td>").append(esc(pr.toUpperCase())).append("</td><td><a href=\"javascript:apri('").append(esc(na(f))).append("')\">")
					.append(esc(d.getOrDefault("denominazione", ""))).append("</a></td><td>")
					.append(esc((d.getOrDefault("indirizzo", "") + " " + d.getOrDefault("comune", "")).trim())).append("</td><td>")
					.append(esc(d.getOrDefault("cf", ""))).append("</td><td>").append(esc(d.getOrDefault("rea", ""))).append("</td><td>")
					.append(esc(d.getOrDefault("sigla", ""))).append("</td></tr>");
		}
		s.append("</tbody></table>");
		if (n == 0) s.append("<p>Nessuna impresa trovata.</p>");
		s.append("<script>function apri(id){ opener.document.getElementById('idImpresa').value = id; opener.document.getElementById('formImpresa').submit(); }</script>");
		return pagina("Ricerca imprese", s.toString());
	}

	/** The certificate form (menu 2, CreaPratica_0): boxes, countries and the back declarations. */
	private String modello(String id) throws IOException {
		if (ditta(id).isEmpty()) throw new IllegalArgumentException("impresa sconosciuta: " + id);
		String paesi = "<option>ITALIA</option><option>FRANCIA</option><option>GERMANIA</option><option>SPAGNA</option>"
				+ "<option>STATI UNITI</option><option>CINA</option><option>SVIZZERA</option><option>RUSSIA</option><option>GIAPPONE</option>";
		String box = "<div><textarea id='%s' rows='5' cols='45' onkeyup='controllaDimensione(this, 45, 5, 1);'></textarea></div>";
		return pagina("Modello", menu() + "<div id='MessaggioFirma_0'>Il modello va firmato digitalmente.</div>"
				+ "<table class='modello'><tbody>"
				+ "<tr><td>1. Speditore</td><td>" + box.formatted("Speditore") + "</td></tr>"
				+ "<tr><td>2. Destinatario</td><td>" + box.formatted("Destinatario") + "</td></tr>"
				+ "<tr><td>Paese di destinazione</td><td><select id='paeseDestinazione'>" + paesi + "</select></td></tr>"
				+ "<tr><td><a href='#'>3. Paese d'origine</a> <a href='javascript:changeLang(\"AL\")'>lingua</a></td><td><div><input id='paeseOrigine1' size='45' onkeyup='controllaDimensione(this, 90, 45, 2);'></div><div>Aggiungi</div></td></tr>"
				+ "<tr><td><div>4. Trasporto</div><div>note</div></td><td>" + box.formatted("Trasporto") + "<div>Aiuto</div></td></tr>"
				+ "<tr><td>5. Osservazioni</td><td>" + box.formatted("Osservazioni") + "</td></tr>"
				+ "<tr><td>6. Merci</td><td>" + box.formatted("Dettaglio") + "</td></tr>"
				+ "<tr><td>7. Quantita</td><td>" + box.formatted("Quantita") + "</td></tr>"
				+ "</tbody></table><table class='modello'><tbody>"
				+ "<tr><td><a href='#'>Dichiarazioni</a> <a href='#'>aiuto</a></td></tr>"
				+ "<tr><td><input type='checkbox' id='check1'> a) Paese comunitario <select id='paesiCEE'>" + paesi + "</select>"
				+ " produzione <input id='produzioneMerce'> produttore <textarea id='produttoreMerce'></textarea></td></tr>"
				+ "<tr><td><input type='checkbox' id='check2'> b) <select id='modificheMerce'><option></option><option>trasformazione</option><option>lavorazione sostanziale</option></select>"
				+ " impresa <textarea id='impresaArea'></textarea></td></tr>"
				+ "<tr><td><input type='checkbox' id='check3'> c) Paese extracomunitario <select id='paesiExtraCEE'>" + paesi + "</select>"
				+ " documenti <textarea id='docArea'></textarea></td></tr></tbody></table>"
				+ "<script>function changeLang(l){} function changeLangDest(l){} function controllaDimensione(t, c, r, n){ return true; }</script>");
	}

	private Path pratica(String na, String codice) throws IOException {
		Path d = stato.dir.resolve("certo").resolve("pratiche").resolve(Stato.nome(codice));
		if (!na.equals(Stato.leggi(d.resolve("pratica.properties")).get("na"))) throw new IllegalArgumentException("pratica sconosciuta: " + codice);
		return d;
	}

	/** CreaPratica_2: a new request from the uploaded XML, for the chosen desk and office. */
	private String crea(String na, Chiamata ch) throws IOException {
		Chiamata.Parte xml = ch.file.get("modelloBase");
		if (xml == null || xml.dati().length == 0 || !new String(xml.dati(), StandardCharsets.ISO_8859_1).contains("<Domanda"))
			return pagina("Nuova pratica", menu() + "<div class='errore'>Caricare il modello base (file XML della domanda).</div>");
		Path base = stato.dir.resolve("certo").resolve("pratiche");
		Files.createDirectories(base);
		String codice;
		synchronized (SESSIONI) {
			try (Stream<Path> s = Files.list(base)) {
				codice = String.format("CO%07d", s.count() + 1);
			}
			Files.createDirectories(base.resolve(codice));
		}
		Files.write(base.resolve(codice).resolve(Stato.nome(xml.nomefile().replaceAll(".*[/\\\\]", ""))), xml.dati());
		String sportello = ch.campo("idSportello");
		stato.aggiorna(base.resolve(codice).resolve("pratica.properties"), Map.of("na", na, "stato", "in compilazione",
				"impresa", ch.campo("idImpresa"), "sportello", sportello, "sede", ch.campo("codiceSedeDistaccata"), "xml", xml.nomefile()));
		stato.registra("certo pratica " + codice + " creata da " + na);
		return dettaglio(na, codice, "");
	}

	private String dettaglio(String na, String codice, String msg) throws IOException {
		Map<String, String> p = Stato.leggi(pratica(na, codice).resolve("pratica.properties"));
		StringBuilder s = new StringBuilder(menu()).append(msg)
				.append("<div id='divIntestazioneDettaglio'><font><b>Scheda dettaglio pratica: &nbsp;").append(esc(codice)).append("</b></font></div>")
				.append("<p>Stato: ").append(esc(p.get("stato"))).append("</p><table><tbody>");
		for (String a : allegati(p)) s.append("<tr><td>").append(esc(a)).append("</td></tr>");
		s.append("</tbody></table><script>function inserisciAllegato(){ location = '/ptco/Allegato.action?codice=").append(esc(codice))
				.append("'; } function verificaIDP(){ location = '/ptco/Specifiche.action?codice=").append(esc(codice)).append("'; }</script>");
		return pagina("Dettaglio pratica", s.toString());
	}

	private static List<String> allegati(Map<String, String> p) {
		List<String> l = new ArrayList<>();
		for (int i = 0; p.containsKey("allegato." + i + ".descrizione"); i++) l.add(p.get("allegato." + i + ".descrizione"));
		return l;
	}

	/** Attachment form: each save stores the file with its description and type and shows the form again. */
	private String allegato(String na, Chiamata ch) throws IOException {
		String codice = ch.campo("codice");
		Path d = pratica(na, codice);
		String msg = "";
		if (ch.metodo.equals("POST")) {
			Chiamata.Parte f = ch.file.get("allegato");
			if (f == null || f.dati().length == 0 || ch.campo("descrizione").isBlank()) msg = "<div class='errore'>File e descrizione obbligatori.</div>";
			else {
				int n = allegati(Stato.leggi(d.resolve("pratica.properties"))).size();
				String nome = n + "_" + f.nomefile().replaceAll(".*[/\\\\]", "");
				Files.write(d.resolve(Stato.nome(nome)), f.dati());
				stato.aggiorna(d.resolve("pratica.properties"), Map.of("allegato." + n + ".descrizione", ch.campo("descrizione"),
						"allegato." + n + ".tipo", ch.campo("tipoAllegato"), "allegato." + n + ".file", nome));
				msg = "<div id='actionmessage'>Allegato salvato.</div>";
			}
		}
		return pagina("Allegati", menu() + msg + "<form id='formAllegato' method='post' enctype='multipart/form-data' action='/ptco/Allegato.action'>"
				+ "<input type='hidden' name='codice' value='" + esc(codice) + "'>File <input type='file' id='allegato' name='allegato'>"
				+ " Descrizione <input type='text' id='descrizione' name='descrizione' size='60'> Tipo <select id='tipoAllegato' name='tipoAllegato'>"
				+ "<option>FAE - Fattura di Esportazione</option><option>FAA - Fattura di acquisto</option><option>DIC - Dichiarazione</option><option>ALT - Altro documento</option></select>"
				+ "<input type='submit' id='btnSalva' value='Salva' disabled> <button type='button' id='btnAnnulla' onclick=\"location='/ptco/DettaglioPratica.action?codice=" + esc(codice) + "'\">Chiudi</button></form>"
				+ "<script>function verificaStatoSalva(){ document.getElementById('btnSalva').disabled = !(document.getElementById('allegato').value && document.getElementById('descrizione').value); }</script>");
	}

	/** verificaIDP: copies, visas and legalisations of the certificate and of each attachment; btnConferma sends it. */
	private String specifiche(String na, Chiamata ch) throws IOException {
		String codice = ch.campo("codice");
		Path d = pratica(na, codice);
		Map<String, String> p = Stato.leggi(d.resolve("pratica.properties"));
		List<String> al = allegati(p);
		if (ch.metodo.equals("POST")) {
			if (!p.get("stato").equals("in compilazione")) throw new IllegalArgumentException("pratica " + codice + " gia' inviata");
			int tot = CO + COPIA * num(ch.campo("copie")) + VISTO * num(ch.campo("visti")) + LEG * num(ch.campo("legalizzazioni"));
			Map<String, String> v = new LinkedHashMap<>();
			for (int i = 0; i < al.size(); i++) {
				tot += VISTO * num(ch.campo("visti_" + i)) + LEG * num(ch.campo("leg_" + i));
				v.put("allegato." + i + ".visti", ch.campo("visti_" + i));
				v.put("allegato." + i + ".legalizzazioni", ch.campo("leg_" + i));
			}
			Path fondo = stato.dir.resolve("fondo").resolve(Stato.nome(na) + ".properties");
			Map<String, String> f = Stato.leggi(fondo);
			String chiave = f.containsKey("diritti") || !f.containsKey("saldo") ? "diritti" : "saldo";
			double disp = Double.parseDouble(f.getOrDefault(chiave, "0").trim().replace(',', '.'));
			if (disp < tot) return pagina("Specifiche", menu() + "<div class='errore'>Diritti insufficienti sul fondo Telemaco.</div>");
			stato.aggiorna(fondo, Map.of(chiave, String.format(java.util.Locale.ROOT, "%.2f", disp - tot)));
			String oggi = LocalDate.now().format(GG);
			v.putAll(Map.of("stato", "Aperta", "spedita", oggi, "protocollo", "PTCO/" + codice, "importo", String.valueOf(tot),
					"copie", ch.campo("copie"), "visti", ch.campo("visti"), "legalizzazioni", ch.campo("legalizzazioni"),
					"proforma", ch.campo("proforma"), "postalizzazione", ch.campo("postalizzazione")));
			stato.aggiorna(d.resolve("pratica.properties"), v);
			stato.registra("certo pratica " + codice + " inviata, importo " + tot);
			return pagina("Pratica inviata", menu() + "<div id='actionmessage'><ul class='actionMessage'><li><span>La pratica " + esc(codice)
					+ " \u00e8 stata inviata con successo</span></li></ul></div>");
		}
		StringBuilder s = new StringBuilder(menu()).append("<form id='SalvaSpecificheAllegati' method='post' action='/ptco/Specifiche.action'>")
				.append("<input type='hidden' name='codice' value='").append(esc(codice)).append("'><table class='alternata'><tbody>")
				.append("<tr><th>Documento</th><th>Descrizione</th><th>Copie</th><th>Visti</th><th>Legalizzazioni</th></tr>")
				.append("<tr><td>Certificato di origine</td><td>").append(esc(codice)).append("</td><td><input name='copie' value='0' size='3'></td>")
				.append("<td><input name='visti' value='0' size='3'></td><td><input name='legalizzazioni' value='0' size='3'></td></tr>");
		for (int i = 0; i < al.size(); i++)
			s.append("<tr><td>").append(esc(p.get("allegato." + i + ".file"))).append("</td><td><input readonly size='60' value='").append(esc(al.get(i)))
					.append("'></td><td></td><td><input name='visti_").append(i).append("' value='0' size='3'></td><td><input name='leg_").append(i).append("' value='0' size='3'></td></tr>");
		s.append("</tbody></table><input type='checkbox' id='SalvaSpecificheAllegati_Proforma' name='proforma' value='S'> Proforma ")
				.append("<input type='checkbox' id='SalvaSpecificheAllegati_postalizzazione' name='postalizzazione' value='S'> Consegna postale ")
				.append("<input type='checkbox' id='SalvaSpecificheAllegati_PagamentoDifferito' name='differito' value='S'> Pagamento differito")
				.append("<p>Totale diritti: <span id='idSpan'>").append(CO).append("</span> euro</p>")
				.append("<input type='submit' id='btnConferma' value='Conferma e invia'></form><script>")
				.append("function n(e){ var v = parseInt(e.value, 10); return isNaN(v) || v < 0 ? 0 : v; }")
				.append("function calcolaImporto(){ var f = document.getElementById('SalvaSpecificheAllegati'), t = " + CO + " + " + COPIA + " * n(f.copie) + ")
				.append(VISTO + " * n(f.visti) + " + LEG + " * n(f.legalizzazioni);")
				.append(" for (var i = 0; f['visti_' + i]; i++) t += " + VISTO + " * n(f['visti_' + i]) + " + LEG + " * n(f['leg_' + i]);")
				.append(" document.getElementById('idSpan').innerHTML = t; }</script>");
		return pagina("Specifiche", s.toString());
	}

	private static int num(String s) {
		try {
			return Math.max(0, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The requests of na (optionally filtered by code) that were sent; stato Aperta, Chiusa or Respinta. */
	private String elenco(String na, String opzione, String filtro) throws IOException {
		StringBuilder righe = new StringBuilder();
		Path base = stato.dir.resolve("certo").resolve("pratiche");
		List<Path> tutte = Files.isDirectory(base) ? Files.list(base).sorted().toList() : List.of();
		for (Path d : tutte) {
			Map<String, String> p = Stato.leggi(d.resolve("pratica.properties"));
			String codice = d.getFileName().toString();
			if (!na.equals(p.get("na")) || p.getOrDefault("spedita", "").isEmpty()) continue;
			if (opzione.equals("codice_pratica") && !filtro.isBlank() && !codice.equalsIgnoreCase(filtro.trim())) continue;
			righe.append("<tr><td><a href='/ptco/DettaglioPraticaChiusa.action?codice=").append(esc(codice)).append("'>").append(esc(codice)).append("</a></td><td>CO</td><td>")
					.append(esc(p.getOrDefault("spedita", ""))).append("</td><td>").append(esc(p.getOrDefault("sportello", ""))).append("</td><td>")
					.append(esc(p.getOrDefault("protocollo", ""))).append("</td><td>").append(esc(p.getOrDefault("importo", ""))).append("</td><td>")
					.append(esc(p.get("stato"))).append("</td></tr>");
		}
		String lista = righe.length() == 0 ? "Nessun elemento disponibile."
				: "<table id='listaPraticheChiuseTable'><thead><tr><th>Codice</th><th>Tipo</th><th>Spedita</th><th>Sportello</th><th>Protocollo</th><th>Importo</th><th>Stato</th></tr></thead><tbody>" + righe + "</tbody></table>";
		return pagina("Pratiche inviate", menu() + "<form id='formRicercaPraticheChiuse' method='get' action='/ptco/PraticheChiuse.action'>"
				+ "<select id='idOpzione' name='opzione'><option value='data_invio'>Data invio</option><option value='codice_pratica'>Codice pratica</option></select>"
				+ " <input type='text' id='valoreFiltro' name='valoreFiltro'> <input type='submit' value='Cerca'></form><div id='divListeChiuse'>" + lista + "</div>");
	}

	private String dettaglioChiusa(String na, String codice) throws IOException {
		Map<String, String> p = Stato.leggi(pratica(na, codice).resolve("pratica.properties"));
		String st = p.getOrDefault("stato", ""), data = st.equalsIgnoreCase("Chiusa") ? p.getOrDefault("data_rilascio", "") : p.getOrDefault("data_respinta", "");
		String note = st.equalsIgnoreCase("Chiusa") ? "Numero di formulario assegnato: " + p.getOrDefault("numero_co", "") + " Diritti riscossi: "
				+ p.getOrDefault("diritti_riscossi", p.getOrDefault("importo", "")) + " \u20ac" : p.getOrDefault("note", "");
		return pagina("Dettaglio pratica", menu() + "<div id='divDettaglioPraticaChiusa'><table><tbody>"
				+ "<tr><td><b>Codice pratica</b> <span>" + esc(codice) + "</span></td></tr>"
				+ "<tr><td><b>Spedita in data</b> <span>" + esc(p.getOrDefault("spedita", "")) + "</span></td></tr>"
				+ "<tr><td><b>Protocollo</b> <span>" + esc(p.getOrDefault("protocollo", "")) + "</span><span>&nbsp;del:&nbsp;" + esc(p.getOrDefault("spedita", "")) + "</span></td></tr>"
				+ "<tr><td><b>Stato pratica allo sportello</b> <span>" + esc(st) + "</span> <span>" + esc(data) + "</span></td></tr>"
				+ "<tr><td><b>Annotazioni sportello</b><div><span>" + esc(note) + "</span></div></td></tr></tbody></table></div>");
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
