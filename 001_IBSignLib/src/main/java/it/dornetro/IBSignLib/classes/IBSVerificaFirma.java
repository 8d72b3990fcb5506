/*
 * Reads a CMS/PKCS#7 signed file, writes out its signed content, and describes each signature and
 * counter-signature as a Certificato record. The constructor registers the BouncyCastle provider
 * and parses the file into a SignedDocument. If parsing fails, it clears the integrity flag and
 * leaves sd null, so extraction and signature reading depend on a successful parse. readSignature
 * returns a flat array and readTreeSignature a tree; both walk every signer and recurse into its
 * counter-signatures, and toCertificato builds each record from the signer certificate, the
 * signing time and the verification bit mask. getInfoFile is a separate path that parses raw or
 * Base64-decoded bytes with BouncyCastle CMSSignedData.
 */
package it.dornetro.IBSignLib.classes;

import com.cryptware.jdigitsign.SignedDocument;
import com.cryptware.jdigitsign.SignerInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class IBSVerificaFirma {
	private String filep7m;
    private SignedDocument sd;
    /**
     * Starts empty and grows by one element per record, and it is never reset, so each
     * readSignature call appends its records after those of earlier calls.
     */
    private Certificato[] certs = new Certificato[]{};
    private TreeNodeCert treeCert;

    /**
     * Stays true unless the constructor fails to parse the file.
     */
    private boolean integro = true;
    
	public IBSVerificaFirma(String f) throws FileNotFoundException {
		Security.addProvider(new BouncyCastleProvider());

		setFilep7m(f);

        FileInputStream in = new FileInputStream(getFilep7m());
        try {
            sd = SignedDocument.fromInputStream(in);
        } catch (Exception e) {
        	setIntegro(false);
        }
    }
	
	public String getFileOrig() {
		// Cuts the path at the first ".p7m", so "doc.pdf.p7m" gives "doc.pdf"; without ".p7m",
		// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		return  filep7m.substring(0,filep7m.indexOf(".p7m"));
	}
	public boolean estraiFile(String dest) throws IOException {
		Random numero = new Random(); 
		numero.nextInt(5000);
		
		// Creates any missing parent directories; a bare file name has no parent and is written
		// relative to the working directory.
		String parent = (new File(dest)).getParent();
		if (parent != null) {
			File dir = new File(parent);
			if (!dir.exists()) dir.mkdirs();
		}
		
		FileOutputStream fos = new FileOutputStream(dest);
		fos.write(sd.getPlainText());
		fos.close();

		// Failures surface only as IOException, so a normal return always yields true.
		return true; 
    }	

	public Certificato[] readSignature() { 
		
		
        for (int i = 0; i < sd.getSignersCount(); i++) {
        	SignerInfo signInfo = sd.getSignerInfo(i);
			// Top-level signers get a null counter-signature name, so their records get no
			// CONTROFIRMA entry.
			getControfirme(signInfo,null);
        }
        return certs;
		
	}
	public TreeNodeCert readTreeSignature() { 
		// Builds a fresh root on every call, with one child per top-level signer.
		treeCert = new TreeNodeCert();
        for (int i = 0; i < sd.getSignersCount(); i++) {
        	SignerInfo signInfo = sd.getSignerInfo(i);
			TreeNodeCert figlio = new TreeNodeCert(signInfo);
			if (signInfo.getCounterSignaturesCount()>0) getTreeControfirme(signInfo,figlio);
			treeCert.addChildren(figlio); 
        }
 
        return treeCert;
		
	}
	
	/**
	 * Visits in depth-first pre-order: the signer's record comes first, then each
	 * counter-signature, which is tagged with the CN of the signer it countersigns.
	 */
	private void getControfirme(SignerInfo signInfo,String controFirma) {
		Certificato cc = toCertificato(signInfo,controFirma);
		addToCertArray(cc);
		for (int j = 0; j < signInfo.getCounterSignaturesCount();j++) {
			getControfirme(signInfo.getCounterSignature(j),cc.getValue("CN"));
		}
	}
	private void getTreeControfirme(SignerInfo signInfo,TreeNodeCert nodo) {
		
		for (int j = 0; j < signInfo.getCounterSignaturesCount();j++) {
			// Each counter-signature node stores the CN of the signer it countersigns, and that
			// child becomes the parent for the next level.
			String cn = getCN(signInfo);
			TreeNodeCert figlio = new TreeNodeCert(signInfo.getCounterSignature(j),cn); 
			nodo.addChildren(figlio);
			getTreeControfirme(signInfo.getCounterSignature(j),figlio);
		}
	}	
	
	/**
	 * Copies the n existing entries into a new array of n+1 and puts val last.
	 */
	public void addToCertArray(Certificato val) {
        Certificato[] tmp = new Certificato[certs.length + 1];
        System.arraycopy(certs, 0, tmp, 0, this.certs.length);
        tmp[certs.length] = val;
        certs = tmp;
        tmp = null;
    }

	public static String getCN(SignerInfo signInfo) {
		X509Certificate cert = null;
        String sub;
		
        cert = signInfo.getSignerCertificate();
        sub = cert.getSubjectDN().getName();
    	
    	// Splits the subject DN on commas and returns the first CN value, so "CN=Alfa, O=Beta"
    	// gives "Alfa"; with no CN it returns an empty string.
    	String[] campi = sub.split(Certificato.getRegex(","));
    	for (int i = 0; i < campi.length; i++) { 
    		String chiaveValore[] = campi[i].trim().split(Certificato.getRegex("="));
			if ( chiaveValore[0].toUpperCase().equals("CN") ) return chiaveValore[1];
		}
        return "";
	}
	
	
	public static Certificato toCertificato(SignerInfo signInfo,String controFirma) {
		X509Certificate cert = null;
        String sub;
		
        cert = signInfo.getSignerCertificate();
        sub = cert.getSubjectDN().getName();
        // Renames CN to CNENTE and keeps only the text before the first ", ", so "CN=Root CA, O=X"
        // becomes "CNENTE=Root CA".
        String issuer = cert.getIssuerDN().getName().replace("CN", "CNENTE").split(", ")[0];
        sub = sub.replace("2.5.4.46", "DNQ");
        
        // All dates are formatted in UTC, with dots separating the time fields.
        SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss");
        formatoData.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        String validityBefore = formatoData.format(cert.getNotBefore()) + " (UTC Time)";        	
        String validityAfter = formatoData.format(cert.getNotAfter()) + " (UTC Time)";
        
        Certificato cc = new Certificato(sub,issuer,validityBefore,validityAfter);
    	cc.addValue("ALG", cert.getSigAlgName());
    	
    	// Key usage bit 1 is nonRepudiation (contentCommitment) in X.509.
    	if (cert.getKeyUsage()[1])
    		cc.addValue("CERTVALID","Certificato valido per la firma");
    	else 
    		cc.addValue("CERTVALID","Certificato non valido per la firma"); 

    	
		// When the signing time is absent, the record gets no DATAFIRMA entry and the expiry check
		// below is skipped.
		Date datafirma = signInfo.getSigningTime();

		if (datafirma != null) {
		String datafrm = formatoData.format(datafirma);				
		datafrm += " \n(UTC Time)";
		cc.addValue("DATAFIRMA",datafrm);
		}

    	if (cc.getValue("CONTROFIRMA") == null) {
    		// A signer counts as a counter-signature only when controFirma is non-null and
    		// non-empty.
    		isVerify(signInfo.verify(),(controFirma!=null && !controFirma.equals("")),cc);
    	}
    	
 
    	
    	// Controllo sulla data di scadenza del certificato rispetto alla data di firma
    	if (cert.getNotAfter() != null && datafirma != null && cert.getNotAfter().before(datafirma)) {
        	String certscad= "- Certificato scaduto il" + " " + validityAfter;
        	cc.addValue("VER","Verifica della firma fallita, il certificato potrebbe essere non valido, firma effettuata con certificato scaduto " + certscad);
        }
    	
       	// The check uses the certificate's own signature algorithm, and any name not starting with
       	// sha256withrsa adds a failure message.
       	if (!cert.getSigAlgName().toLowerCase().startsWith("sha256withrsa")) {
    		cc.addValue("VER","Verifica della firma fallita, firma non valida perchè non effettuata con algoritmo di firma sha256-with-rsa");
    	}
       	
        
        if (controFirma!=null) cc.addValue("CONTROFIRMA",controFirma);        	
		return cc;

	}
	
	/**
	 * The result depends only on bit 0x8: for example, mask 0x28 returns true and 0x20 returns
	 * false, whatever the CAdES and qualified bits are.
	 */
	public boolean verify(int verifyBitMask, boolean isControfirma) {
		boolean ver = false;
		
		boolean cades = (verifyBitMask & 0x20) > 0 && (isControfirma || ((verifyBitMask & 2) > 0) )
				&& (verifyBitMask & 0x400) > 0 && (verifyBitMask & 0x800) > 0;		
		if (cades)
			ver=true;
		else
			ver = true;
		
		boolean qualified = (verifyBitMask & 0x1000) > 0 && (verifyBitMask & 0x40) > 0;
		if (qualified)
			ver=true;
		else 
			ver = true;
		
		boolean signatureValid = (verifyBitMask & 8) > 0;		
		if (!signatureValid)
			ver=false;
		else
			ver = true;		
		
		return ver;
	}
	
	// Aggiunge al certificato i messaggi con l'esito della verifica
	private static boolean isVerify(int verifyBitMask,boolean isControfirma, Certificato cc) {
		boolean ver = false;

		// CAdES needs bits 0x20, 0x400 and 0x800, plus either bit 0x2 or the counter-signature
		// flag; for example, 0xC28 with isControfirma true reports CADES OK and returns true.
		boolean cades = (verifyBitMask & 0x20) > 0 && (isControfirma || ((verifyBitMask & 2) > 0))
				&& (verifyBitMask & 0x400) > 0 && (verifyBitMask & 0x800) > 0;
		if (cades)
			cc.addValue("VER", "FIRMA CADES OK \nData Verifica \n(" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + ")");
		else
			cc.addValue("VER", "FIRMA PKCS7 OK \nData Verifica \n(" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + ")");
		
		// Only bit 0x40 is tested here, whereas the public verify also requires bit 0x1000.
		boolean qualified = (verifyBitMask & 0x40) > 0;		
		if (qualified)
			cc.addValue("CONFORME","Certificato Qualificato conforme alla normativa");
		else
			cc.addValue("CONFORME","Certificato Qualificato non conforme alla normativa");
		
	
		boolean signatureValid = (verifyBitMask & 8) > 0;		
		if (!signatureValid)
			cc.addValue("VER","Firma non valida, il documento potrebbe essere stato modificato dopo l'apposizione della firma");
		else
			ver = true;

		return ver;
	}
	
	public String getFilep7m() {
		return filep7m;
	}

	public void setFilep7m(String filep7m) {
		this.filep7m = filep7m;
	}

	public boolean isIntegro() {
		return integro;
	}

	public void setIntegro(boolean integro) {
		this.integro = integro;
	}


	public Certificato[] getInfoFile(File f, boolean base64) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException {
		

        // The buffer is sized from the file length cast to int, and readFully fills it completely.
        byte[] buffer = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(buffer);
        in.close();

        /* if base64, the file is base64 encoded and has to be decoded */
        if (base64) {
            // The MIME decoder accepts Base64 text that is split across lines.
            buffer = java.util.Base64.getMimeDecoder().decode(buffer);
        }
		CMSSignedData signature;
		try {
			signature = new CMSSignedData(buffer);
           
			System.out.println("firma rilevate ora --->" + signature.getSignerInfos().size() );
			System.out.println("firma rilevate--->" +  signature.getSignerInfos().getSigners().size() );
			System.out.println("firmatario--->"+signature.getSignerInfos().getSigners().size());
			// Has one slot per signer, filled in iterator order through n.
			Certificato[] certif =	new Certificato[signature.getSignerInfos().getSigners().size()];
			Iterator<SignerInformation>  itersign = 
			signature.getSignerInfos().getSigners().iterator();
			int n = 0;
			while(itersign.hasNext() ){
				
		     SignerInformation signer = itersign.next();
		     // Un CertStore è un repository di certificati e CRL
		     // Collezione di certificati compatibili con il SignerInformation
		     Iterator<X509CertificateHolder> iter = signature.getCertificates().getMatches(signer.getSID()).iterator();
		     // Uses the first certificate matching the signer ID; if none matches, iter.next()
		     // throws NoSuchElementException.
		     X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(iter.next());
		     signature.getSignedContent();
		      
		      String sub = cert.getSubjectDN().getName();
		        System.out.println(sub);
		      // Validity dates here come from Date.toString, not from the UTC pattern used by
		      // toCertificato.
		      certif[n++] = new Certificato(sub.replace("2.5.4.46", "DNQ"), cert.getIssuerDN().getName().replace("CN", "CNENTE").split(", ")[0], cert.getNotBefore().toString(), cert.getNotAfter().toString());
			}
			return certif;
		} catch (CMSException | java.security.cert.CertificateException e) {
			e.printStackTrace();
			return null;
		}
	}
}
