package it.dornetro.ibs.classes.rch;

import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.mysql.MYSQL;
import it.dornetro.mysql.RecordSet;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Static helpers for the fixed-width fields of the request file, for numbering, and for a few
 * database lookups.
 */
public class RCHUtils {
	
	/**
	 * Toglie gli spazi a sinistra della stringa
	 * @param text
	 * @return
	 */
	public static String ltrim(String text){
		// Bytes are ISO-8859-1, so characters outside Latin-1 come back as '?'. Only leading
		// spaces are zeroed; the loop stops at the first other byte by pushing i past the end.
		byte bstr[] = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		String tmp = "";
		for(int i=0; i < bstr.length; i++){
			String charStr = "" + (char) bstr[i];
			if(charStr.equals(" ")){
				bstr[i] = 0;
			}else{
				i = bstr.length;
			}
		}
		for(int i=0; i < bstr.length; i++){
			// Bytes that were already 0 before the first kept character are dropped too. Example:
			// "  ab " gives "ab ", and an all-space string gives "".
			if(!tmp.equals("") || bstr[i] != 0){ // salta gli spazi tolti in testa
				tmp += (char) (bstr[i] & 0xFF);
			}
		}
		return tmp;
	}
	
	/**
	 * Dato una stringa (identificativo) ed una lunghezza ritorna l'
	 * header del blocco codificato.
	 * 
	 * <i>Il blocco è composto da:</i><br />
	 * <br />
	 * [2 caratteri identificativo blocco][5 caratteri lunghezza del blocco][3 filtro]
	 * 
	 * 
	 * @param blocco	stringa 
	 * @param len		lunghezza campi
	 * @return
	 */
	public static String bheader(String blocco, int len){
		String h = "";
		// Starts from 12 spaces. Layout: 0-1 id in upper case, 2 '-', 3-7 length left-aligned with
		// space padding, 8 '-', 9-11 blank. Example: bheader("dr", 3340) gives "DR-3340 -   ".
		h = toLen(h, 12);
		// Only three characters are copied, so an id longer than two characters overwrites the
		// dash. Likewise, a length of more than 5 digits overwrites the dash at position 8.
		h = substr_replace(h, toLen(blocco.toUpperCase(),2) + "-", 0, 3);
		h = substr_replace(h, toLen(""+len,5) + "-", 3, 6);
		h = substr_replace(h, toLen("",3), 9, 3);
		return h;
	}

	/**
	 * Aggiunge spazi destra alla stringa per arrivare ad una lunghezza specificata
	 * se la stringa è maggiore della lunghezza specificata non fa nulla.
	 * Ritorna la stringa "src" con i spazi a destra fino alla lunghezza specificata in "len"
	 * @param src		Stringa da trattare
	 * @param len		Lungehzza voluta
	 * @return	
	 */
	public static String toLen(String src, int len){
		// Pads on the right only and never truncates. A longer src comes back unchanged and shifts
		// every later field of a fixed-width layout. Example: toLen("ab",4) gives "ab  ".
		String dest = "";
		if(src.length()!=len){
			int diff = len - src.length();
			dest = src;
			for(int i=0; i < diff; i++){
				dest+=" ";
			}
			return dest;
		}else{
			dest = src;
			return dest;
		}
	}
	
	/**
	 * Sostituisce una sottostringa
	 * @param src		Stringa da modificare
	 * @param replacement		Stringa da inserire
	 * @param pos1		Posizione di partenza della sostituzione
	 * @param quanto    quanti caratteri sostituire
	 * @return
	 */
	public static String substr_replace(String src, String replacement, int pos1, int quanto){
		String tmp = "";
		// Overwrites in place, so the length stays the same. Requires pos1+quanto <= src length
		// and at least quanto replacement characters, or an ArrayIndexOutOfBoundsException is
		// thrown. Extra replacement characters are ignored.
		byte srcbyte[] = src.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		byte destbyte[] = replacement.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		int j = 0;
		int tot = pos1+quanto;
		for(int i=pos1; i < tot; i++){
			srcbyte[i] = destbyte[j];
			j++;
		}
		for(int i=0; i < srcbyte.length; i++){
			tmp+=(char)(srcbyte[i] & 0xFF);
		}
		return tmp;
	}
	
