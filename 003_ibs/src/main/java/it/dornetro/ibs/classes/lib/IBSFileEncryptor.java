/*
 * Encrypts and decrypts whole files with one symmetric cipher and key kept in static fields, so
 * every caller shares them. Bytes are streamed through a common copy loop. Properties are saved by
 * storing them to a plain temporary file in pathFileTemp and encrypting that file to the target.
 * They are loaded by decrypting the target into a temporary file and parsing it with
 * Tools.loadProperty. The temporary file is deleted afterwards unless delete is false.
 */
package it.dornetro.ibs.classes.lib;

import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts files and properties files.
 *
 */
public class IBSFileEncryptor 
{
    private static String algo = "DES/ECB/PKCS5Padding";
    private static String pwd = "CHANGEME";
    private static boolean inDebug = false;
    /**
     * Directory for the plaintext temporary files; it must exist when createTempFile runs and
     * defaults to the user's home directory.
     */
    public static String pathFileTemp = System.getProperty("user.home");
    
    
    public static void encrypt(String pathIn,String pathOut) throws Exception{
        // Key bytes come from pwd in the platform default charset, and the key algorithm is the
        // text before the first slash of algo, e.g. "DES" from "DES/ECB/PKCS5Padding".
        byte[] keyBytes = pwd.getBytes();
        // wrap key data in a key spec to pass to cipher
        SecretKeySpec key = new SecretKeySpec(keyBytes, algo.split("/")[0]);
        // create the cipher
        Cipher encrypt = Cipher.getInstance(algo);
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        // Resources close in reverse order, so the CipherOutputStream closes first and writes the
        // final padded block before the file stream closes.
        try(FileOutputStream fos = new FileOutputStream(pathOut);
        	FileInputStream fis = new FileInputStream(pathIn);
        	CipherOutputStream cout = new CipherOutputStream(fos, encrypt);){
        	copy(fis, cout);           
        	fis.close();
        } 
    }
    
    public static void decrypt(String pathIn,String pathOut) throws Exception{
        byte[] keyBytes = pwd.getBytes();
        SecretKeySpec key = new SecretKeySpec(keyBytes, algo.split("/")[0]);
        Cipher decrypt = Cipher.getInstance(algo);
        decrypt.init(Cipher.DECRYPT_MODE, key);
        try(
        	FileInputStream fis = new FileInputStream(pathIn);
        	CipherInputStream cin = new CipherInputStream(fis, decrypt);
        	FileOutputStream fos = new FileOutputStream(pathOut);
        ){
        	// These explicit closes are repeated by try-with-resources; closing a stream a second
        	// time has no effect.
        	copy(cin, fos);
            fos.close();
            cin.close();
        }
    }
	
    /**
     * Writes only the count read on each pass, so a final partial chunk carries no stale buffer
     * bytes; neither stream is closed here.
     */
    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buf = new byte[4096];
        int read = 0;
        while ((read = input.read(buf)) != -1) {
            output.write(buf, 0, read);
        }
    }
    
    public static Properties loadFilePropertiesEncripted(String filename) throws Exception{
    	return loadFilePropertiesEncripted(filename,true);
    }	
    public static Properties loadFilePropertiesEncripted(String filename,boolean delete) throws Exception{
    	Properties prop;
    	// createTempFile picks a unique name, so concurrent calls get separate files; the
    	// decrypted text stays on disk until deleted.
    	String pathFileConfTmp = File.createTempFile("tempFileLoad", ".dat", new File(pathFileTemp)).getCanonicalPath();
        IBSFileEncryptor.decrypt(filename, pathFileConfTmp);
        prop = Tools.loadProperty(pathFileConfTmp);
        if (delete){
        	// If the delete fails, only false is printed and the plaintext file is left in place.
        	Thread.sleep(50);
        	boolean isDelete = new File(pathFileConfTmp).delete();
        	if(!isDelete)
        		System.out.println(isDelete);
        }
        return prop;
	}
    
    public static void saveFilePropertiesEncripted(Properties prop, String filename) throws Exception{
    	saveFilePropertiesEncripted(prop, filename,true);
    }

    public static void saveFilePropertiesEncripted(Properties prop, String filename,boolean delete) throws Exception{
    	String pathFileConfTmp = File.createTempFile("tempFileSave", ".dat", new File(pathFileTemp)).getCanonicalPath();
    	FileOutputStream out = new FileOutputStream(pathFileConfTmp); 
        prop.store(out, null);
        // Closed before encrypt so every stored byte is on disk when the temporary file is read
        // back.
        out.close();
        IBSFileEncryptor.encrypt(pathFileConfTmp, filename);
        if (delete){
        	Thread.sleep(50);
        	boolean isDelete = new File(pathFileConfTmp).delete();
        	if(!isDelete)
        		System.out.println(isDelete);
        }        	
    }

	/**
	 * @return the inDebug
	 */
	public static boolean isInDebug() {
		return inDebug;
	}


	/**
	 * @param inDebug the inDebug to set
	 */
	public static void setInDebug(boolean inDebug) {
		IBSFileEncryptor.inDebug = inDebug;
	}

    
}
