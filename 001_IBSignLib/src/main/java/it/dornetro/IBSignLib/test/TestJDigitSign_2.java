/*
 * Signs a fixed text through a Cryptoki module, checks the signature and writes the signed
 * document to a .p7m file. The calls go in this order: license, module path, session, login, sign,
 * then close.
 */
package it.dornetro.IBSignLib.test;

import com.cryptware.jdigitsign.DigitalSignerCryptoki;
import com.cryptware.jdigitsign.QualifiedCertificateSelector;
import com.cryptware.jdigitsign.SignedDocument;

import java.io.FileOutputStream;

public class TestJDigitSign_2 {
    public static void main( String[] args )
    {
        try {
        	DigitalSignerCryptoki.setLicense("test", "YOUR_LICENSE_KEY");
			String module = DigitalSignerCryptoki.getMatchingCryptokiPath();
			DigitalSignerCryptoki dsign = new DigitalSignerCryptoki(module);
			dsign.openSession(0);
			dsign.login("YOUR_PIN");
			
			SignedDocument sd = dsign.sign("some text to sign".getBytes(), new QualifiedCertificateSelector());
			// The verify result is only printed, after the file has been written.
			int v = sd.verify();
			FileOutputStream fos = new FileOutputStream("D:\\pippo\\pdf\\test.p7m");
			fos.write(sd.toByteArray());
			fos.close();
			System.out.println( "verify simple "+v );
			dsign.closeSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