	public static int Len(String text){
		return text.length();
	}
	
	public static String CStr(int value){
		return String.valueOf(value);
	}
	
	/**
	 * Ritorna il numero progressivo delle fatture.
	 * 
	 * L'algoritmo sfoglia tutti i nomi dei file in archivio "pdf"
	 * e sostituendo all'identificativo (RCHxxxxxxxxxxxxxxxxxxxx__) una stringa
	 * vuota e prendendo la sottostringa con il numero in chiaro
	 * riesce ad estrarre il numero documento e lo inserisce in un array di 
	 * Long da cui ricava il maggiore per poterlo incrementare.
	 * 
	 * @param path
	 * @return
	 */
	public static String newNumFatt(String path, String nameRCH){
		String tmp = "";
		// Names are expected as nameRCH + number + "__" + anything + ".pdf". Example: with nameRCH
		// "RCH12", the files "RCH127__a.pdf" and "RCH1210__b.pdf" give "11".
		File f = new File(path + File.separator);
		String filenames[] = f.list();
		// list() returns null when the path is not a readable directory. That case is treated as
		// empty, so numbering restarts at "1".
		if(filenames == null){
			filenames = new String[0];
		}
		ArrayList<Long> numbers = new ArrayList<Long>();
		for(int i=0; i < filenames.length; i++){
			if(filenames[i].endsWith(".pdf")&&filenames[i].startsWith(nameRCH)){
				// replace removes every occurrence of nameRCH, not only the prefix. A matching
				// file without "__", or with a non-numeric part, throws and stops the whole
				// numbering.
				numbers.add(Long.parseLong(filenames[i].replace(nameRCH, "").substring(0, filenames[i].replace(nameRCH, "").indexOf("__"))));
			}
		}
		if(numbers.size() > 0){
			tmp = "" + (max(numbers) + 1);
		}else{
			tmp = "1";
		}
		
		return tmp;
	}
	
	/**
	 * Ritorna il numero progressivo del documento.
	 * 
	 * L'algoritmo sfoglia tutti i nomi dei file in archivio "pdf"
	 * e sostituendo all'identificativo (RCHxxxxxxxxxxxxxxxxxxxx__) una stringa
	 * vuota e prendendo la sottostringa con il numero in chiaro
	 * riesce ad estrarre il numero documento e lo inserisce in un array di 
	 * Long da cui ricava il maggiore per poterlo incrementare.
	 * 
	 * @param path
	 * @return
	 */
	public static String newNumAll(String path, String nameRCH){
		String tmp = "";
		// Same parsing and numbering rules as newNumFatt.
		File f = new File(path + "\\");
		String filenames[] = f.list();
		if(filenames == null){
			filenames = new String[0];
		}
		ArrayList<Long> numbers = new ArrayList<Long>();
		for(int i=0; i < filenames.length; i++){
			if(filenames[i].endsWith(".pdf")&&filenames[i].startsWith(nameRCH)){
				numbers.add(Long.parseLong(filenames[i].replace(nameRCH, "").substring(0, filenames[i].replace(nameRCH, "").indexOf("__"))));
			}
		}
		if(numbers.size() > 0){
			tmp = "" + (max(numbers) + 1);
		}else{
			tmp = "1";
		}
		
		return tmp;
	}
	
	/**
	 * Ritorna il maggiore tra i valori specificati in num<br>
	 * Non funziona se il numero passato è vuoto
	 * @param num	Array di long
	 * @return
	 */
	public static Long max(ArrayList<Long> nums){
		// Throws IndexOutOfBoundsException on an empty list; both callers check the size first.
		Long maximum = nums.get(0);
		for(int i = 1; i < nums.size(); i++){
			if (nums.get(i) > maximum){
				maximum = nums.get(i);
			}
		}
		return maximum;
	}
	
