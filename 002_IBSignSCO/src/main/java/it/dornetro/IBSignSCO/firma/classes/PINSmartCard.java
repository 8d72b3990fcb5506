package it.dornetro.IBSignSCO.firma.classes;

import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSFileEncryptor;
import it.dornetro.ibs.classes.lib.IBSString;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Encodes a PIN as digit-padded blocks and stores it, whole or split in two, in encrypted
 * properties files named after serialKey. Encoded layout: version, then one block of lengthBlock
 * characters holding the PIN length, then one block per PIN character.
 */
public class PINSmartCard {
	
	/**Variabile serialKey
	 **/
	private String serialKey;
	
	
	/**Procedura di prova per cifrare e decifrare un PIN
	 * @throws IOException */
	public static void main(String[] args) throws IOException {
		//1)Creo un oggetto
		PINSmartCard p = new PINSmartCard("Serial");
		
		//2)Variabili
		String pin = "[PIN]";
		
		//3)Cifro il PIN
		String encPIN = p.PINInsert(pin);
		
		//4)Decifro il PIN
		String decPIN = p.PINDecrypt(encPIN);
		
		//5)Stampo se il PIN decodificato coincide
		System.out.println(decPIN.equals(pin));
	}
	
	/**Versione dell'algoritmo
	 **/
	private String version = "00001";
	
	/**Lunghezza di ogni blocco generato
	 **/
	private int lengthBlock = 250;
	
	/**Inizializzo la classe con i parametri inseriti
	 * @param serialKey = inserisce il seriale del token
	 **/
	public PINSmartCard(String serialKey) {
		// serialKey is only the stem of the ".save" file names, so two instances with the same
		// serial read and overwrite the same files.
		this.serialKey = serialKey;
	}
	
	/**Procedura per invertire la stringa 
	 * @param text = Stringa da invertire
	 **/
	private String reverseString(String text) {
		// Builds the reversed string one character at a time; an empty input gives "".
		String tmp = "";
		for (int i = text.length() - 1; i >= 0; --i)
		    tmp += text.charAt(i);
		return tmp;
	}
	
	/**Procedura per creare l'algoritmo di criptazione del PIN
	 * @param PIN = PIN che si vuole criptare
	 **/
	public String PINInsert(String PIN) {
		
		//7)Procedura per invertire il PIN
		String p1 = reverseString(PIN.substring(0, PIN.length() / 2));
		// Reversing each half and putting the second first reverses the whole PIN: "12345" gives
		// p1 "21", p2 "543", PNew "54321".
		String p2 = reverseString(PIN.substring(PIN.length() / 2));
		String PNew = p2 + p1;
		
		//1)Procedura per creare l'algoritmo alla base del PIN
		String enc = version;
		
		//2)Procedura per creare un generatore numerico
		String dato =  IBSString.toLenZero (PNew.length() + "", 2);
		// The count is written as two characters and PINDecrypt reads back exactly two, so it must
		// fit in two digits. With the 5-character version, a 4-character PIN encodes to 5 + 250 *
		// 5 = 1255 characters.
		enc += createBlock(lengthBlock, dato);
		
		//3)Procedura per creare l'algoritmo di pin
		for (int i = 0; i < PNew.length(); i++) {
			// One character per block; createBlock keeps a block at lengthBlock only for inserts
			// of at most two characters.
			dato = "" + PNew.charAt(i);
			enc += createBlock(lengthBlock, dato);
		}
		
		//4)Ritorno la variabile
		return enc;
	}
	
