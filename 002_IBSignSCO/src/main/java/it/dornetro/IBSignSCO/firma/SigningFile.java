/*
 * Signs a list of files with a key on a PKCS#11 smart card, producing enveloping CAdES baseline-B
 * signatures over SHA-256, and reports progress to a wait dialog. firmaFiles opens the token with
 * the PIN and a slot read from the selected device string, and picks the non-repudiation key. It
 * checks the certificate's validity window, then writes each source file's signature to the
 * destination path with the same index. asyncFrase and addProg queue label and progress-bar
 * updates on the SWT UI thread, reading the dialog that firmaFiles stores, so that field must be
 * set before they run.
 */
package it.dornetro.IBSignSCO.firma;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import it.dornetro.IBSignSCO.firma.classes.Platform;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Display;

public class SigningFile {


	public Properties propImpGenOld;
	public Properties propArch;
	public Properties propArchWebCOa ;
	/**
	 * When true, source files are deleted, but only after every file has been signed and saved.
	 */
	public boolean cancellasorg = true;
	private dial_attesafirma dialFirma;


	/**
	 * listasorg and listadest are paired by index, so listadest needs at least as many entries.
	 * Returns true only if all files were signed and saved. Any DSSException outside the inner
	 * save block, from opening the token, signing or building data, reaches the outer catch, which
	 * shows the wrong-PIN alert and returns false.
	 */
	public boolean firmaFiles(final String listasorg[], String listadest[], String pin, dial_attesafirma dial) {
	    
	    this.dialFirma = dial;
				boolean esito = false;
	      			
  			// Routes commons-logging to its no-op logger, so library log output is dropped.
  			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
  			  		     
         	asyncFrase("Inizializzazione processo di firma");
        	addProg(1,listasorg.length,"");
        	asyncFrase("Apposizione firma digitale in corso...");

            final int tot = listasorg.length;
	        String lib = Platform.getSystemLibDir() + IOUtils.DIR_SEPARATOR + "bit4xpki.dll";
	        // The slot is the text after the last '#' in the selected device string, for example
	        // "reader#2" gives slot 2. It must parse as an integer.
	        String slot = StringUtils.substringAfterLast(variables.dispSelected, "#");

	        try (Pkcs11SignatureToken token = new Pkcs11SignatureToken(lib, new KeyStore.PasswordProtection(pin.toCharArray()), Integer.parseInt(slot))){
	            List<DSSPrivateKeyEntry> keys = token.getKeys();
	            // the signing key is the one whose certificate allows non-repudiation
	            DSSPrivateKeyEntry pk = null; 
	            // The break leaves only the inner loop, so when several keys carry the
	            // non-repudiation bit the last one found is used.
	            for (DSSPrivateKeyEntry entry : keys) {
	                for (KeyUsageBit c : entry.getCertificate().getKeyUsageBits()) {
	                    if(StringUtils.containsIgnoreCase(c.name(), "REPUDIATION")){
	                        pk = entry;
	                        break;
	                    }              
	                }
	            }

	            CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
	            CAdESService service = new CAdESService(commonCertificateVerifier);

	            CAdESSignatureParameters sp = new CAdESSignatureParameters();
	            sp.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
	            sp.setSignaturePackaging(SignaturePackaging.ENVELOPING);
	            sp.setDigestAlgorithm(DigestAlgorithm.SHA256);  //SHA256

	            sp.setSigningCertificate(pk.getCertificate());
	            sp.setCertificateChain(pk.getCertificateChain());
	            
	            DateFormat sdf  = new SimpleDateFormat("dd/MM/yyyy");
	            DateFormat sdfh = new SimpleDateFormat("HH:mm:ss");

	            Date notAfter = pk.getCertificate().getNotAfter();
	            Date notBefore = pk.getCertificate().getNotBefore();
	            // Compared against the certificate's notBefore/notAfter below, so an expired or
	            // not-yet-valid certificate stops the run before any file is touched.
	            Date signingDate = sp.bLevel().getSigningDate();

	            if (signingDate.after(notAfter)) {
	                IBSAppUi.alert(String.format("Il certificato di firma è scaduto il giorno %s alle ore %s", sdf.format(notAfter), sdfh.format(notAfter)), true);
	                return false;
	            }

	            if (signingDate.before(notBefore)) {
	                IBSAppUi.alert(String.format("Il certificato di firma sarà valido dal giorno %s", sdf.format(notBefore)), true);
	                return false;
	            }

	            // numFile runs one ahead of i so progress is 1-based: with tot 3 the dialog shows
	            // 1/3, 2/3, 3/3.
	            for (int i = 0, numFile=1; i < tot; i++, numFile++) {
	                    addProg(numFile,tot,listasorg[i]);
	                    DSSDocument toSignDocument = new FileDocument(listasorg[i]);
	                    ToBeSigned dataToSign = service.getDataToSign(toSignDocument, sp);
	                    SignatureValue signatureValue = token.sign(dataToSign, sp.getDigestAlgorithm(), pk);
	                    DSSDocument signedDocument = null;
	                    // A failure here returns false at once. Destinations already written stay
	                    // on disk, and no source is deleted, because deletion follows the loop.
	                    try {
	                        signedDocument = service.signDocument(toSignDocument, sp, signatureValue);
	                        signedDocument.save(listadest[i]);
	                    } catch (DSSException de){
	                        de.printStackTrace();
	                        return false;
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                        return false;
	                    }
	            }
	        	esito = true; 
	            asyncFrase("Fine apposizione firma digitale");

	            if (cancellasorg)
				{
	            	// Results of delete are ignored, so a file that cannot be removed is silently
	            	// kept.
	            	for (int i = 0; i < tot; i++) {
                        File fIn = new File(listasorg[i]);
                        fIn.delete();
                    }
				}
	            token.close();
				
	        } catch (DSSException e){
	        	esito = false;
	            IBSAppUi.alert("Codice PIN errato, riprovare (numero massimo tentativi: 3)", "PIN errato", true);
	        }
			return esito;
			
	}


		 /**
		  * Runs later on the UI thread, not at once; a null phrase leaves the label unchanged.
		  */
		 public void asyncFrase(final String frase)
			{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run() {
					if (frase != null)
					{dialFirma.lblFrase.setText(frase);}
				}
			});
			}
			public void addProg(final int i, final int tot, final String file)
			{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run() {
					// Integer division truncates, e.g. i=2, tot=3 gives 200/3 = 66 percent.
					int percent  = (100*i)/tot;
					dialFirma.lblPercent.setText(String.valueOf(i) + "/" + String.valueOf(tot));
					// Long paths are shortened to 40 characters with a "." in the middle.
					dialFirma.lblFirmaFile.setText("Firma file " + StringUtils.abbreviateMiddle(file, ".", 40));
					dialFirma.progFile.setSelection(percent);
					dialFirma.progFile.update();
				}
			});
			}

}