	/**
	 * Aggiunge zeri a sinistra della stringa per arrivare ad una lunghezza specificata
	 * se la stringa è maggiore della lunghezza specificata non fa nulla.
	 * Ritorna la stringa "src" con i zeri a sinistra fino alla lunghezza specificata in "len"
	 * @param src		Stringa da trattare
	 * @param len		Lungehzza voluta
	 * @return	
	 */
	public static String toLenZero(String src, int len){
		// Pads with zeros on the left only and never truncates. Example: toLenZero("42",5) gives
		// "00042".
		String dest = "";
		if(src.length()!=len){
			int diff = len - src.length();
			for(int i=0; i < diff; i++){
				dest = "0" + dest;
			}
			dest+=src;
			return dest;
		}else{
			dest = src;
			return dest;
		}
	}
	
	/**
	 * Metodo che si occupa di trasformare un numero intero in un datoche indicherà in un
	 * campo 4 caratteri alfabetici in senso lato (base 208, cifre a partire dal carattere 48,
	 * spazio per lo zero).<br>
	 * 
	 * Negli archivi importa-dati i numeri interi senza segno sono memorizzati occupando 4 caratteri
	 * in senso lato. Il metodo converte il numero nel suo rispettivo rappresentativo per occupare
	 * così i 4 caratteri.
	 * 
	 * @param num		Numero di tipo long da trasformare
	 * @return String
	 */
	public static String MKLIBF(Long num) {
		// Index 0 holds the lowest base-208 digit and index 3 the 208^3 digit. Digit d is stored
		// as char d+47, and zero as a space. Valid input is 0 to 208^4-1 (1,871,773,695). Example:
		// 209 = 1*208+1 gives "00  ". Negative input gives four spaces, like zero.
		Long divisore = null, quoziente;
		String risultato = "    ";
		for(int a=3; a>0; a--){
			switch(a){
			case 3 : divisore = (long) 208 * 208 * 208; break;
			case 2 : divisore = (long) 208 * 208; break;
			case 1 : divisore = (long) 208; break;
			default: break;
			}
			quoziente = num / divisore;
			if(quoziente > 0){
				char c = (char) (quoziente+47);
				char tmp[] = risultato.toCharArray();
				tmp[a] = c;
				risultato = toStringFromArray(tmp);
			}
			num = num - quoziente*divisore;
		}
		if(num > 0){
			char c = (char) (num+47);
			char tmp[] = risultato.toCharArray();
			tmp[0] = c;
			risultato = toStringFromArray(tmp);
		}
		return risultato;
	}
	
	/**
	 * Metodo che trasforma un array di char a una String
	 * @param chars		Array di caratteri
	 * @return
	 */
	public static String toStringFromArray(char chars[]){
		String temp = "";
		for(int i=0; i < chars.length; i++){
			temp += chars[i];
		}
		return temp;
	}
	
	/**
	 * Metodo che si occupa di trasformare un dato rappresentato in un
	 * campo di 4 caratteri alfabetici in senso lato (base 208, cifre a partire dal carattere 48,
	 * spazio per lo zero) nel numero corrispondente.<br>
	 * 
	 * Operazione inversa di MKLIBF.
	 * 
	 * @param code		Rappresentativo da trasformare
	 * @return Long
	 */
	public static Long CVLIBF(String code) {
		Long divisore = (long) 0;
		Long cifra = (long) 0;
		// Reads only the first four characters, so shorter input throws. Example: "00  " gives 1 +
		// 1*208 = 209.
		Long result = (long) ((code.charAt(0)==32) ? 0 : code.charAt(0)-47);
		for(Integer a=2; a<5; a++){
			code = code.substring(1);
			switch(a){
			case 2 : divisore = (long) 208; break;
			case 3 : divisore = (long) 208 * 208; break;
			case 4 : divisore = (long) 208 * 208 * 208; break;
			default: break;
			}
			
			cifra = (code.charAt(0)==32) ? 0 : (code.charAt(0)-47) * divisore;
			result = result + cifra;
		}
		
		return result;
	}
	
