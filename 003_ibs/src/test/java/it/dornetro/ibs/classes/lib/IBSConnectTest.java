/*
 * Runs the database helpers against a local MariaDB database named ibs, both over a direct
 * connection and through an HTTP host that the class starts once on a free loopback port. Each
 * test tags the rows it inserts with a System.nanoTime() suffix, so rows from earlier runs or from
 * other tests don't match its WHERE clauses. The same SELECT is compared across the two connection
 * kinds. Request counters, user and chamber lookup, and the software update flow (check, install,
 * MD5 rejection) are then driven through the shared host. The host and the update test share one
 * temporary directory.
 */
package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.dornetro.ibs.classes.rch.RCHUtils;
import it.dornetro.ibs.classes.rch.Richiesta;
import it.dornetro.ibs.classes.swUpd.DwlFileUpg;
import it.dornetro.ibs.classes.swUpd.dial_NumAggiornamenti;
import it.dornetro.ibs.classes.task.CallBack3Param;
import it.dornetro.ibs.classes.utente.Utente;
import it.dornetro.mysql.MYSQL;
import it.dornetro.mysql.RecordSet;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.vendor.VendorServer;

/**
 * Sul MariaDB avviato da stubs/db/setup.sh (database ibs, utente ibs/ibs):
 * IBSConnect diretto (porta "3306") e tramite l'host web del fornitore (porta "80", lo stand-in
 * VendorServer avviato qui su 127.0.0.1), RCHUtils, Utente/CCIAA, aggiornamento del software
 */
class IBSConnectTest {
	/**
	 * Shared by the host, which receives it at start, and by the update test, which writes its
	 * program, target and temp folders here along with the IBSUpg files it expects the host to
	 * serve.
	 */
	@TempDir
	static Path stato;
	static VendorServer web;
	/**
	 * Held as "address:port" because it is used both as the host argument of the web IBSConnect
	 * and inside the download URL.
	 */
	static String hostAp;

	@BeforeAll
	static void avviaHostWeb() throws Exception {
		// Binding port 0 makes the system pick a free port; the socket closes at the end of the
		// try block, so the port can be handed to the host.
		try (ServerSocket s = new ServerSocket(0)) {
			hostAp = "127.0.0.1:" + s.getLocalPort();
		}
		// substring(10) drops the ten characters of the loopback address and colon, leaving only
		// the port digits; for example ":51234" yields 51234.
		web = VendorServer.avvia(stato, "127.0.0.1", 0, Integer.parseInt(hostAp.substring(10)), null, null);
	}

	@AfterAll
	static void fermaHostWeb() {
		// Runs once after every test in the class, because the host is shared.
		web.ferma();
	}

	@Test
	void queryDirettaSuMariaDB() throws IOException, SQLException {
		IBSConnect conn = new IBSConnect("ibs", "localhost", "3306", "ibs", "ibs");
		// The nanoTime suffix gives each run its own admin name, so the SELECT below finds exactly
		// one row.
		String admin = "T" + System.nanoTime();
		// The doubled quote is the SQL escape for a single quote, so the stored name is Ditta
		// l'Esempio, which is checked a few lines below.
		conn.query("INSERT INTO wc01a (wc01a_NameAdmin, wc01a_Rag1) VALUES ('" + admin + "', 'Ditta l''Esempio')");
		conn.query("SELECT IDwc01a AS id, wc01a_Rag1 AS rag FROM wc01a WHERE wc01a_NameAdmin = '" + admin + "'");
		// getRows reports the row count of the most recent query, here the SELECT.
		assertEquals(1, conn.getRows());
		assertEquals("Ditta l'Esempio", conn.getRecordSet().getValue(0, "rag"));
		String id = conn.getRecordSet().getValue(0, "id");

		// nuovi numeri di richiesta dal contatore della ditta
		assertEquals(id + "A1B", RCHUtils.nuovonomegenerale(conn, admin));
		// Both helpers read the same counter for the company: nuovonomegenerale has just taken
		// number 1 (id + "A1B"), so the next request number is 2.
		assertEquals(2L, Richiesta.NuovoNumeroRCH(conn, admin));
		assertFalse(RCHUtils.nuovoIDwuk(conn, admin).isEmpty());

		// A failing query is expected to throw SQLException and to leave its message in getError.
		assertThrows(SQLException.class, () -> conn.query("SELECT colonna_inesistente FROM wc01a"));
		assertFalse(conn.getError().isEmpty());
		conn.disconnetti();
	}

