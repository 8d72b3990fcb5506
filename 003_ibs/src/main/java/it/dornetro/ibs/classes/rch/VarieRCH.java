/*
 * Holds the "va" block of an RCH record as strings and converts it both ways. getDati picks a
 * layout from the block's length prefix and a version tag. extractVarie2 or extractVarie3 then
 * slice the payload into the fields. write goes the other way: it passes each field through
 * RCHUtils.toLen at a fixed width and prepends RCHUtils.bheader("va", length).
 */
package it.dornetro.ibs.classes.rch;

public class VarieRCH {
	
	private String			paeseDest;
	private String			valMerce;
	private String			numCopie;
	private String			numVistiFatt;
	private String			numLeg;
	private String			ateco;
	private String			codNC;		
	private String			originali;
	private String			costoOriginali;
	private String			costoCopie;
	private String			costoVistiFatt;
	private String			costoVistiLeg;
	private String			piva;
	private String			sedeRit;
	/**
	 * These two flags start at "0" here and in setDefault. extractVarie3 overwrites them only for
	 * long enough input, so otherwise the earlier value stays.
	 */
	private String			proforma	= "0";
	private String			consegnaPostale = "0";

	
	public VarieRCH(){
		setDefault();
	}

	/**
	 * The constructor calls this, so every getter returns a non-null string until a setter is
	 * given null; codNC is never filled by either extract method.
	 */
	public void setDefault(){
		this.paeseDest= "";
		this.valMerce= "";
		this.numCopie= "";
		this.numVistiFatt= "";
		this.numLeg= "";
		this.ateco= "";
		this.codNC= "";
		this.originali= "";
		this.costoOriginali= "";
		this.costoCopie= "";
		this.costoVistiFatt= "";
		this.costoVistiLeg= "";
		this.piva= "";
		this.sedeRit= "";
		this.proforma = "0";
		this.consegnaPostale = "0";
	}

	/**
	 * A length prefix of "151" forces the older layout even when the version is "IBSRCHVER300";
	 * any other version also falls back to it. cont needs at least five characters, and version
	 * must be non-null when the prefix is not "151".
	 */
	public void getDati(String version, String cont) {
		if (cont.substring(0,5).trim().equals("151")){
			extractVarie2(cont);		
		}
		else if (version.equals("IBSRCHVER300")){
			extractVarie3(cont);
		}
		else {
			extractVarie2(cont);
		}		
	}

	
	

	public void extractVarie2(String cont) {
		int len = 0;
		String tmp = "";
		// The first five characters hold the payload length with spaces removed, and the payload
		// starts at offset 9. For example, a prefix of "  151" gives len 151 and payload
		// cont[9,160), so cont must be at least len+9 characters long.
		len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		// Four 3-character count and 4-character cost pairs fill offsets 0 to 28; counts and costs
		// are kept untrimmed. Then come piva 16, ateco 32, valMerce 11 and paeseDest 64, ending at
		// 151, so len below 151 throws StringIndexOutOfBoundsException.
		setOriginali(tmp.substring(0,3));
		setCostoOriginali(tmp.substring (3, 7));
		setNumCopieCO( tmp.substring(7,  10));
		setCostoCopie(tmp.substring(10, 14));
		setNumVistiCO( tmp.substring (14, 17));
		setCostoVistiFatt(tmp.substring(17, 21));
		setNumLegCO( tmp.substring(21, 24));
		setCostoVistiLeg(tmp.substring(24, 28));
		setPiva( tmp.substring (28, 44).trim());
		setAteco(tmp.substring(44, 76).trim());
		setValMerce(tmp.substring(76, 87).trim());
		setPaeseDest( tmp.substring(87, 151).trim());
	}



	public void extractVarie3(String cont) {
		int len = 0;
		String tmp = "";
		len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		setOriginali(tmp.substring(0,3));
		setCostoOriginali(tmp.substring (3, 7));
		setNumCopieCO( tmp.substring(7,  10));
		setCostoCopie(tmp.substring(10, 14));
		setNumVistiCO( tmp.substring (14, 17));
		setCostoVistiFatt(tmp.substring(17, 21));
		setNumLegCO( tmp.substring(21, 24));
		setCostoVistiLeg(tmp.substring(24, 28));
		setPiva( tmp.substring (28, 44).trim());
		setAteco(tmp.substring(44, 76).trim());
		setValMerce(tmp.substring(76, 87).trim());
		setPaeseDest( tmp.substring(87, 151).trim());
		// The version 3 layout adds sedeRit at 151 to 167, so len must be at least 167.
		setSedeRit(tmp.substring(151, 167).trim());
		// The two one-character flags at payload offsets 167 and 168 are read only when cont
		// exceeds 176 characters; reading offset 168 also needs len of at least 169.
		if (cont.length()>176) {
			setProforma(tmp.substring(167, 168).trim());
			setConsegnaPostale(tmp.substring(168, 169).trim());
		}
	}

	
	

