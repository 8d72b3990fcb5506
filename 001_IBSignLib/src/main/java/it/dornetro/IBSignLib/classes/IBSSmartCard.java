/*
 * Wraps one PKCS#11 token found by IBSToken and runs PIN and certificate operations on it through
 * jcryptoki. Each operation calls openAttach, which attaches the library, initializes it and opens
 * a session into the shared session field. It then works on that session and calls closeAttach to
 * close the session, finalize and detach. login differs: on success it leaves the session open
 * until logout. readCertificates converts every X.509 certificate object into a Certificato and
 * flags it by signature algorithm and key usage. readQualifiedCertificate picks from those
 * results.
 */
package it.dornetro.IBSignLib.classes;

import com.cryptware.jcryptoki.Cryptoki;
import com.cryptware.jcryptoki.CryptokiAttribute;
import com.cryptware.jcryptoki.CryptokiException;
import com.cryptware.jcryptoki.CryptokiObject;
import com.cryptware.jcryptoki.Session;
import com.cryptware.jcryptoki.Token;
import com.cryptware.jcryptoki.X509Certificate;

import it.dornetro.ibs.classes.lib.IBSAppUi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class IBSSmartCard {
	/**
	 * Filled in by IBSToken from the slot's TokenInfo; library is the path whose name openAttach
	 * attaches.
	 */
	private String readerName,library,manufacturer,label,model,serialNumber;
	private int slot,minPinLength,maxPinLength;
	private Token token;
	/**
	 * IBSToken gives the same Cryptoki instance to every card it builds, so operations on
	 * different cards share it.
	 */
	private Cryptoki cryptoki;
	/**
	 * Replaced by each openAttach; it is only valid between openAttach and closeAttach, or between
	 * a successful login and logout.
	 */
	private Session session;
	
	
	public IBSSmartCard(String name,Cryptoki cryptoki){
		setReaderName(name);
		setCryptoki(cryptoki);
	}
	
	/**
	 * Returns the setPIN code unchanged; the session is closed afterwards whatever the code is.
	 */
	public int changePin(String pinOld, String pinNew){
		this.openAttach();
		int ret = session.setPIN(pinOld, pinNew );
		closeAttach();
		return ret;
	}
	
	/**
	 * initPIN runs only when the PUK login returns 0; otherwise the login code is returned. Logout
	 * and closing happen in both cases.
	 */
	public int sbloccoPin(String puk, String pin){
		this.openAttach();
		// login as security officer with the PUK
		int ret = session.login( 0,puk);
		if(ret == 0){
			ret = session.initPIN(pin);
		}
		else
			System.out.println("puk incorrect");
		session.logout();
		closeAttach();
		return ret;
	}
	
	/**
	 * Only acts while logged in, and it closes the session without finalizing or detaching
	 * Cryptoki; it is the counterpart of a successful login.
	 */
	public void logout(){
		if(session.isLoggedIn()){
			session.logout();
			session.close();
		}
	}
	
	/**
	 * Logs in only to obtain the return code, then always logs out and closes everything.
	 */
	public int testPin(String pin){
		this.openAttach();
		int ret = session.login(1, pin);
		session.logout();
		closeAttach();
		return ret;
	}
	
	/**
	 * On success the session is returned still open and logged in, and the caller must end it with
	 * logout. On failure everything is closed and null is returned.
	 */
	public Session login(String pin){
		this.openAttach();			
		int ret = session.login( 1, pin);
		if(ret == 0)
			return session;
		System.out.println("errore login---->" + ret);
		closeAttach();
		return null;
	}
	
	/**
	 * Returns the first certificate, in token order, that is both qualified and marked for
	 * signature. If none qualifies it throws, even when certificates exist.
	 */
	public Certificato readQualifiedCertificate() throws CertificateException, IOException{
		Certificato[] certs = this.readCertificates();
		
		for(int i = 0; i < certs.length; i++){
			if(certs[i].isQualified() && certs[i].isForSignature()){
				return certs[i];
			}
		}
		
		throw new CertificateException("Nessun certificato qualificato e valido per la firma trovato");
		
	}
	
	
	
	public Certificato[] readCertificates() throws IOException, CertificateException{
		openAttach();
		
		ArrayList<CryptokiAttribute> template = new ArrayList<CryptokiAttribute>();
	
		// CKA_CLASS = CKO_CERTIFICATE
		template.add( new CryptokiAttribute(0, 1));
		// CKA_CERTIFICATE_TYPE = CKC_X_509
		template.add( new CryptokiAttribute(128, 0) );
		
		List<CryptokiObject> list = this.session.getObjects().find(template,2);
		// An empty result throws IOException before any parsing takes place.
		Certificato[] certs = new Certificato[list.size()] ;
			if ( list.size() == 0)
				throw new IOException("Certificato non trovato");
		for(int i = 0; i < list.size(); i++){
			
			    X509Certificate certificate = (X509Certificate) list.get(i);
			    
			    CertificateFactory certFactory = CertificateFactory
			      .getInstance("X.509");
			    InputStream in = new ByteArrayInputStream(certificate
			      .getValue());
			    
			    java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) certFactory
			      .generateCertificate(in);
		       
		     
			
		     
		    String sub = cert.getSubjectDN().getName();
		    // Every "CN" becomes "CNENTE", and only the text before the first ", " is kept.
		    // "CN=Root, O=Org, C=IT" therefore gives "CNENTE=Root".
		    String issuer = cert.getIssuerDN().getName().replace("CN","CNENTE").split(", ")[0];
		    
		    sub = sub.replace("2.5.4.46", "DNQ");
		    // Both validity dates are formatted in UTC as day/month/year with dotted time, then
		    // get the " (UTC Time)" suffix.
		    SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss");
		    formatoData.setTimeZone(TimeZone.getTimeZone("UTC"));
		    String validityBefore = formatoData.format(cert.getNotBefore())+" (UTC Time)";
		    String validityAfter = formatoData.format(cert.getNotAfter())+" (UTC Time)";
		    certs[i] = new Certificato(sub,issuer,validityBefore,validityAfter);
		    certs[i].addValue("ALG", cert.getSigAlgName());
		    // Case-insensitive prefix test, so "SHA256withRSA" qualifies and "SHA256withECDSA"
		    // does not. CONFORME is set in both branches.
		    if(cert.getSigAlgName().toLowerCase().startsWith("sha256withrsa") || cert.getSigAlgName().toLowerCase().startsWith("sha1withrsa") ){
		    	certs[i].setQualified(true);
			    certs[i].addValue("CONFORME", "Certificato Qualificato conforme alla normativa");
		    } else {
		    	certs[i].addValue("CONFORME", "Certificato non conforme alla normativa");
		    }
		    
		    // key usage bit 1 = nonRepudiation
		    boolean[] keyUsage = cert.getKeyUsage();
		    // getKeyUsage returns null when the certificate has no key usage extension; such
		    // certificates are treated as not for signature.
		    if(keyUsage != null && keyUsage[1]){
		    	certs[i].setForSignature(true);
		    	certs[i].addValue("CERTVALID", "Certificato valido per la firma");
		    }else{
		    	certs[i].addValue("CERTVALID", "Certificato non valido per la firma");
		    }
			
		}
		
		closeAttach();
		return certs;
	}
	
	/**
	 * setToken and setLibrary must already be called, which IBSToken does. A non-zero initialize
	 * result becomes a CryptokiException. A failure caused by UnsatisfiedLinkError is rethrown as
	 * that error; any other failure shows an alert and is rethrown.
	 */
	private void openAttach() throws UnsatisfiedLinkError{
		try{
			
			this.cryptoki.attach(getLibraryName(this.getLibrary()));
							
			System.out.println(this.getLibrary());
			int ret = cryptoki.initialize(true);
			
			if ( ret != 0 ) {
				System.out.println("Error " + ret );
				throw new CryptokiException(ret);
			}
			
			// CKF_SERIAL_SESSION | CKF_RW_SESSION
			session = token.openSession(6,
					null, null);
			
		}catch(Exception e){
			e.printStackTrace();
			if(e.getCause() instanceof java.lang.UnsatisfiedLinkError)
				throw new UnsatisfiedLinkError(e.getMessage());
			else
				IBSAppUi.alert("Errore generico----->" + e.getMessage(),true);
			throw e;
		}
	}
	
	/**
	 * The session is closed before finalize, and finalize runs before detach.
	 */
	private void closeAttach(){
		session.close();
		cryptoki.finalize(null);
		cryptoki.detach();
	}
	
	
	public String getReaderName() {
		return readerName;
	}
	public void setReaderName(String name) {
		this.readerName = name;
	}
	public String getLibrary() {
		return library;
	}
	public void setLibrary(String library) {
		this.library = library;
	}
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public int getMinPinLength() {
		return minPinLength;
	}
	
	public void setMinPinLength(int minPinLength) {
		this.minPinLength = minPinLength;
	}
	public int getMaxPinLength() {
		return maxPinLength;
	}
	public void setMaxPinLength(int maxPinLength) {
		this.maxPinLength = maxPinLength;
	}
	public Token getToken() {
		return token;
	}
	public void setToken(Token token) {
		this.token = token;
	}
	public Cryptoki getCryptoki() {
		return cryptoki;
	}
	public void setCryptoki(Cryptoki cryptoki) {
		this.cryptoki = cryptoki;
	}
	
	/**
	 * Removes ".dll" and ".so" wherever they occur, so "pkcs11.dll" becomes "pkcs11" and
	 * "libp11.so" becomes "libp11".
	 */
	private static String getLibraryName(String lib){
		return lib.replace(".dll", "").replace(".so", "");
	}
}
