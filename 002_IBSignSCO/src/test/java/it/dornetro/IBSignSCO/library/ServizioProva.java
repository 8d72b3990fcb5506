package it.dornetro.IBSignSCO.library;

import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.StringEncrypter;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.vendor.VendorServer;

/**
 * For the tests: the vendor service stand-in on 127.0.0.2 (the test JVM's hosts file, see pom.xml)
 * on a state folder, then what main and loadSettings prepare behind the licence check.
 */
public class ServizioProva {

	/**
	 * The order matters: the server starts first, then paths, log, encrypter and admin name are
	 * set, because testProxy needs them all.
	 */
	public static VendorServer avvia(Path stato, Path prog, String nameAdmin) throws Exception {
		// The server keystore sits in the folder of the hosts file the test JVM uses.
		Path run = Path.of(System.getProperty("jdk.net.hosts.file")).getParent();
		VendorServer s = VendorServer.avvia(stato, "127.0.0.2", 443, 80, run.resolve("server.p12"), "changeit".toCharArray());
		System.setProperty("jsse.enableSNIExtension", "false");
		variables.setPath(prog.toString());
		IBSLog.pathFileLog = variables.pathFileLog;
		variables.encript = new StringEncrypter("DES");
		variables.nameAdmin = nameAdmin;
		// Fails once here if the service cannot be reached, rather than in every test.
		if (!Util.testProxy(false)) throw new IllegalStateException("stand-in non raggiungibile");
		return s;
	}

	public static void scrivi(Path f, String testo) throws Exception {
		Files.createDirectories(f.getParent());
		Files.writeString(f, testo);
	}
}
