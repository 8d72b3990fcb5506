/*
 * STAND-IN (not part of the program) for two pages of the vendor's web host, served by
 * stubs.vendor.VendorServer on any host name:
 *   - POST /mysql.php, the database end of 003 it.dornetro.mysql.MYSQL (IBSConnect port "80"):
 *     runs the SQL on the MariaDB server named by field "host" (hostMy, default localhost:3306),
 *     database "db", as the web host's own user (system properties stubs.webhost.user /
 *     stubs.webhost.pass, default ibs / ibs, the test values of stubs/db/setup.sh), and answers
 *     in the protocol written at the top of MYSQL.java (rows as text, a blob in parts);
 *   - POST func=download_file, coduc=IBSUpg/<gruppo>[/<PathDest>], f=<file> (003 DwlFileUpg, at the
 *     url of column UrlDwl of table files): the bytes of STATE_DIR/<coduc>/<f>.
 */
package stubs.vendor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

final class WebHostMySQL {
	private WebHostMySQL() { }

	/** The answer of /mysql.php: 200 with the result, 500 with the database's error text. */
	static VendorServer.Risposta mysql(Chiamata c) {
		String host = c.campo("host").isBlank() ? "localhost" : c.campo("host").trim();
		String url = "jdbc:mariadb://" + host + (host.contains(":") ? "" : ":3306") + "/" + c.campo("db") + "?jdbcCompliantTruncation=false";
		try (Connection conn = DriverManager.getConnection(url, System.getProperty("stubs.webhost.user", "ibs"),
				System.getProperty("stubs.webhost.pass", "ibs")); Statement st = conn.createStatement()) {
			switch (c.campo("func")) {
				case "connetti" -> {
					return VendorServer.Risposta.testo(200, "OK");
				}
				case "query" -> {
					StringBuilder out = new StringBuilder();
					if (!st.execute(c.campo("query"))) return VendorServer.Risposta.testo(200, "0\t" + st.getUpdateCount() + "\n");
					StringBuilder righe = new StringBuilder();
					int n = 0;
					try (ResultSet rs = st.getResultSet()) {
						ResultSetMetaData md = rs.getMetaData();
						for (int i = 1; i <= md.getColumnCount(); i++) out.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
						while (rs.next()) {
							n++;
							for (int i = 1; i <= md.getColumnCount(); i++) righe.append(i > 1 ? "\t" : "").append(valore(rs.getString(i)));
							righe.append('\n');
						}
					}
					return VendorServer.Risposta.testo(200, n + "\t0\n" + out + "\n" + righe);
				}
				case "blob" -> {
					long offset = Long.parseLong(c.campo("offset")), len = Long.parseLong(c.campo("len"));
					try (ResultSet rs = st.executeQuery(c.campo("query"))) {
						if (!rs.next()) return VendorServer.Risposta.testo(500, "nessuna riga");
						byte[] b = rs.getBytes(1);
						if (b == null) return VendorServer.Risposta.testo(500, "campo NULL");
						int da = (int) Math.min(offset, b.length), a = (int) Math.min(b.length, offset + len);
						return new VendorServer.Risposta(200, "application/octet-stream", Arrays.copyOfRange(b, da, a));
					}
				}
				default -> {
					return VendorServer.Risposta.testo(400, "func sconosciuta: " + c.campo("func"));
				}
			}
		} catch (SQLException | RuntimeException e) {
			return VendorServer.Risposta.testo(500, String.valueOf(e.getMessage()));
		}
	}

	/** A file of the update folder STATE_DIR/IBSUpg/... (download_file of DwlFileUpg). */
	static VendorServer.Risposta file(Path stato, Chiamata c) throws java.io.IOException {
		Path base = stato.resolve("IBSUpg").normalize();
		Path f = stato.resolve(c.campo("coduc")).resolve(c.campo("f")).normalize();
		if (!f.startsWith(base) || !Files.isRegularFile(f))
			return VendorServer.Risposta.testo(404, "ERRORE: file " + c.campo("coduc") + "/" + c.campo("f") + " non trovato");
		return new VendorServer.Risposta(200, "application/octet-stream", Files.readAllBytes(f));
	}

	// a value in the answer's form: \N for NULL; backslash, tab, newline, return escaped
	private static String valore(String v) {
		if (v == null) return "\\N";
		return v.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}
}
