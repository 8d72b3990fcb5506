/*
 * STAND-IN (not part of the program): the state folder of the vendor service stand-in
 * (stubs.vendor.VendorServer). Every answer of the stand-in is read from here and every call
 * that changes something writes here; the layout is described at the top of VendorServer.java.
 */
package stubs.vendor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

final class Stato {
	static final String RICHIESTA = "richiesta.properties", ALLEGATI = "allegati.properties";

	final Path dir;

	Stato(Path dir) throws IOException {
		this.dir = dir.toAbsolutePath().normalize();
		for (String d : new String[] {"richieste", "avvisi", "fondo", "certo", "ricevuti"})
			Files.createDirectories(this.dir.resolve(d));
	}

	/** A single name (na, ng, file name): no separators, no "..". */
	static String nome(String s) {
		if (s == null || s.isBlank() || s.equals(".") || s.equals("..") || s.contains("/") || s.contains("\\"))
			throw new IllegalArgumentException("nome non valido: '" + s + "'");
		return s;
	}

	/** The properties of a file, in the file's order (empty when the file is missing). */
	static LinkedHashMap<String, String> leggi(Path f) throws IOException {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		if (!Files.isRegularFile(f)) return m;
		try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
			new Properties() {
				@Override
				public synchronized Object put(Object k, Object v) {
					m.put((String) k, (String) v);
					return super.put(k, v);
				}
			}.load(r);
		}
		return m;
	}

	/** Adds (or replaces) keys in a properties file, keeping the others. */
	synchronized void aggiorna(Path f, Map<String, String> valori) throws IOException {
		Properties p = new Properties();
		p.putAll(leggi(f));
		p.putAll(valori);
		Files.createDirectories(f.getParent());
		try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
			p.store(w, "written by the vendor service stand-in");
		}
	}

	Path cartella(String na, String ng) {
		return dir.resolve("richieste").resolve(nome(na)).resolve(nome(ng));
	}

	/** The folder of request ng (under na if there, else under any na); null if none. */
	Path trova(String na, String ng) throws IOException {
		nome(ng);
		if (!na.isEmpty() && Files.isRegularFile(cartella(na, ng).resolve(RICHIESTA))) return cartella(na, ng);
		try (Stream<Path> s = Files.list(dir.resolve("richieste"))) {
			return s.map(p -> p.resolve(ng)).filter(p -> Files.isRegularFile(p.resolve(RICHIESTA))).findFirst().orElse(null);
		}
	}

	static boolean aperta(Map<String, String> r) {
		String stato = r.getOrDefault("stato", "").trim();
		return stato.isEmpty() || stato.equalsIgnoreCase("in-firma");
	}

	/**
	 * The open requests of na (state empty or "in-firma"); with intermediario "S" also those of
	 * other na whose property "agenzia" is na. Each one as richieste/in-firma answers it.
	 */
	List<Map<String, Object>> richiesteAperte(String na, boolean intermediario, String base) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		List<Path> cartelle;
		try (Stream<Path> s = Files.list(dir.resolve("richieste"))) {
			cartelle = s.filter(Files::isDirectory).flatMap(d -> {
				try { return Files.list(d).toList().stream(); } catch (IOException e) { return Stream.empty(); }
			}).filter(p -> Files.isRegularFile(p.resolve(RICHIESTA))).sorted().toList();
		}
		int n = 0;
		for (Path c : cartelle) {
			String pna = c.getParent().getFileName().toString(), ng = c.getFileName().toString();
			Map<String, String> r = leggi(c.resolve(RICHIESTA));
			n++;
			boolean mia = pna.equals(na) || (intermediario && na.equals(r.getOrDefault("agenzia", "")));
			if (!mia || !aperta(r)) continue;
			String command = r.getOrDefault("command", "");
			if (command.equals("SEND_RCH")) // the stand-in's own transmission url
				command = "SEND_RCH=" + base + "sprint/trasmetti-rch?na=" + pna + "&ng=" + ng;
			Map<String, Object> j = new LinkedHashMap<>();
			j.put("id", Integer.parseInt(r.getOrDefault("id", String.valueOf(n)).trim()));
			j.put("ng", ng);
			j.put("na", pna);
			j.put("descr", r.getOrDefault("descr", ng));
			j.put("rag", r.getOrDefault("rag", ""));
			j.put("datai", r.getOrDefault("datai", ""));
			j.put("server", r.getOrDefault("server", "S"));
			j.put("command", command);
			j.put("proc", r.getOrDefault("proc", ""));
			out.add(j);
		}
		return out;
	}

	/** The attachments of a request: allegati.properties (nomefile=S|N, in order) or every other file, "S". */
	List<Map<String, Object>> allegati(Path c) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		Map<String, String> elenco = leggi(c.resolve(ALLEGATI));
		if (elenco.isEmpty()) {
			try (Stream<Path> s = Files.list(c)) {
				s.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
						.filter(f -> !f.endsWith(".properties")).sorted().forEach(f -> elenco.put(f, "S"));
			}
		}
		elenco.forEach((f, firma) -> {
			Map<String, Object> j = new LinkedHashMap<>();
			j.put("nomefile", f);
			j.put("firma", firma.trim().toUpperCase());
			out.add(j);
		});
		return out;
	}

	/** Stores a received file under ricevuti/<sub>/ and gives its path. */
	synchronized Path ricevi(String sub, String nomefile, byte[] dati) throws IOException {
		Path d = dir.resolve("ricevuti");
		for (String parte : sub.split("/")) if (!parte.isEmpty()) d = d.resolve(nome(parte));
		Files.createDirectories(d);
		Path f = d.resolve(nome(Path.of(nomefile.replace('\\', '/')).getFileName().toString()));
		Files.write(f, dati);
		return f;
	}

	/** Appends a line to ricevuti/registro.log (every change the stand-in makes). */
	synchronized void registra(String riga) throws IOException {
		Files.writeString(dir.resolve("ricevuti").resolve("registro.log"),
				java.time.LocalDateTime.now().withNano(0) + " " + riga + System.lineSeparator(), StandardCharsets.UTF_8,
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}
}
