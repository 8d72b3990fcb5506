package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.dornetro.ibs.classes.rch.RCHUtils;
import it.dornetro.ibs.classes.rch.Richiesta;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Job 17: IBSConnect su porta diversa da "80" (MySQL diretto, RecordSet) e RCHUtils
 * sul MariaDB avviato da stubs/db/setup.sh (database ibs, utente ibs/ibs)
 */
class IBSConnectTest {

	@Test
	void queryDirettaSuMariaDB() throws IOException, SQLException {
		IBSConnect conn = new IBSConnect("ibs", "localhost", "3306", "ibs", "ibs");
		String admin = "T" + System.nanoTime();
		conn.query("INSERT INTO wc01a (wc01a_NameAdmin, wc01a_Rag1) VALUES ('" + admin + "', 'Ditta l''Esempio')");
		conn.query("SELECT IDwc01a AS id, wc01a_Rag1 AS rag FROM wc01a WHERE wc01a_NameAdmin = '" + admin + "'");
		assertEquals(1, conn.getRows());
		assertEquals("Ditta l'Esempio", conn.getRecordSet().getValue(0, "rag"));
		String id = conn.getRecordSet().getValue(0, "id");

		// nuovi numeri di richiesta dal contatore della ditta
		assertEquals(id + "A1B", RCHUtils.nuovonomegenerale(conn, admin));
		assertEquals(2L, Richiesta.NuovoNumeroRCH(conn, admin));
		assertFalse(RCHUtils.nuovoIDwuk(conn, admin).isEmpty());

		assertThrows(SQLException.class, () -> conn.query("SELECT colonna_inesistente FROM wc01a"));
		assertFalse(conn.getError().isEmpty());
		conn.disconnetti();
	}
}
