/*
 * Keeps a number, a certificatore, a date, an id, a quantity with its unit, a file name and an
 * ordered list of ScaricoCOEstero entries. The constructor sets the first three and an empty list;
 * entries are appended with aggiungiScarico and read back by position with getScarico.
 */
package it.dornetro.ibs.classes.rch;

import java.util.ArrayList;

public class COEstero {

	private String numeroCO;
	private String dataRil;
	private String idCO;
	private String certificatore;
	private float qtaCO;
	private String um;
	private String nameFile;
	private ArrayList<ScaricoCOEstero> scarichi;
	
	/**
	 * idCO, um and nameFile stay null and qtaCO stays 0 until their setters run.
	 */
	public COEstero(String numeroCO, String certificatore, String dataRil){
		
		this.setNumeroCO(numeroCO);
		this.setCertificatore(certificatore);
		this.setDataRil(dataRil);		
		this.setScarichi(new ArrayList<ScaricoCOEstero>());
		
	}



//GETTER E SETTER DELLA CLASSE	
	public String getNumeroCO() {
		return numeroCO;
	}

	public void setNumeroCO(String numeroCO) {
		this.numeroCO = numeroCO;
	}

	public String getDataRil() {
		return dataRil;
	}

	public void setDataRil(String dataRil) {
		this.dataRil = dataRil;
	}

	
	public String getIdCO() {
		return idCO;
	}
	public void setIdCO(String idCO) {
		this.idCO = idCO;
	}
	public ArrayList<ScaricoCOEstero> getScarichi() {
		return scarichi;
	}
	public void aggiungiScarico(ScaricoCOEstero sc){
		this.scarichi.add(sc);
	}
	/**
	 * Positions follow insertion order from 0; an index below 0 or not below the list size throws
	 * IndexOutOfBoundsException.
	 */
	public ScaricoCOEstero getScarico(int i){
		return this.scarichi.get(i);
	}
	public void setScarichi(ArrayList<ScaricoCOEstero> scarichi) {
		this.scarichi = scarichi;
	}
	public String getCertificatore() {
		return certificatore;
	}
	public void setCertificatore(String certificatore) {
		this.certificatore = certificatore;
	}

	public String getUm() {
		return um;
	}

	public void setUm(String um) {
		this.um = um;
	}
	public String getNameFile() {
		return nameFile;
	}
	public void setNameFile(String nameFile) {
		this.nameFile = nameFile;
	}
	public float getQtaCO() {
		return qtaCO;
	}
	public void setQtaCO(float qtaCO) {
		this.qtaCO = qtaCO;
	}


	
}
