/*
 * Turns a certificate's subject and issuer distinguished-name strings, plus two validity strings,
 * into an ordered list of key/value pairs. Fields are split on commas and equals signs that have
 * no backslash before them. Subject pairs come first, then issuer pairs, then BEFORE and AFTER.
 * Lookups scan from the start, so the first pair with a given key wins. The exports read fixed
 * keys and use an empty string for any key that is absent.
 */
package it.dornetro.IBSignLib.classes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Certificato {
	
	/**
	 * Pair count at the end of the constructor; addValue does not update it.
	 */
	protected int length =0;
	protected ArrayList<coppia> certificato;
	/**
	 * Both flags start false; IBSSmartCard.readCertificates sets them from the signature algorithm
	 * and the key usage.
	 */
	private boolean qualified = false;
	private boolean forSignature = false;
	
	
	/**
	 * Every comma field needs an unescaped '='; without one, index 1 throws
	 * ArrayIndexOutOfBoundsException. Escaping backslashes stay in the values: "O=Ente\, Sud,
	 * C=IT" gives (O, "Ente\, Sud") and (C, "IT").
	 */
	public Certificato (String sub, String issuer,String before,String after){
		String[] campi;
		String[] chiaveValore;
		campi = sub.split(getRegex(","));
		certificato = new ArrayList<coppia>();
		for(int i = 0 ; i < campi.length; i++){
			chiaveValore = campi[i].trim().split(getRegex("="));
			certificato.add(new coppia(chiaveValore[0],chiaveValore[1]));
		}
		
		campi = issuer.split(getRegex(","));
		
		for(int i = 0 ; i < campi.length; i++){
			chiaveValore = campi[i].trim().split(getRegex("="));
			certificato.add(new coppia(chiaveValore[0],chiaveValore[1]));
		}
		
		certificato.add(new coppia("BEFORE",before));
		certificato.add(new coppia("AFTER",after));
		this.length = certificato.size();
	}
	
	/**
	 * Exact, case-sensitive comparison; returns null when no pair has the key.
	 */
	public String getValue (String key){
		for (int i = 0;  i < certificato.size(); i++){
			if(certificato.get(i).getKey().equals(key))
				return certificato.get(i).getValue();
		}
		return  null ;
	}
	
	public int getValueIndex (String key){
		for (int i = 0;  i < certificato.size(); i++){
			if(certificato.get(i).getKey().equals(key))
				return i;
		}
		return  -1 ;
	}
	
	/**
	 * A missing key, or one whose first value is empty, appends a new pair; otherwise the first
	 * matching pair's value is overwritten in place.
	 */
	public void addValue(String key,String value){
		if(getValue(key)==null || getValue(key).equals("") )
			certificato.add(new coppia(key,value));
		else
			certificato.get(getValueIndex(key)).value  = value;
	}
	
	/**
	 * Gives "CN = x;C = IT;" for two pairs and an empty string for none.
	 */
	public String toString (){
		String cert = "";
		for(int i = 0; i < certificato.size(); i++){
			cert += certificato.get(i).getKey() + " = " + certificato.get(i).getValue() + ";";
		}
		return cert;
		
	}
	/**
	 * The negative lookbehind skips delimiters that follow a backslash, and Pattern.quote makes
	 * the delimiter literal, so "a\,b,c" splits into "a\,b" and "c".
	 */
	public static String getRegex(String delim) {
	    return "(?<!\\\\)" + Pattern.quote(delim);
	}
	/**
	 * Creates missing parent directories and replaces any existing file. It then writes one label,
	 * two tabs and a value per certificatoToHashMap entry, each line ended by CRLF, in the map's
	 * order.
	 */
	public void writeCert(String nomefile) throws IOException{
		File f = new File(nomefile);
		
		if(f.getParent() != null){
			File dir = new File(f.getParent());
			dir.mkdirs();
		}
			if(f.exists()){
				f.delete();
			}
			f.createNewFile();
		FileWriter out = new FileWriter(f);
		
		LinkedHashMap<String, String> cert = this.certificatoToHashMap();
		Iterator<Map.Entry<String, String>> iter = cert.entrySet().iterator();

		int i = 0;
		while (iter.hasNext()) {
			i++;
		      Map.Entry<String, String> entry = iter.next();

		      if(i == 0){
		    	  out.write(entry.getValue());
		      }
		      else
		    	  out.write(entry.getKey() + "\t\t" + entry.getValue());;
		   
		      out.write("\r\n");
		}
		
		
		out.close();
		
	}
	/**
	 * Fixed positions: 0 ALG, 1 CN, 2 CNENTE, 3 serial, 4 C, 5 O, 6 DN, 7 BEFORE, 8 AFTER, 9
	 * CONFORME, 10 DATAFIRMA, 11 VER, 12 CONTROFIRMA.
	 */
	public String[] certificatoToStringArray () {
		String[] cert= new String[13];
		cert[0] = this.getValue("ALG")!= null ? this.getValue("ALG") : "";
		cert[1] = this.getValue("CN")!= null ? this.getValue("CN") : "";
		cert[2] = this.getValue("CNENTE")!= null ? this.getValue("CNENTE") : "";
		 // A serial number that contains a colon keeps only the second colon-separated part, so
		 // "XX:12345" becomes "12345".
		 if(this.getValue("SERIALNUMBER")!= null){
			 if(this.getValue("SERIALNUMBER").indexOf(":") != -1)
				 cert[3] = this.getValue("SERIALNUMBER").split(":")[1];
			 else
				 cert[3] = this.getValue("SERIALNUMBER") ;
		 }
		else
			cert[3] = "" ;
		 
		cert[4] = this.getValue("C")!= null ? this.getValue("C") : "";
		cert[5] = this.getValue("O")!= null ? this.getValue("O") : "";
		cert[6] = this.getValue("DN")!= null ? this.getValue("DN") : "";
		cert[7] = this.getValue("BEFORE")!= null ? this.getValue("BEFORE") : "";
		cert[8] = this.getValue("AFTER")!= null ? this.getValue("AFTER") : "";
		cert[9] = this.getValue("CONFORME")!= null ? this.getValue("CONFORME") : "";
		cert[10] = this.getValue("DATAFIRMA")!= "" && this.getValue("DATAFIRMA")!= null ? this.getValue("DATAFIRMA") : "";
		cert[11] = this.getValue("VER")!= null ? this.getValue("VER") : "";
		cert[12] = this.getValue("CONTROFIRMA")!= null ? this.getValue("CONTROFIRMA") : "";
		return cert;
	}
	
	/**
	 * Insertion order sets the line order for writeCert. Every label but Controfirma is always
	 * present; Controfirma is added only for a non-empty CONTROFIRMA.
	 */
	public LinkedHashMap<String, String> certificatoToHashMap (){
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("Esito Firma",this.getValue("VER")!= null ? this.getValue("VER") : "");
		map.put("Firmatario",this.getValue("CN")!= null ? this.getValue("CN") : "");
		if(this.getValue("SERIALNUMBER")!= null){
			 if(this.getValue("SERIALNUMBER").indexOf(":") != -1)
				 map.put("Codice Fiscale", this.getValue("SERIALNUMBER").split(":")[1]);
			 else
				 map.put("Codice Fiscale", this.getValue("SERIALNUMBER") );
		 }
		else
			map.put("Codice Fiscale", "" );
		map.put("Data Firma",this.getValue("DATAFIRMA")!= "" && this.getValue("DATAFIRMA")!= null ? this.getValue("DATAFIRMA") : "");
		map.put("Organizzazione",this.getValue("O")!= null ? this.getValue("O") : "");
		map.put("Cod. Identificativo",this.getValue("DN")!= null ? this.getValue("DN") : "");
		map.put("Stato",this.getValue("C")!= null ? this.getValue("C") : "");
		map.put("Ente Certificatore",this.getValue("CNENTE")!= null ? this.getValue("CNENTE") : "");
		
		
		map.put("Validità Dal",this.getValue("BEFORE")!= null ? this.getValue("BEFORE") : "");
		map.put("Validità Al",this.getValue("AFTER")!= null ? this.getValue("AFTER") : "");
		
		
		map.put("Algorit. Digest",this.getValue("ALG")!= null ? this.getValue("ALG") : "");
		
		
		map.put("Certificato Qualificato",this.getValue("CONFORME")!= null ? this.getValue("CONFORME") : "");
		if(this.getValue("CONTROFIRMA")!= null && !this.getValue("CONTROFIRMA").equals(""))
			map.put("Controfirma",this.getValue("CONTROFIRMA")!= null ? this.getValue("CONTROFIRMA") : "");
		return map;
	}
	public boolean isQualified() {
		return qualified;
	}
	public void setQualified(boolean qualified) {
		this.qualified = qualified;
	}
	public boolean isForSignature() {
		return forSignature;
	}
	public void setForSignature(boolean forSignature) {
		this.forSignature = forSignature;
	}
}
