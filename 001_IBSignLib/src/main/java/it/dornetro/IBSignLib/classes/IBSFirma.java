package it.dornetro.IBSignLib.classes;

import com.cryptware.jcryptoki.Cryptoki;
import com.cryptware.jdigitsign.DigitalSignerCryptoki;
import com.cryptware.jdigitsign.SignedDocument;
import com.cryptware.jdigitsign.SignerInfo;
import com.cryptware.jdigitsign.SimpleCertificateSelector;
import com.cryptware.jscapi.SmartCardManager;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.crypto.CryptoException;
import org.spongycastle.util.io.Streams;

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
	 * @param files
	 * @param filed
	 * @throws IOException
	 * @throws CryptoException
	 */
	public void addControfirma(SignerInfo si,String files,String filed) throws IOException, CryptoException{
		String errorSign = "";
		DigitalSignerCryptoki dsign = new DigitalSignerCryptoki(sm.getLibrary());
		
		dsign.openSession(this.sm.getSlot());	
		dsign.login(this.getPin());
		SignedDocument sd = SignedDocument.fromInputStream(new FileInputStream(files));
		SignedDocument controfirma = dsign.countersign(sd, si, new SimpleCertificateSelector(true),true,false,null);
		IBSFile.file_put_contents(filed,controfirma.toByteArray(),false);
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
		dsign.logout();
		dsign.closeSession();
		dsign.finalize();
	}	
	
	/**
	 * Metodo che applica la firma ad un file e la scrive su un file di destinazione
	 * @param files
	 * @param filed
	 * @throws IOException
	 * @throws CryptoException
	 */
	public void applySignature(String files,String filed) throws IOException, CryptoException{
		String errorSign = "";
		DigitalSignerCryptoki dsign = new DigitalSignerCryptoki(sm.getLibrary());
		
		dsign.openSession(this.sm.getSlot());	
		dsign.login(this.getPin());			
		SignedDocument sd = null;
			 
		if(this.isInDebug())
			System.out.println("sto firmando il file " + files);
		byte[] fileread  = readFile(files,"ISO-8859-1");
		SimpleCertificateSelector simplecertficate = new SimpleCertificateSelector(true);
		sd = dsign.sign(fileread, simplecertficate, true, false,false, null );
		
		IBSFile.file_put_contents(filed,sd.toByteArray(),false);
		dsign.logout();
	    dsign.closeSession();
	    dsign.finalize();
	    
		System.gc();
		if(!errorSign.equals("")){
			IBSAppUi.alert("Errore firma:"+errorSign);
			throw new CryptoException(errorSign);
			
		}
	}
	
	public static byte[] readFile(String filename,String enc) throws IOException {
	    File file = new File(filename);
	    byte[] result = Streams.readAll(new FileInputStream(file));
	    return result;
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
