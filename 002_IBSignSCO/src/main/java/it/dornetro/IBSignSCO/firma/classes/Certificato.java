/*
 * Turns a comma-separated subject string and issuer string of key=value fields, plus two validity
 * values, into one ordered list of pairs that can be searched by key or printed. Commas or equals
 * signs escaped with a backslash do not split.
 */
package it.dornetro.IBSignSCO.firma.classes;

import it.dornetro.IBSignLib.classes.coppia;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Certificato {
	protected int length = 0;
	protected ArrayList<coppia>certificato;
	
	public Certificato(String sub, String issuer, String before, String after) {
		// Splits on commas that have no backslash before them, so "CN=Rossi\, Mario,O=X" yields
		// two fields.
		String[] campi = sub.split(getRegex(","));
		certificato = new ArrayList<coppia>();
		for (int i = 0; i < campi.length; i++) {
			// Each field needs an unescaped "=", or chiaveValore[1] throws. In "O=a=b" only "a" is
			// kept as the value.
			String[] chiaveValore = campi[i].trim().split(getRegex("="));
			certificato.add(new coppia(chiaveValore[0],chiaveValore[1]));
		}
		
		campi = issuer.split(getRegex(","));
		for (int i = 0; i < campi.length; i++) {
			String[] chiaveValore = campi[i].trim().split(getRegex("="));
			certificato.add(new coppia(chiaveValore[0],chiaveValore[1]));
		}
		certificato.add(new coppia("BEFORE", before));
		certificato.add(new coppia("AFTER", after));
		this.length = certificato.size();
	}
	
	/**
	 * Subject pairs come before issuer pairs, so a key present in both, such as CN, returns the
	 * subject's value. Returns null when the key is absent.
	 */
	public String getValue(String key) {
		for (int i = 0; i < certificato.size(); i++) {
			if (certificato.get(i).getKey().equals(key))
				return certificato.get(i).getValue();
		}
		return null;
	}
	
	public void addValue(String key, String value) {
		this.certificato.add(new coppia(key,value));
	}

	@Override
	public String toString() {
		String cert = "";
		for (int i = 0; i < certificato.size(); i++) {
			cert += certificato.get(i).getKey()+" = "+certificato.get(i).getValue()+";";
		}
		return cert;
	}
	
	/**
	 * The negative lookbehind stops the quoted delimiter from matching after a backslash.
	 */
	private String getRegex(String delim) {
		return "(?<!\\\\)"+ Pattern.quote(delim);
	}
	
}