	public String getCodNC() {
		return codNC;
	}

	public void setCodNC(String codNC) {
		this.codNC = codNC;
	}

	public String getAteco() {
		return ateco;
	}

	public void setAteco(String ateco) {
		this.ateco = ateco;
	}


	public String getNumLegCO() {
		return numLeg;
	}

	public void setNumLegCO(String numLeg) {
		this.numLeg = numLeg;
	}

	/**
	 * This getter and its setter read and write numVistiFatt.
	 */
	public String getNumVistiCO() {
		return numVistiFatt;
	}

	public void setNumVistiCO(String numVisti) {
		this.numVistiFatt = numVisti;
	}

	public String getNumCopieCO() {
		return numCopie;
	}

	public void setNumCopieCO(String numCopie) {
		this.numCopie = numCopie;
	}

	public String getValMerce() {
		return valMerce;
	}

	public void setValMerce(String valMerce) {
		this.valMerce = valMerce;
	}

	public String getPaeseDest() {
		return paeseDest;
	}

	public void setPaeseDest(String paeseDest) {
		this.paeseDest = paeseDest;
	}

	public String getOriginali() {
		return originali;
	}

	public void setOriginali(String originali) {
		this.originali = originali;
	}

	public String getCostoOriginali() {
		return costoOriginali;
	}

	public void setCostoOriginali(String costoOriginali) {
		this.costoOriginali = costoOriginali;
	}

	public String getCostoCopie() {
		return costoCopie;
	}

	public void setCostoCopie(String costoCopie) {
		this.costoCopie = costoCopie;
	}

	public String getCostoVistiFatt() {
		return costoVistiFatt;
	}

	public void setCostoVistiFatt(String costoVistiFatt) {
		this.costoVistiFatt = costoVistiFatt;
	}

	public String getCostoVistiLeg() {
		return costoVistiLeg;
	}

	public void setCostoVistiLeg(String costoVistiLeg) {
		this.costoVistiLeg = costoVistiLeg;
	}

	public String getPiva() {
		return piva;
	}

	public void setPiva(String piva) {
		this.piva = piva;
	}

	public String getSedeRit() {
		return sedeRit;
	}

	public void setSedeRit(String sedeRit) {
		this.sedeRit = sedeRit;
	}

	public String write() {
		String tmp = "";
		String d = "";
		String dt = "";
		// Each count and cost pair is appended only when its count is non-null, using widths 3 and
		// 4 to match the parse offsets.
		dt += (getOriginali() != null ? RCHUtils.toLen(getOriginali(), 3) + RCHUtils.toLen(getCostoOriginali(), 4)
				: "");
		dt += (getNumCopieCO() != null ? RCHUtils.toLen(getNumCopieCO(), 3) + RCHUtils.toLen(getCostoCopie(), 4) : "");
		dt += (getNumVistiCO() != null ? RCHUtils.toLen(getNumVistiCO(), 3)
				+ RCHUtils.toLen(getCostoVistiFatt(), 4) : "");
		dt += (getNumLegCO() != null ? RCHUtils.toLen(getNumLegCO(), 3)
				+ RCHUtils.toLen(getCostoVistiLeg(), 4) : "");
		// dt cannot be null here, so diritti is always dt, at most the 28 characters of the four
		// pairs.
		String diritti = dt != null ? dt : "";
		String piva = getPiva() != null ? getPiva() : "";
		String ateco = getAteco() != null ? getAteco() : "";
		String valmerci = getValMerce() != null ? getValMerce() : "";
		String pdest = getPaeseDest() != null ? getPaeseDest() : "";
		String sederit = getSedeRit() != null ? getSedeRit() : "";
		String proforma = this.getProforma() != null ? this.getProforma() : "0";
		String consegnaPostale = this.getConsegnaPostale() != null ? this.getConsegnaPostale() : "0";

		// Widths 28, 16, 32, 11, 64, 16, 1 and 1 add up to 169, the same layout that extractVarie3
		// reads at its longest.
		d += RCHUtils.toLen(diritti, 28);
		d += RCHUtils.toLen(piva, 16);
		d += RCHUtils.toLen(ateco, 32);
		d += RCHUtils.toLen(valmerci, 11);
		d += RCHUtils.toLen(pdest, 64);
		d += RCHUtils.toLen(sederit, 16);
		d += RCHUtils.toLen(proforma, 1);
		d += RCHUtils.toLen(consegnaPostale, 1);
		// The header gets the block tag and the length of the assembled body d, and goes before
		// it.
		tmp += RCHUtils.bheader("va", d.length());
		tmp += d;
		return tmp;
	}


	public String getProforma() {
		return proforma;
	}

	public void setProforma(String proforma) {
		this.proforma = proforma;
	}

	public String getConsegnaPostale() {
		return consegnaPostale;
	}

	public void setConsegnaPostale(String consegnaPostale) {
		this.consegnaPostale = consegnaPostale;
	}
	

}