	/**
	 * Ritorna una chiave univoca di aggiornamento.
	 * 
	 * Strutturato seguendo:
	 * [ident][nm][2-AA][2-MM][2-GG][2-HH][2-II][2-SS][codop][1]
	 * @param ident		identificativo della connessione in uso
	 * @param nm		chiave univoca per la connessione
	 * @param codop		codice operazione
	 * @return
	 */
	public static String createKeyUpd(String ident, String nm, String codop){
		String keyupd = "";
		// Uses 12 digits of local time at one-second resolution. Two calls with the same arguments
		// in the same second return the same key.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        String data = format.format(new Date());
        keyupd = keyupd + ident + nm + data + codop + "1";
		return keyupd;
	}
	
	/**
	 * Metodo che cancella tutti i documenti dentro una richiesta
	 * @param filename	Percorso richiesta
	 * @throws IOException 
	 */
	public static void deleteRCH(String filename) throws IOException{
		// The results of delete are not checked. A document that cannot be removed is skipped
		// silently, and the request file is still deleted.
		Richiesta rch = new Richiesta(filename);
		
		//fatture
		ArrayList<FatturaVendita> fatt = rch.getFattureVendita();
		for(int i=0; i < fatt.size(); i++){
			new File(fatt.get(i).getPathDest()).delete();
		}
		
		//allegati
		ArrayList<Allegato> al = rch.getAllegati();
		for(int i=0; i < al.size(); i++){
			new File(al.get(i).getPathDest()).delete();
		}
		
		//ora cancello la richiesta
		new File(filename).delete();
	}
	
	/**
	 * Metodo che crea una finestra di attenzione specificando un messaggio visibile
	 * all'utente
	 * @param msg
	 */
	public static void alert(String msg){
		// Must run on the SWT UI thread. open() blocks until the user closes the box.
		MessageBox mb1 = new MessageBox(new Shell(), SWT.OK);
		mb1.setText("Attenzione!");
		mb1.setMessage(msg);
		mb1.open();
	}
	
