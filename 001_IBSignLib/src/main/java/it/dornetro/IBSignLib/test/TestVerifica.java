/*
 * Reads a doubly wrapped .p7m file one layer at a time. Each pass calls getInfoFile on the current
 * name, then copies the file to that name minus its last .p7m suffix.
 */
package it.dornetro.IBSignLib.test;

import it.dornetro.IBSignLib.classes.IBSVerificaFirma;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;

public class TestVerifica {
	public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
		try {
			IBSVerificaFirma s = new IBSVerificaFirma("z:\\7005A1734B000000000000000000_richiesta.pdf.p7m.p7m");
			String filename="z:\\7005A1734B000000000000000000_richiesta.pdf.p7m.p7m";
			// Strips one ".p7m" envelope per pass, copying the file under the shorter name
			while(filename.lastIndexOf(".p7m")!= -1){
				s.getInfoFile(new File(filename), false);
				String t = filename;
				// Example: a name ending in pdf.p7m.p7m becomes pdf.p7m, then pdf, and the loop
				// stops.
				filename = filename.substring(0,filename.lastIndexOf(".p7m"));
				// Files.copy throws an IOException if the shorter name already exists, which ends
				// the loop.
				Files.copy(new File(t).toPath(),new File(filename).toPath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