	/**Procedura per creare un generatore casuale
	 * @param lenBlock = Lunghezza della stringa da generare
	 * @param strInsert = Stringa del PIN da inserire
	 **/
	private String createBlock(int lenBlock, String strInsert) {
		
		//1)Imposto alcune variabili
		String len = lenBlock + "";
		// Each block starts with its insertion position, padded to len.length() digits (3 for
		// 250). The position falls in 3..248, after that header and early enough that a
		// two-character insert still ends by 250.
		Random r = new Random();
		
		//2)Creo del numero posizione casuale di inserimento
		String p = IBSString.toLenZero (r.nextInt((lenBlock - 1) - len.length()) + len.length() + "", len.length());
		
		//3)Procedura di crittografazione
		String tmp = p;
		int i = tmp.length();
		while (i < lenBlock) {
			// Only one index matches p, so the data goes in exactly once; every other slot gets a
			// random digit from 0 to 8.
			if (i == Integer.parseInt(p)) {
				tmp += strInsert;
				i += strInsert.length();
			} else {
				tmp += r.nextInt(9);
				i++;
			}
		}
		
		//4)Ritorno il valore
		return tmp;
	}
	
	
	/**Procedura per estrarre il PIN dalla crittografia
	 * @param enc = PIN da decrittare
	 **/
	public String PINDecrypt(String enc) {
		
		//1)Recupero la crittografia
		String tmpEnc = enc.substring(version.length());
		
		//2)Recupero la lunghezza del PIN
		int lenPIN = Integer.parseInt(extractBlock(tmpEnc.substring(0, lengthBlock), 2));
		// The version prefix was dropped by length without checking its value. Each block is cut
		// off once read, so the next one always starts at index 0.
		tmpEnc = tmpEnc.substring(lengthBlock);
		
		//3)Recupero i singoli caratteri
		String dec = "";
		for (int i = 0; i < lenPIN; i++) {
			dec += extractBlock(tmpEnc.substring(0, lengthBlock), 1);
			tmpEnc = tmpEnc.substring(lengthBlock);
		}
		
		//6)Procedura per invertire il PIN
		int pos = (lenPIN % 2 == 0) ? (lenPIN / 2) : ((lenPIN / 2) + 1);
		// dec holds the reversed PIN; splitting at the rounded-up half mirrors the rounded-down
		// split in PINInsert: "54321" gives "345" and "12", returning "12345".
		String p1 = reverseString(dec.substring(0, pos));
		String p2 = reverseString(dec.substring(pos));
		String PNew = p2 + p1;
		
		//4)Ritorno il PIN decodificato
		return PNew;
	}
	
	/**Procedura per recuperare il dato all'interno del blocco
	 * @param crypt = Blocco da cui recuperare il dato
	 * @param lunghezza = lunghezza del dato da recuperare
	 **/
	private String extractBlock(String crypt, int lunghezza) {
		// The position is read with the same width createBlock wrote it.
		int pos = Integer.parseInt(crypt.substring(0, (lengthBlock + "").length()));
		String dato = "";
		// Numeric data goes through parseInt, so the length block "05" becomes "5"; a single
		// non-digit character is returned as it stands.
		if (NumberUtils.isNumber(crypt.substring(pos, pos + lunghezza))) dato = Integer.parseInt(crypt.substring(pos, pos + lunghezza)) + "";
		else dato = crypt.substring(pos, pos + lunghezza);
		return dato;
	}
	

	/**Procedura per salvare in locale il PIN
	 * @param PIN = PIN da salvare
	 **/
	public void saveToLocale(String PIN) {
		// Any failure is printed and swallowed, so callers get no signal that nothing was written.
		// The temp file holds the PIN unencrypted until the delete below.
		try {
			
			//1)Generazione dei parametri
			String pathFileConfTmp = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			
			//2)Carico le proprietà
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			
			//3)Imposto il PIN
			prop.setProperty("PIN", PIN);
			try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
				prop.store(out, null);
			}
			
			//4)Cifro il file
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathConfig + serialKey + ".save");
			// The delete has to stay after encrypt, which reads this file.
			new File(pathFileConfTmp).delete();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**Procedura per salvare il PIN diviso tra il locale e la copia in rete
	 * @param PIN = PIN da salvare
	 * @param pathLan = Path relativa al PIN in rete
	 **/
	public void saveToLocaleLan(String PIN, String pathLan) {
		// Splits at the rounded-down half: "12345" puts "12" under pathConfig and "345" under
		// pathLan. getPINFromLocaleLan reads the second part from variables.pathData, so the pair
		// only reads back when pathLan is that folder.
		try {
			
			//1)Divisione del PIN 
			String PINLocal = PIN.substring(0, PIN.length() / 2);
			String PINLan = PIN.substring(PIN.length() / 2, PIN.length());
			
			//2)Generazione dei parametri
			String pathFileConfTmp = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			
			//3)Inserisco il PIN nel locale sulla cartella reale
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			prop.setProperty("PIN", PINLocal);
			try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
				prop.store(out, null);
			}
			//4)Cifro il file
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathConfig + serialKey + ".save");
			new File(pathFileConfTmp).delete();
			
