/*
 * Holds the header of a model file and converts it to and from a fixed-width text record. setDati
 * cuts each field out of the record by character offset and trims it. write lays the fields back
 * at the same offsets, into a buffer that RCHUtils.toLen sizes to 2048, and also places the seven
 * box descriptors from RiquadroMDL.write between offsets 512 and 959. The no-argument constructor
 * sets every field to an empty string so that write can run before any data has been loaded.
 */
package it.dornetro.ibs.classes.mdl;

import it.dornetro.ibs.classes.rch.RCHUtils;

public class HeaderMDL {

	private String nomeModello;
	private String descr;
	private String nomeDitta;
	private String nomeAgenzia;
	private String nameAdminDitta;
	private String nameAdminAgenzia;
	private String nomeUtente;
	private String CodiceATECO;
	private String PaeseDestMerci;
	private String PIva;
	
	public HeaderMDL() {
	    setDefault();
    }
	
	public HeaderMDL(String cont) {
	    setDati(cont);
    }

	/**
	 * Expects the whole file content, at least 1820 characters long, or substring throws
	 * StringIndexOutOfBoundsException. Offsets follow those used by write; for example, the
	 * company name sits at 256 with width 81, and is read here as 256 to 336.
	 */
	public void setDati(String cont) {
		setNomeModello(cont.substring(0,127).trim());
		setDescr(cont.substring(128,255).trim());
		setNomeDitta(cont.substring(256,336).trim());
		setNomeAgenzia(cont.substring(337,417).trim());
		setNameAdminDitta(cont.substring(418,443).trim());
		setNameAdminAgenzia(cont.substring(444, 469).trim());
		setNomeUtente(cont.substring(470,495).trim());
		// Offsets 512 to 959 hold the box descriptors, which RiquadroMDL parses from this same
		// content, so the header skips them.
		setCodiceATECO(cont.substring(1696,1728).trim());
		setPaeseDestMerci(cont.substring(1740,1803).trim());
		setPIva(cont.substring(1804,1820).trim());
	}

	public void setDefault() {
		setNomeModello("");
		setDescr("");
		setNomeDitta("");
		setNomeAgenzia("");
		setNameAdminDitta("");
		setNameAdminAgenzia("");
		setNomeUtente("");
		setCodiceATECO("");
		setPaeseDestMerci("");
		setPIva("");
	}
	
	
	/**
	 * riq must hold at least seven non-null boxes. Box i (0-based) is placed at 512 + 64*i, so
	 * riq[2] goes to 640 to 703. Each value is given its slot width through toLen before
	 * substr_replace puts it at its offset.
	 */
	public String write(RiquadroMDL[] riq) {
		String buffer = "";
		buffer = RCHUtils.toLen(buffer,2048);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(nomeModello,128), 0,128);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(descr,128), 128,128);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(nomeDitta,81), 256,81);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(nomeAgenzia,81), 337,81);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(nameAdminDitta,26), 418,26);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(nameAdminAgenzia,26), 444,26);
		buffer = RCHUtils.substr_replace(buffer, RCHUtils.toLen(nomeUtente,26), 470,26);
		String ric1 = riq[0].write();
		String ric2 = riq[1].write();
		String ric3 = riq[2].write();
		String ric4 = riq[3].write();
		String ric5 = riq[4].write();
		String ric6 = riq[5].write();
		String ric7 = riq[6].write();
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric1,64), 512,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric2,64), 576,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric3,64), 640,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric4,64), 704,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric5,64), 768,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric6,64), 832,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(ric7,64), 896,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(CodiceATECO,32), 1696,32);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(PaeseDestMerci,64), 1740,64);
		buffer = RCHUtils.substr_replace(buffer,RCHUtils.toLen(PIva,16), 1804,16);
		
		return buffer;
	}

	
	/**
	 * Getter names differ from the fields they return: this one returns nomeModello,
	 * getNameUserCurMDL returns nomeDitta and getNameCompilerCurMDL returns nomeUtente.
	 */
	public String getNameCurMDL() {
		return nomeModello;
	}


	public void setNomeModello(String nameCurMDL) {
		this.nomeModello = nameCurMDL;
	}


	public String getDescrCurMDL() {
		return descr;
	}


	public void setDescr(String descrCurMDL) {
		this.descr = descrCurMDL;
	}


	public String getNameUserCurMDL() {
		return nomeDitta;
	}


	public void setNomeDitta(String nameUserCurMDL) {
		this.nomeDitta = nameUserCurMDL;
	}


	public String getNameAgenziaCurMDL() {
		return nomeAgenzia;
	}


	public void setNomeAgenzia(String nameAgenziaCurMDL) {
		this.nomeAgenzia = nameAgenziaCurMDL;
	}


	public String getNameAdminCurMDL() {
		return nameAdminDitta;
	}


	public void setNameAdminDitta(String nameAdminCurMDL) {
		this.nameAdminDitta = nameAdminCurMDL;
	}


	public String getNameAdminAgenziaCurMDL() {
		return nameAdminAgenzia;
	}


	public void setNameAdminAgenzia(String nameAdminAgenziaCurMDL) {
		this.nameAdminAgenzia = nameAdminAgenziaCurMDL;
	}


	public String getNameCompilerCurMDL() {
		return nomeUtente;
	}


	public void setNomeUtente(String nameCompilerCurMDL) {
		this.nomeUtente = nameCompilerCurMDL;
	}


	public String getCodiceATECO() {
		return CodiceATECO;
	}


	public void setCodiceATECO(String codiceATECO) {
		CodiceATECO = codiceATECO;
	}


	public String getPaeseDestMerci() {
		return PaeseDestMerci;
	}


	public void setPaeseDestMerci(String paeseDestMerci) {
		PaeseDestMerci = paeseDestMerci;
	}


	/**
	 * Returns the value stored by setPIva, which is read from and written to offset 1804 with
	 * width 16.
	 */
	public String getPIvaSpeditore() {
		return PIva;
	}


	public void setPIva(String pIvaSpeditore) {
		PIva = pIvaSpeditore;
	}
}