	/**
	 * Rende sicuro un valore da inserire tra apici in una query SQL
	 */
	private static String escapeSql(String value){
		// Only valid for values placed between single quotes. Backslashes are doubled because
		// MySQL treats them as escapes in string literals by default.
		if(value == null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Estrae un nomegenerale con incremento per l'admin passato
	 * @param admin		E' il nome admin da incrementare
	 * @return String con il nuovo nome generale
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static String nuovonomegenerale(IBSConnect conn, String admin) throws IOException, SQLException{
		String ng = "";
		System.out.println("ok0");
		System.out.println("ok1");
		
		conn.query("SELECT IDwc01a as id FROM wc01a WHERE wc01a_NameAdmin = '" + escapeSql(admin) + "'");
		RecordSet res2 = conn.getRecordSet();
		String idwc01a = res2.getValue(0, "id");
		// The id is placed in the incrNG call without quotes, so it must be numeric.
		conn.query("SELECT incrNG(" + idwc01a + ") as nomegen");
		RecordSet res = conn.getRecordSet();
		
		ng = res.getValue(0, "nomegen");
		
		return ng;
	}
	
	/**
	 * Same queries as the IBSConnect overload.
	 */
	public static String nuovonomegenerale(MYSQL conn, String admin) throws IOException{
		String ng = "";
		System.out.println("ok0");
		System.out.println("ok1");
		
		conn.query("SELECT IDwc01a as id FROM wc01a WHERE wc01a_NameAdmin = '" + escapeSql(admin) + "'");
		RecordSet res2 = conn.getRecordSet();
		String idwc01a = res2.getValue(0, "id");
		conn.query("SELECT incrNG(" + idwc01a + ") as nomegen");
		RecordSet res = conn.getRecordSet();
		
		ng = res.getValue(0, "nomegen");
		
		return ng;
	}
	
	/**
	 * Genera il numerio per il nuovo IDwuk
	 * @param conn		IBSConnect
	 * @param nameAdmin	admin
	 * @return String
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static String nuovoIDwuk(IBSConnect conn, String nameAdmin) throws IOException, SQLException{
		String idwuk = "";
		SimpleDateFormat format = new SimpleDateFormat("HHmmss");
        String data = format.format(new Date());
        SimpleDateFormat format2 = new SimpleDateFormat("ddMMyyyy");
        String data2 = format2.format(new Date());
        // k is HHmmss + nameAdmin + ddMMyyyy. The row is inserted only to read its IDwuk, then
        // deleted. Two calls for the same admin in the same second share k: the select takes the
        // first row, and the delete removes all rows with that k.
        String k = data + nameAdmin + data2;
		conn.query("INSERT INTO wcUnicKey() VALUES (0, '" + escapeSql(k) + "')");
		conn.query("SELECT IDwuk, NOW() as data FROM wcUnicKey WHERE wcuk_dat = '" + escapeSql(k) + "'");
		
		// Returns an empty string when no row is found.
		if(conn.getRows() > 0){
			RecordSet res = conn.getRecordSet();
			idwuk = res.getValue(0, "IDwuk");
			conn.query("DELETE FROM wcUnicKey WHERE wcuk_dat = '" + escapeSql(k) + "'");
		}else{
			System.out.println("[x16A] Errore durante la generazione del IDwuk");
		}
		return idwuk;
	}
	
	/**
	 * Same steps as the IBSConnect overload.
	 */
	public static String nuovoIDwuk(MYSQL conn, String nameAdmin) throws IOException{
		String idwuk = "";
		SimpleDateFormat format = new SimpleDateFormat("HHmmss");
        String data = format.format(new Date());
        SimpleDateFormat format2 = new SimpleDateFormat("ddMMyyyy");
        String data2 = format2.format(new Date());
        String k = data + nameAdmin + data2;
		conn.query("INSERT INTO wcUnicKey() VALUES (0, '" + escapeSql(k) + "')");
		conn.query("SELECT IDwuk, NOW() as data FROM wcUnicKey WHERE wcuk_dat = '" + escapeSql(k) + "'");
		
		if(conn.getRows() > 0){
			RecordSet res = conn.getRecordSet();
			idwuk = res.getValue(0, "IDwuk");
			conn.query("DELETE FROM wcUnicKey WHERE wcuk_dat = '" + escapeSql(k) + "'");
		}else{
			System.out.println("[x16A] Errore durante la generazione del IDwuk");
		}
		return idwuk;
	}
	
	/**
	 * Genera un nuovo numero della RCH 
	 * @return
	 */
	public static Long NuovoNumeroRCH(MYSQL conn, String admin){
		Long n = (long) 0;
		try{
			String cod = nuovonomegenerale(conn, admin);
			// Takes the digits between the first "A" and the first "B", so "A123B" gives 123. Any
			// exception, including a database error, is printed and 0 is returned.
			String numrch = cod.substring(cod.indexOf("A")+1, cod.indexOf("B"));
			System.out.println("numrch---->" + numrch);
			n = Long.parseLong(numrch);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return n;
	}

	/**
	 * Produce il file Ntx da scrivere nella cartella contenente i file contratto prodotti dal ravvio
	 * alla CC
	 * @param filename
	 * @param dtResp
	 * @param noteresp
	 * @param dttrasm
	 * @param ng
	 * @throws IOException 
	 */
	public static void createNtxFile(String filename, String dtResp, String noteresp, String dttrasm, String ng, String descr, String dtacqresp, String rag1) throws IOException{
		// Five lines, each ending in CRLF on every platform. getBytes() uses the platform default
		// charset.
		String contntx = "";
		//LINEA 1
		contntx += "#"+dtResp+"#\r\n";
		//LINEA 2
		contntx += "\"" + noteresp + "\"\r\n";
		//LINEA 3
		contntx += "\"Trasmessa alla CC: " + dttrasm + "     Acquisizione respinta: "+ dtacqresp +"\"\r\n";
		//LINEA 4
		contntx += "\"" + rag1 + "\"\r\n";
		//LINEA 5
		contntx += "\"ng:"+ ng + "_" + descr + "\"\r\n";
		IBSFile.file_put_contents(filename, contntx.getBytes(), false);
	}
}