	@Test
	void stessaQueryNeiDueModi() throws IOException, SQLException {
		IBSConnect diretta = new IBSConnect("ibs", "localhost", "3306", "ibs", "ibs");
		IBSConnect web80 = new IBSConnect("ibs", hostAp, "localhost");
		String admin = "W" + System.nanoTime();
		// In the Java literal, \\t, \\\\ and \\r\\n reach MariaDB as \t, \\ and \r\n, which it
		// stores as a tab, one backslash and CR LF; the expected value at the next assertion
		// checks that these survive the web path.
		web80.query("INSERT INTO wc01a (wc01a_NameAdmin, wc01a_Rag1) VALUES ('" + admin + "', 'Ditta\\tcon \\\\ e\\r\\na capo')");
		// A column that is always NULL, plus wc01a_NG, which is never set on the new row, show how
		// each path represents missing values.
		String q = "SELECT IDwc01a AS id, wc01a_Rag1 AS rag, wc01a_NG AS ng, NULL AS nulla FROM wc01a WHERE wc01a_NameAdmin = '" + admin + "'";
		RecordSet a = diretta.query(q), b = web80.query(q);
		assertEquals(1, web80.getRows());
		assertEquals("Ditta\tcon \\ e\r\na capo", b.getValue(0, "rag"));
		// Every column must match between the direct and web result sets, including the NULL one.
		for (String col : new String[] {"id", "rag", "ng", "nulla"})
			assertEquals(a.getValue(0, col), b.getValue(0, col));

		// numero di richiesta e chiave univoca tramite l'host web (MYSQL)
		MYSQL my = web80.getConn80();
		// Here the order is reversed from the direct test: the request number comes first (1) and
		// the general name then uses the next value, giving id + "A2B".
		assertEquals(1L, RCHUtils.NuovoNumeroRCH(my, admin));
		assertEquals(a.getValue(0, "id") + "A2B", RCHUtils.nuovonomegenerale(my, admin));
		assertFalse(RCHUtils.nuovoIDwuk(my, admin).isEmpty());

		// This call is not wrapped in assertThrows, so MYSQL.query is expected to report the error
		// through getError, whereas IBSConnect.query throws.
		my.query("SELECT colonna_inesistente FROM wc01a");
		assertTrue(my.getError().contains("colonna_inesistente"));
		assertThrows(SQLException.class, () -> web80.query("SELECT colonna_inesistente FROM wc01a"));
		diretta.disconnetti();
	}