			//5)Inserisco il PIN nel locale dei dati
			String pathFileSaveLan = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			Properties propLan = Tools.loadProperty(pathFileSaveLan);
			propLan.setProperty("PIN", PINLan);
			try (FileOutputStream out = new FileOutputStream(pathFileSaveLan)) {
				propLan.store(out, null);
			}
			//6)Cifro il file
			IBSFileEncryptor.encrypt(pathFileSaveLan, pathLan + serialKey + ".save");
			new File(pathFileSaveLan).delete();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**Procedura per salvare il PIN diviso tra il locale e la copia in rete DB
	 * @param PIN = PIN da salvare
	 * @param pathLan = Path relativa al PIN in rete
	 **/
	public void saveToLocaleLanDb(String PIN, String pathLan) {
		// Splits at a third, rounded down: "123456" puts "12" locally and "3456" under pathLan. It
		// writes the same two file names as saveToLocaleLan, so each overwrites the other's parts.
		try {
			
			//1)Divisione del PIN 
			String PINLocal = PIN.substring(0, PIN.length() / 3 * 1);
			String PINLan = PIN.substring(PIN.length() / 3 * 1, PIN.length());
			
			//2)Generazione dei parametri
			String pathFileConfTmp = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			
			//3)Inserisco il PIN nel locale sulla cartella reale
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			prop.setProperty("PIN", PINLocal);
			try (FileOutputStream out = new FileOutputStream(pathFileConfTmp)) {
				prop.store(out, null);
			}
			//4)Cifro il file
			IBSFileEncryptor.encrypt(pathFileConfTmp, variables.pathConfig + serialKey + ".save");
			new File(pathFileConfTmp).delete();
			
			//5)Inserisco il PIN nel locale dei dati
			String pathFileSaveLan = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			Properties propLan = Tools.loadProperty(pathFileSaveLan);
			propLan.setProperty("PIN", PINLan);
			try (FileOutputStream out = new FileOutputStream(pathFileSaveLan)) {
				propLan.store(out, null);
			}
			//6)Cifro il file
			IBSFileEncryptor.encrypt(pathFileSaveLan, pathLan + serialKey + ".save");
			new File(pathFileSaveLan).delete();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**Procedura per recuperare il PIN in locale
	 **/
	public String getPINFromLocale() {
		// Returns "" on any failure, including a missing file or a missing PIN key (getProperty
		// gives null and toString throws), so "" cannot be told apart from a stored empty PIN.
		try {
			
			//1)Generazione dei parametri
			String pathFileConfTmp = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			
			//2)Decifro il file
			IBSFileEncryptor.decrypt(variables.pathConfig + serialKey + ".save", pathFileConfTmp);
			
			//3)Carico le proprietà
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			
			//4)Recupero il PIN
			String pin  = prop.getProperty("PIN").toString();
			
			//5)Elimino il file tmp
			new File(pathFileConfTmp).delete();
			
			//6)Ritorno il PIN
			return pin;
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**Procedura per recuperare il PIN a spezzoni dal locale dalla copia in rete
	 **/
	public String getPINFromLocaleLan() {
		// Joining the two parts rebuilds the PIN wherever it was split; returns "" if either part
		// fails.
		try {
			
			//1)Genero la variabile
			String pathFileConfTmp = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			
			//2)Decifro la parte della chiave in locale
			IBSFileEncryptor.decrypt(variables.pathConfig + serialKey + ".save", pathFileConfTmp);
			
			//3)Carico le proprietà
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			// The properties are already in memory, so the decrypted file can go before the key is
			// read.
			new File(pathFileConfTmp).delete();
			
			//4)Recupero il PIN in locale
			String PINLocale = prop.getProperty("PIN").toString();
			
			//5)Decifro la parte della chiave in rete
			String pathFileSaveLan = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			IBSFileEncryptor.decrypt(variables.pathData + serialKey + ".save", pathFileSaveLan);
			
			//6)Carico le proprietà
			Properties propLan = Tools.loadProperty(pathFileSaveLan);
			new File(pathFileSaveLan).delete();
			
			//7)Recupero il PIN in rete
			String PINLan = propLan.getProperty("PIN").toString();
			
			//8)Ritorno il PIN
			return (PINLocale + PINLan);
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**Procedura per recuperare il PIN a spezzoni dal locale dalla copia in rete DB
	 **/
	public String getPINFromLocaleLanDb() {
		// Same as getPINFromLocaleLan: the result does not depend on where the PIN was split.
		try {
			
			//1)Genero la variabile
			String pathFileConfTmp = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			
			//2)Decifro la parte della chiave in locale
			IBSFileEncryptor.decrypt(variables.pathConfig + serialKey + ".save", pathFileConfTmp);
			
			//3)Carico le proprietà
			Properties prop = Tools.loadProperty(pathFileConfTmp);
			new File(pathFileConfTmp).delete();
			
			//4)Recupero il PIN in locale
			String PINLocale = prop.getProperty("PIN").toString();
			
			//5)Decifro la parte della chiave in rete
			String pathFileSaveLan = File.createTempFile("tmpKey",".dat").getCanonicalPath();
			IBSFileEncryptor.decrypt(variables.pathData + serialKey + ".save", pathFileSaveLan);
			
			//6)Carico le proprietà
			Properties propLan = Tools.loadProperty(pathFileSaveLan);
			new File(pathFileSaveLan).delete();
			
			//7)Recupero il PIN in rete
			String PINLan = propLan.getProperty("PIN").toString();
			
			//8)Ritorno il PIN
			return (PINLocale + PINLan);
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
