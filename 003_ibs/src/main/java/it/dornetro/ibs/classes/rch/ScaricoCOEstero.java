/*
 * Carries the fields of one unload record as a plain mutable bean. Each setter only stores its
 * argument and each getter returns it, with no validation and no derived values.
 */
package it.dornetro.ibs.classes.rch;

public class ScaricoCOEstero {

	private String idScaricoCO;
	/**
	 * The quantity is a float, so fractional amounts fit; nothing here checks its sign or range.
	 */
	private float qtaScarico;
	/**
	 * The date is held as a String, with no parsing or format check in this class.
	 */
	private String dtCoScarico;
	private String nomeGenerale;
	private String cciaRil;
	private String descrizioneRCH;
	private String idWK;
	private String um;
	private String numCOScar;
	/**
	 * The flag is stored as given; only its own getter and setter read or change it.
	 */
	private boolean insert;

	public ScaricoCOEstero() {
		super();
	}

	public String getIdScaricoCO() {
		return idScaricoCO;
	}

	public void setIdScaricoCO(String idScaricoCO) {
		this.idScaricoCO = idScaricoCO;
	}

	public float getQtaScarico() {
		return qtaScarico;
	}

	public void setQtaScarico(float qtaScarico) {
		this.qtaScarico = qtaScarico;
	}

	public String getDtCoScarico() {
		return dtCoScarico;
	}

	public void setDtCoScarico(String dtCoScarico) {
		this.dtCoScarico = dtCoScarico;
	}

	public String getNomeGenerale() {
		return nomeGenerale;
	}

	public void setNomeGenerale(String nomeGenerale) {
		this.nomeGenerale = nomeGenerale;
	}

	public String getCciaRil() {
		return cciaRil;
	}

	public void setCciaRil(String cciaRil) {
		this.cciaRil = cciaRil;
	}

	public String getDescrizioneRCH() {
		return descrizioneRCH;
	}

	public void setDescrizioneRCH(String descrizioneRCH) {
		this.descrizioneRCH = descrizioneRCH;
	}

	public String getIdWK() {
		return idWK;
	}

	public void setIdWK(String idWK) {
		this.idWK = idWK;
	}

	public String getUm() {
		return um;
	}

	public void setUm(String um) {
		this.um = um;
	}

	public String getNumCOScar() {
		return numCOScar;
	}

	public void setNumCOScar(String numCOScar) {
		this.numCOScar = numCOScar;
	}

	public boolean isInsert() {
		return insert;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}

}
