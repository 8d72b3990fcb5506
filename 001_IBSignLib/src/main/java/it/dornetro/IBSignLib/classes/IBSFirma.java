package it.dornetro.IBSignLib.classes;

import com.cryptware.jcryptoki.Cryptoki;
import com.cryptware.jdigitsign.DigitalSignerCryptoki;
import com.cryptware.jdigitsign.SignedDocument;
import com.cryptware.jdigitsign.SignerInfo;
import com.cryptware.jdigitsign.SimpleCertificateSelector;
import com.cryptware.jscapi.SmartCardManager;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;

import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.crypto.CryptoException;
import org.spongycastle.util.io.Streams;

/**
 * Signs and countersigns files with the smart card key. Each operation opens its own session on
 * the card's library and slot.
 */
public class IBSFirma {
	private IBSSmartCard sm;
	private String pin;
	private boolean inDebug = false;
	
	public IBSFirma(IBSSmartCard sm,String pin) {
		 
		setSmartCard(sm);
		setPin(pin);
	}
	/**
	 * Metodo che attiva tutte le librerie
	 */
	public static void activeLicense(){
		SmartCardManager.setLicense(ConstantKey.LICENSE_JSCAPI, ConstantKey.PRODUCT_JSCAPI);
		Cryptoki.licensee = ConstantKey.LICENSE_JCRYPTOKI;
		Cryptoki.productKey = ConstantKey.PRODUCT_JCRYPTOKI;
		DigitalSignerCryptoki.setLicense(ConstantKey.LICENSE_JDIGITSIGN, ConstantKey.PRODUCT_JDIGITSIGN);		
		
	}
	
	/**
	 * Metodo per aggiungere una controfirma
	 * @param si
	 * @param fileSorgente
	 * @param fileDestinazione
	 * @throws IOException
	 * @throws CryptoException
	 */
	public void addControfirma(SignerInfo si,String fileSorgente,String fileDestinazione) throws IOException, CryptoException{
		String errorSign = "";
		DigitalSignerCryptoki dsign = new DigitalSignerCryptoki(sm.getLibrary());
		
		// The session must be opened and logged in with the PIN before the card's private key can
		// be used.
		dsign.openSession(this.sm.getSlot());	
		dsign.login(this.getPin());
		SignedDocument sd = SignedDocument.fromInputStream(new FileInputStream(fileSorgente));
		SignedDocument controfirma = dsign.countersign(sd, si, new SimpleCertificateSelector(true),true,false,null);
		IBSFile.file_put_contents(fileDestinazione,controfirma.toByteArray(),false);
		dsign.logout();
	    dsign.closeSession();
	    dsign.finalize();
		System.gc();
		if(!errorSign.equals(""))
			throw new CryptoException(errorSign);
	}
	
	/**
	 * Apre la sessione con il digital signer
	 */
	public DigitalSignerCryptoki openLogin(){
		// The caller owns the returned signer and must release it through closeLogin.
		DigitalSignerCryptoki dsign = new DigitalSignerCryptoki(sm.getLibrary());
			
		dsign.openSession(this.sm.getSlot());	
		dsign.login(this.getPin());			
		return dsign;
		
	}
	
	/**
	 * Chiude la sessione con il digital signer
	 * @param dsign
	 */
	public void closeLogin(DigitalSignerCryptoki dsign){
		// Order matters: log out, then close the session, then release the signer.
		dsign.logout();
		dsign.closeSession();
		dsign.finalize();
	}	
	
	/**
	 * Metodo che applica la firma ad un file e la scrive su un file di destinazione
	 * @param fileSorgente
	 * @param fileDestinazione
	 * @throws IOException
	 * @throws CryptoException
	 */
	public void applySignature(String fileSorgente,String fileDestinazione) throws IOException, CryptoException{
		String errorSign = "";
		DigitalSignerCryptoki dsign = new DigitalSignerCryptoki(sm.getLibrary());
		
		dsign.openSession(this.sm.getSlot());	
		dsign.login(this.getPin());			
		SignedDocument sd = null;
			 
		if(this.isInDebug())
			System.out.println("sto firmando il file " + fileSorgente);
		// The whole file is read into memory before signing.
		byte[] fileread  = readFile(fileSorgente,"ISO-8859-1");
		sd = dsign.sign(fileread, new SimpleCertificateSelector(true), true, false,false, null );
		
		IBSFile.file_put_contents(fileDestinazione,sd.toByteArray(),false);
		dsign.logout();
	    dsign.closeSession();
	    dsign.finalize();
	    
		System.gc();
		if(!errorSign.equals("")){
			IBSAppUi.alert("Errore firma:"+errorSign);
			throw new CryptoException(errorSign);
			
		}
	}
	
	/**
	 * Reads the entire stream into a byte array.
	 */
	public static byte[] readFile(String filename,String enc) throws IOException {
	    return Streams.readAll(new FileInputStream(filename));
	}
	
	public IBSSmartCard getSmartCard() {
		return sm;
	}
	public void setSmartCard(IBSSmartCard sm) {
		this.sm = sm;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	
	/**
	 * Verifica che sia in modalità debug
	 * @return
	 */
	public boolean isInDebug() {
		return inDebug;
	}
	
	/**
	 * Attiva i vari messaggi per il debug
	 * @param inDebug
	 */
	public void setInDebug(boolean inDebug) {
		this.inDebug = inDebug;
	}
	
	
}
