/*
 * Starts small HttpServer instances on loopback ports to check a multipart upload of two files and
 * a GET sent through an authenticating HTTP proxy. Each server is stopped in finally, and the
 * proxy test also clears the JVM-wide proxy settings.
 */
package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * IBSHttp.uploadFile manda piu' file in un solo corpo multipart; al proxy arrivano le credenziali
 */
class IBSHttpTest {

	@Test
	void caricaPiuFile(@TempDir Path dir) throws Exception {
		// il server risponde con le parti che precedono il delimitatore di chiusura "--boundary--"
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the boundary from the text after "boundary=" (nine characters) in Content-Type and
		// echoes back everything before the closing delimiter, so both file bodies must appear in
		// the reply.
		srv.createContext("/", ex -> {
			String tipo = ex.getRequestHeaders().getFirst("Content-Type");
			// ISO_8859_1 keeps each byte as one character, so the byte offsets found by indexOf
			// match the raw body.
			String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] r = corpo.substring(0, corpo.indexOf("--" + tipo.substring(tipo.indexOf("boundary=") + 9) + "--"))
					.getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		srv.start();
		try {
			Files.writeString(dir.resolve("uno.p7m"), "contenuto uno");
			Files.writeString(dir.resolve("due.p7m"), "contenuto due");
			Hashtable<String, String> par = new Hashtable<String, String>();
			par.put("func", "save_file");
			// Empty proxy fields and false, so the upload goes straight to the local server.
			String risposta = new IBSHttp("", "", "", "", false).uploadFile(
					"http://127.0.0.1:" + srv.getAddress().getPort() + "/index.php", par,
					new String[] { "file1", "file2" },
					new String[] { dir.resolve("uno.p7m").toString(), dir.resolve("due.p7m").toString() });
			assertTrue(risposta.contains("contenuto uno") && risposta.contains("contenuto due"), risposta);
		} finally {
			srv.stop(0);
		}
	}

	@Test
	void passaDalProxyConLeCredenziali() throws Exception {
		// il proxy risponde da se': indirizzo chiesto e credenziali ricevute
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A client that talks to a proxy sends the absolute URL as the request target, so the echo
		// shows the full address and the Proxy-Authorization header received.
		proxy.createContext("/", ex -> {
			byte[] r = (ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization")).getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		proxy.start();
		try {
			// The .invalid domain is reserved and never resolves, so the answer can only come from
			// the proxy.
			String risposta = new IBSHttp("127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "mario", "segreta", true)
					.getStringFromUrl("http://sito.invalid/test/proxy");
			// Basic authentication is the Base64 of "user:password".
			assertEquals("http://sito.invalid/test/proxy Basic " + Base64.getEncoder().encodeToString("mario:segreta".getBytes()), risposta);
		} finally {
			proxy.stop(0);
			// The proxy host property and the default Authenticator apply to the whole JVM;
			// clearing them keeps later tests from going through this proxy.
			System.clearProperty("proxyHost");
			Authenticator.setDefault(null);
		}
	}
}
