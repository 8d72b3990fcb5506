/*
 * Holds one smart card entry built from raw "KEY=value" strings, whose known prefixes the
 * constructor strips before storing. Setters store values unchanged, and toString prints the five
 * fields one per line.
 */
package it.dornetro.IBSignSCO.firma.classes;

public class InfoSmartCard {
	private String label;
	private String comment;
	private String atr;
	private String lib;
	private String Manufacturer;
	
	/**
	 * Every argument must be non-null, since replace is called on each. replace removes every
	 * occurrence, not just a leading one: "ATR=3B00" becomes "3B00". prod fills the comment field.
	 */
	public InfoSmartCard(String label, String prod, String atr, String lib, String type) {
		this.setLabel(label);
		this.setComment(prod.replace("'==========================", ""));
		this.setAtr(atr.replace("ATR=", ""));
		this.setLib(lib.replace("LIB=", ""));
		this.setManufacturer(type.replace("Manufacturer=",""));
	}
	



	public String getLabel() {
		return label;
	}



	public void setLabel(String label) {
		this.label = label;
	}



	public String getComment() {
		return comment;
	}



	public void setComment(String comment) {
		this.comment = comment;
	}



	public String getAtr() {
		return atr;
	}



	public void setAtr(String atr) {
		this.atr = atr;
	}



	public String getLib() {
		return lib;
	}



	public void setLib(String lib) {
		this.lib = lib;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public void setManufacturer(String type) {
		this.Manufacturer = type;
	}

	/**
	 * A field that is still null prints as the text "null".
	 */
	public String toString() {
		String text = "";
		text += "LABEL:"+this.label+"\n";
		text += "Comment:"+this.comment+"\n";
		text += "ATR:"+this.atr+"\n";
		text += "LIB:"+this.lib+"\n";
		text += "Manufacturer:"+this.Manufacturer+"\n";
		return text;
	}
}
