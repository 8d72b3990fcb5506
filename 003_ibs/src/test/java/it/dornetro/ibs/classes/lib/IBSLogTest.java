/*
 * Checks that IBSLog appends tab-separated lines ending in CR LF, rotates the file once it grows
 * past maxLengthLogFile, and sends a notification mail to an in-process GreenMail SMTP server on a
 * dynamic port.
 */
package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * IBSLog scrive e ruota il log, e manda la mail di notifica (IBSEmailer) a un server SMTP
 */
class IBSLogTest {

	@Test
	void scriveERuotaIlLog(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("IBSignSCO.log");
		IBSLog.writeLog(log.toString(), "prima riga");
		// Each line ends with a tab, the message and CR LF.
		assertTrue(Files.readString(log).endsWith("\tprima riga\r\n"));
		long max = IBSLog.maxLengthLogFile;
		// A limit of 10 bytes is already exceeded by the first line, so the next write must rotate
		// the file; the static limit is restored in finally.
		IBSLog.maxLengthLogFile = 10;
		try {
			IBSLog.writeLog(log.toString(), "seconda riga");
		} finally {
			IBSLog.maxLengthLogFile = max;
		}
		assertEquals(2, dir.toFile().list().length); // il vecchio log: IBSignSCO_<data>.log
		// After rotation the current log holds only the new line.
		assertTrue(Files.readString(log).endsWith("\tseconda riga\r\n") && !Files.readString(log).contains("prima"));
	}

	@Test
	void mandaLaMail() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		smtp.setUser("notifiche@example.com", "utente", "segreta");
		// The SMTP port is passed as a system property; the test expects writeMail to pick it up,
		// since its own arguments carry no port.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		try {
			IBSLog.writeMail("notifiche@example.com", "127.0.0.1", "segreta", "utente", false, "IBSignSCO", "errore di prova");
			// Waits up to 5000 ms for exactly one message.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage m = smtp.getReceivedMessages()[0];
			assertEquals("Invio notifica per Log", m.getSubject());
			assertEquals("Acme IBSignSCO Servizio notifica errore", ((InternetAddress) m.getFrom()[0]).getPersonal());
			assertEquals("errore di prova", GreenMailUtil.getBody(m).trim());
		} finally {
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