	@Test
	void utenteECameraDalleTabelle() throws IOException, SQLException {
		IBSConnect conn = new IBSConnect("ibs", "localhost", "3306", "ibs", "ibs");
		String ag = "A" + System.nanoTime();
		// REPLACE lets the fixed codes TMI and TTO be written again on every run.
		conn.query("REPLACE INTO wc01c (wc01c_CodDistr, wc01c_CCIAA) VALUES ('TMI', 'CCIAA di Milano'), ('TTO', 'CCIAA di Torino')");
		// One agency row (Agenzia 'S') and two companies that point to it through
		// wc01a_NameAdminAgenzia; the second company uses district TTO and has Certo set to 'S'.
		conn.query("INSERT INTO wc01a (wc01a_NameAdmin, wc01a_Rag1, wc01a_CodDistr, wc01a_Agenzia, wc01a_Certo, wc01a_NameAdminAgenzia) VALUES"
				+ " ('" + ag + "', 'Agenzia Prova', 'TMI', 'S', 'N', ''), ('" + ag + "1', 'Ditta Uno', 'TMI', 'N', 'N', '" + ag + "'),"
				+ " ('" + ag + "2', 'Ditta Due', 'TTO', 'N', 'S', '" + ag + "')");
		// INSERT ... SELECT fetches the agency's id, so the single user is attached to the agency,
		// with admin flag 'S' and trustee string '1011'.
		conn.query("INSERT INTO wc01u (wc01u_IDwc01a, wc01u_CodUtente, wc01u_Nome, wc01u_Admin, wc01u_Trustee)"
				+ " SELECT IDwc01a, '" + ag + "u', 'Mario Rossi', 'S', '1011' FROM wc01a WHERE wc01a_NameAdmin = '" + ag + "'");
		// Column aliases shared by both queries, so the user row and the company rows reach Utente
		// with the same names.
		String ditta = "a.wc01a_Rag1 AS ragDitta, a.wc01a_CodDistr AS codDistr, a.wc01a_NameAdmin AS nameAdmin, a.wc01a_Agenzia AS isAgenzia,"
				+ " a.wc01a_Certo AS certo, a.wc01a_NameAdminAgenzia AS nameAdminAgenzia, a.wc01a_Trustee AS trusteeDitta,"
				+ " a.wc01a_TipoPag AS tipoPag, a.IDwc01a AS idwc01a, a.wc01a_Sospesa AS sospeso";
		RecordSet agenzia = conn.query("SELECT u.IDwc01u AS id, u.wc01u_CodUtente AS codUtente, u.wc01u_Nome AS nome, u.wc01u_Admin AS isAdmin,"
				+ " u.wc01u_Trustee AS trusteeUser, " + ditta + " FROM wc01u u JOIN wc01a a ON a.IDwc01a = u.wc01u_IDwc01a"
				+ " WHERE u.wc01u_CodUtente = '" + ag + "u'");
		// Ordering by id keeps the insertion order, so index 1 is Ditta Due.
		RecordSet ditte = conn.query("SELECT " + ditta + " FROM wc01a a WHERE a.wc01a_NameAdminAgenzia = '" + ag + "' ORDER BY a.IDwc01a");

		Utente u = new Utente(agenzia, ditte, conn);
		assertEquals("Mario Rossi", u.getNomeUtente());
		assertTrue(u.isAgenzia() && u.isAdministrator() && u.getPermessoUtente(2) && !u.getPermessoUtente(1));
		// The chamber name is expected to come from wc01c through the agency's district code TMI.
		assertEquals("CCIAA di Milano", u.getDatiCCIAA().getNomeCCIAA());
		// Index 1 of the companies result set, the one with district TTO and Certo 'S'.
		Utente due = u.getUtente(1);
		assertEquals("Ditta Due", due.getRag1());
		assertEquals("Agenzia Prova", due.getNomeAgenzia());
		assertEquals("CCIAA di Torino", due.getDatiCCIAA().getNomeCCIAA());
		assertTrue(due.isUseCerto());
		assertEquals(ditte.getValue(1, "idwc01a"), due.getIDwc01a());
		conn.disconnetti();
	}

