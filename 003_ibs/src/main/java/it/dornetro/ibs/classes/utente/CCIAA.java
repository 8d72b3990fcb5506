/*
 * Holds one database record as fourteen string fields, each copied from the first row of a
 * RecordSet by the constructor and then exposed through a plain getter and setter. Values are
 * stored exactly as the record returns them, with no parsing, checking or defaults.
 */
package it.dornetro.ibs.classes.utente;

import it.dornetro.mysql.RecordSet;

public class CCIAA {
	private String clObl;
	private String cl1;
	private String cl2;
	private String cl3;
	private String cl4;
	private String cl5;
	private String campiObl;
	private String listino;
	private String descrCampoAteco;
	private String tipoTrasm;
	private String url300;
	private String url400;
	private String url500;
	private String nomeCCIAA;

	
	/**
	 * Only row 0 of res is read, so any further rows are ignored; each column is copied through
	 * its setter rather than assigned directly.
	 */
	public CCIAA(RecordSet res) {
		setClObl(res.getValue(0, "clausoleObblig"));
		// The columns clausola1Rich to clausola5Rich fill cl1 to cl5 in the same order.
		setCl1(res.getValue(0, "clausola1Rich"));
		setCl2(res.getValue(0, "clausola2Rich"));
		setCl3(res.getValue(0, "clausola3Rich"));
		setCl4(res.getValue(0, "clausola4Rich"));
		setCl5(res.getValue(0, "clausola5Rich"));
		setCampiObl(res.getValue(0, "campiObbl"));
		setListino(res.getValue(0, "listino"));
		setDescrCampoAteco(res.getValue(0, "descrCampoAteco"));
		setTipoTrasm(res.getValue(0, "tipoTrasm"));
		// The three URL columns map one to one onto url300, url400 and url500.
		setUrl300(res.getValue(0, "url300"));
		setUrl400(res.getValue(0, "url400"));
		setUrl500(res.getValue(0, "url500"));
		// Unlike the other columns, the column named CCIAA feeds a field with a different name,
		// nomeCCIAA.
		setNomeCCIAA(res.getValue(0, "CCIAA"));
	}


	public String getClObl() {
		return clObl;
	}


	public void setClObl(String clObl) {
		this.clObl = clObl;
	}


	public String getCl1() {
		return cl1;
	}


	public void setCl1(String cl1) {
		this.cl1 = cl1;
	}


	public String getCl2() {
		return cl2;
	}


	public void setCl2(String cl2) {
		this.cl2 = cl2;
	}


	public String getCl3() {
		return cl3;
	}


	public void setCl3(String cl3) {
		this.cl3 = cl3;
	}


	public String getCl4() {
		return cl4;
	}


	public void setCl4(String cl4) {
		this.cl4 = cl4;
	}


	public String getCl5() {
		return cl5;
	}


	public void setCl5(String cl5) {
		this.cl5 = cl5;
	}


	public String getCampiObl() {
		return campiObl;
	}


	public void setCampiObl(String campiObl) {
		this.campiObl = campiObl;
	}


	public String getListino() {
		return listino;
	}


	public void setListino(String listino) {
		this.listino = listino;
	}


	public String getDescrCampoAteco() {
		return descrCampoAteco;
	}


	public void setDescrCampoAteco(String descrCampoAteco) {
		this.descrCampoAteco = descrCampoAteco;
	}


	public String getTipoTrasm() {
		return tipoTrasm;
	}


	public void setTipoTrasm(String tipoTrasm) {
		this.tipoTrasm = tipoTrasm;
	}


	public String getUrl300() {
		return url300;
	}


	public void setUrl300(String url300) {
		this.url300 = url300;
	}


	public String getUrl400() {
		return url400;
	}


	public void setUrl400(String url400) {
		this.url400 = url400;
	}


	public String getUrl500() {
		return url500;
	}


	public void setUrl500(String url500) {
		this.url500 = url500;
	}


	public String getNomeCCIAA() {
		return nomeCCIAA;
	}


	/**
	 * Setters only change this object's copy; nothing here writes values back to the record.
	 */
	public void setNomeCCIAA(String nomeCCIAA) {
		this.nomeCCIAA = nomeCCIAA;
	}
}
