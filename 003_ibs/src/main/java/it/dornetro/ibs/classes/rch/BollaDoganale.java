/*
 * Keeps a number, a date, an id, a file name and a page count with an ordered list of ScaricoBolla
 * entries; the constructor sets the number and date and starts the list empty, and entries are
 * then appended through addScarico.
 */
package it.dornetro.ibs.classes.rch;

import java.util.ArrayList;

public class BollaDoganale {
	
	private ArrayList<ScaricoBolla> scarichi;
	private String numBolla;
	private String dataBolla;
	private String idBolla;
	private String fileBolla;
	private int numPagine;
	
	/**
	 * The id and file name stay null and the page count stays 0 until their setters are called.
	 */
	public BollaDoganale(String numBolla, String dataBolla){		
		this.setNumBolla(numBolla);
		this.setDataBolla(dataBolla);
		this.setScarichi(new ArrayList<ScaricoBolla>());		
	}
	
	//GETTER E SETTER DELLA CLASSE
	
	public ArrayList<ScaricoBolla> getScarichi() {
		return scarichi;
	}

	public void setScarichi(ArrayList<ScaricoBolla> scarichi) {
		this.scarichi = scarichi;
	}

	/**
	 * Appends to whatever list the field holds, so after setScarichi(null) this throws
	 * NullPointerException.
	 */
	public void addScarico(ScaricoBolla s){
		this.scarichi.add(s);
	}

	public String getNumBolla() {
		return numBolla;
	}

	public void setNumBolla(String numBolla) {
		this.numBolla = numBolla;
	}

	public String getDataBolla() {
		return dataBolla;
	}

	public void setDataBolla(String dataBolla) {
		this.dataBolla = dataBolla;
	}
	
	public String getIdBolla() {
		return idBolla;
	}

	public void setIdBolla(String idBolla) {
		this.idBolla = idBolla;
	}

	public String getFileBolla() {
		return fileBolla;
	}

	public void setFileBolla(String fileBolla) {
		this.fileBolla = fileBolla;
	}

	public int getNumPagine() {
		return numPagine;
	}

	public void setNumPagine(int numPagine) {
		this.numPagine = numPagine;
	}

}