	@Test
	void aggiornamentoTrovatoScaricatoEControllato() throws Exception {
		IBSConnect conn = new IBSConnect("ibs", hostAp, "localhost");
		// The buffer is smaller than the 2500-byte blob file; it is set back to 65536 at the end
		// of the test.
		conn.setBufferSize(1000);
		String g = "G" + System.nanoTime(), url = "http://" + hostAp + "/IBSUpg/download.php";
		// upg is not created here; the install is expected to create it and the lib subfolder.
		Path prog = Files.createDirectories(stato.resolve("prog")), upg = stato.resolve("upg"), temp = Files.createDirectories(stato.resolve("temp"));
		byte[] uno = "uno, versione 2\n".getBytes(), due = new byte[2500], quattro = "invariato".getBytes();
		for (int i = 0; i < due.length; i++)
			due[i] = (byte) (i * 7);
		// Installed state: due.dat holds older content, quattro.txt already matches its record and
		// uno.txt is absent, so two files need updating.
		Files.write(prog.resolve("due.dat"), "versione 1".getBytes());
		Files.write(prog.resolve("quattro.txt"), quattro);
		// uno.txt compresso sull'host web, cartella lib/; due.dat nel campo blob; quattro.txt gia' aggiornato
		Path zip = Files.createDirectories(stato.resolve("IBSUpg/" + g + "/lib")).resolve("uno.txt.zip");
		// The archive holds a single entry, uno.txt, and sits under the group's lib folder on the
		// host.
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("uno.txt"));
			z.write(uno);
		}
		String ins = "INSERT INTO files (Applicazione, NomeFile, PathDest, MD5str, MD5Zip, Zip, fileAtBlob, UrlDwl, file) VALUES ('" + g + "', ";
		// A zipped file carries two checksums: MD5str for the extracted content and MD5Zip for the
		// archive as stored.
		conn.query(ins + "'uno.txt', 'lib/', '" + md5(uno) + "', '" + md5(Files.readAllBytes(zip)) + "', 'S', 'N', '" + url + "', NULL)");
		// due.dat has no URL; its bytes are written as a hexadecimal blob literal X'...' and
		// fileAtBlob is set to 'S'.
		conn.query(ins + "'due.dat', '', '" + md5(due) + "', '', 'N', 'S', '', X'" + HexFormat.of().formatHex(due) + "')");
		conn.query(ins + "'quattro.txt', '', '" + md5(quattro) + "', '', 'N', 'N', '" + url + "', NULL)");

		IBSSwUpg upd = new IBSSwUpg(conn, "IBSignSCO.exe", prog.toString(), upg.toString(), g);
		// Two updates are expected: uno.txt (missing) and due.dat (changed), but not quattro.txt.
		assertEquals(2, new dial_NumAggiornamenti(new Shell(), SWT.NONE).open(new String[0], upd, temp.resolve("agg.bat").toString(), "Aggiornamento"));
		upd.executeUpdate(upg.toString(), temp.toString(), "", "", "", "");
		// PathDest "lib/" places uno.txt in a subfolder of the target directory.
		assertArrayEquals(uno, Files.readAllBytes(upg.resolve("lib/uno.txt")));
		assertArrayEquals(due, Files.readAllBytes(upg.resolve("due.dat")));
		// A new IBSSwUpg built after the install is expected to find nothing left to update.
		assertEquals(0, new IBSSwUpg(conn, "IBSignSCO.exe", prog.toString(), upg.toString(), g).checkUpdate());

		// un file il cui MD5 non corrisponde viene rifiutato
		Files.write(stato.resolve("IBSUpg/" + g + "/tre.txt"), "contenuto alterato".getBytes());
		// The recorded MD5 belongs to different content than the file placed on the host, so the
		// download must fail its integrity check.
		conn.query(ins + "'tre.txt', '', '" + md5("contenuto atteso".getBytes()) + "', '', 'N', 'N', '" + url + "', NULL)");
		IBSSwUpg upd2 = new IBSSwUpg(conn, "IBSignSCO.exe", prog.toString(), upg.toString(), g);
		assertEquals(1, upd2.checkUpdate());
		// Callbacks that do nothing, since only the string returned by call is checked.
		DwlFileUpg dwl = new DwlFileUpg(upd2.getFileagg(), new CallBack3Param<Integer, String, Object>() {
			public void onStart(Integer n) { }
			public void onSucces(String e) { }
			public void onError(Exception e) { }
			public void onProgress(Object p) { }
		});
		dwl.setConn(conn);
		dwl.setPathProg(prog.toString());
		dwl.setPathTemp(temp.toString());
		dwl.setPathUpg(upg.toString());
		dwl.setHostproxy("");
		dwl.setGruppo(g);
		// An empty checksum map; every other path the download needs is set explicitly beforehand.
		dwl.setMd5File(new HashMap<>());
		// The failure comes back as the returned text, with a code and the file name, not as an
		// exception.
		assertEquals("[X01B] Errore: File tre.txt non integro\n", dwl.call());
		conn.setBufferSize(65536);
	}

	@Test
	void ltrimTogliGliSpaziASinistra() {
		assertEquals("RCH 12 ", RCHUtils.ltrim("  RCH 12 "));
	}

	/**
	 * Lowercase hexadecimal MD5, the same form the files table stores in MD5str and MD5Zip.
	 */
	private static String md5(byte[] b) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
	}
}
