/*
 * Models the fixed 1024-character header of an RCH file. setDati slices a header string into
 * sixteen string fields at fixed offsets, and write puts the same fields back at the same offsets
 * over a blank 1024-character string, leaving the unused gaps blank. The no-argument constructor
 * starts from empty fields and version IBSRCHVER300. write forces that version before composing,
 * so every header it returns declares IBSRCHVER300 whatever was read.
 */
package it.dornetro.ibs.classes.rch;

public class HeaderRCH {

	private String descr;
	private String dataTrasm;
	private String idWK;
	private String ng;
	private String nomeDitta;
	private String nomeAgenzia;
	private String nameAdminAgenzia;
	private String nameAdminDitta;
	private String nomeCompilatore;
	private String codCompilatore;
	private String pagElettr;
	private String rifCOE;
	private String rifCerto;
	private String versionRCH;
	private String dataIns;
	private String dataMod;

	
	public HeaderRCH(){
		// All sixteen fields become non-null empty strings, so a header built this way yields no
		// nulls from its getters until a setter is given one.
		this.setDefault();
	}
	
	public HeaderRCH(String cont){
		// cont must be at least 1024 characters long, since the version is read from 1012-1024. A
		// shorter string throws StringIndexOutOfBoundsException.
		this.setDati(cont);
	}
	
	//DI DEFAULT DEVE ESSERE SUPPORTATA LA VERSIONE CORRENTE - IBSRCHVER300
	public void setDefault(){
		this.setDescr("");
		this.setDataIns("");
		this.setDataMod("");
		this.setDataTrasm("");
		this.setIdWK("");
		this.setNg("");
		this.setNomeDitta("");
		this.setNomeAgenzia("");
		this.setNameAdminDitta("");
		this.setNameAdminAgenzia("");
		this.setNomeCompilatore("");
		this.setCodCompilatore("");
		this.setPagElettr("");
		this.setRifCOE("");
		this.setRifCerto("");
		this.setVersionRCH("IBSRCHVER300");
	}
	
	public void setDati(String cont){
		
		// Fields are stored untrimmed and keep their padding, unlike the record classes, which
		// trim. The version slice is exactly as wide as "IBSRCHVER300", so a header written by
		// write reads back with a version equal to that string.
		this.setDescr(cont.substring(0,128));
		this.setDataIns(cont.substring(128,148));
		this.setDataMod(cont.substring(148,168));
		this.setDataTrasm(cont.substring(168,188));
		this.setIdWK(cont.substring(188,204));
		this.setNg(cont.substring(204,232));
		// 24 SPAZI VUOTI
		this.setNomeDitta(cont.substring(256,337));
		this.setNomeAgenzia(cont.substring(337,418));
		this.setNameAdminDitta(cont.substring(418,444));
		this.setNameAdminAgenzia(cont.substring(444,470));
		this.setNomeCompilatore(cont.substring(470,496));
		this.setCodCompilatore(cont.substring(496,500));
		this.setPagElettr(cont.substring(500,699));
		// 1 SPAZIO VUOTO
		this.setRifCOE(cont.substring(700,703));
		// 2 SPAZI VUOTI
		this.setRifCerto(cont.substring(705,737));
		// 275 SPAZI VUOTI
		this.setVersionRCH(cont.substring(1012,1024));

		
	}

/**GETTER E SETTER DELLA CLASSE************************************************************************************************************/
	
	public String getRifCOE() {
		return rifCOE;
	}

	public void setRifCOE(String numCO) {
		this.rifCOE = numCO;
	}
	
	public String getPagElettr() {
		return pagElettr;
	}

	public void setPagElettr(String pagElettr) {
		this.pagElettr = pagElettr;
	}
	
	public String getCodCompilatore() {
		return codCompilatore;
	}


	public void setCodCompilatore(String codCompilatore) {
		this.codCompilatore = codCompilatore;
	}
	
	public String getNomeCompilatore() {
		return nomeCompilatore;
	}

	public void setNomeCompilatore(String nomeCompilatore) {
		this.nomeCompilatore = nomeCompilatore;
	}

		
	public String getNameAdminDitta() {
		return nameAdminDitta;
	}

	public void setNameAdminDitta(String nameAdminDitta) {
		this.nameAdminDitta = nameAdminDitta;
	}

	public String getNameAdminAgenzia() {
		return nameAdminAgenzia;
	}

	public void setNameAdminAgenzia(String nameAdminAgenzia) {
		this.nameAdminAgenzia = nameAdminAgenzia;
	}
	
	public String getNomeAgenzia() {
		return nomeAgenzia;
	}

	public void setNomeAgenzia(String nomeAgenzia) {
		this.nomeAgenzia = nomeAgenzia;
	}
	
	public String getNomeDitta() {
		return nomeDitta;
	}

	public void setNomeDitta(String nomeDitta) {
		this.nomeDitta = nomeDitta;
	}
	
	public String getNg() {
		return ng;
	}

	public void setNg(String ng) {
		this.ng = ng;
	}
	
	public String getIdWK() {
		return idWK;
	}

	public void setIdWK(String idWK) {
		this.idWK = idWK;
	}
	
	public String getDataTrasm() {
		return dataTrasm;
	}

	public void setDataTrasm(String dataTrasm) {
		this.dataTrasm = dataTrasm;
	}
	
	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	public String getDataMod() {
		return dataMod;
	}

	public void setDataMod(String dataMod) {
		this.dataMod = dataMod;
	}
	
	public String getDataIns() {
		return dataIns;
	}

	public void setDataIns(String dataIns) {
		this.dataIns = dataIns;
	}
	
	public String getVersionRCH() {
		return versionRCH;
	}

	public void setVersionRCH(String versionRCH) {
		this.versionRCH = versionRCH;
	}
	
	/**COMPONE L'HEADER A LUNGHEZZA FISSA, RIMPIAZZANDO OGNI CAMPO NELLA SUA POSIZIONE ESATTA************************************************/
	public String write(){
		
		
		// Overwriting the stored version changes what getVersionRCH returns after a write call. It
		// also lets versione below skip the null check that the other fields get.
		this.setVersionRCH("IBSRCHVER300");
		
		String header = new String();
		
		//SETTO L'HEADER RESETTANDOLO A SPAZI
		header = RCHUtils.toLen(header,1024);
		
		//SETTO I DATI DI INTESTAZIONE
		String descr = this.getDescr() != null ? this.getDescr() : "";
		// A field left null by a caller is written as blanks instead of causing an exception.
		String datains = this.getDataIns() != null ? this.getDataIns() : "";
		String datamod = this.getDataMod() != null ? this.getDataMod() : "";
		String datatrasm = this.getDataTrasm() != null ? this.getDataTrasm() : "";
		String id = this.getIdWK() != null ? this.getIdWK() : "";
		String ng = this.getNg() != null ? this.getNg() : "";
		String ditta = this.getNomeDitta() != null ? this.getNomeDitta() : ""; 
		String agenzia = this.getNomeAgenzia() != null ? this.getNomeAgenzia() : "";
		String nameAdminDitta = this.getNameAdminDitta() != null ? this.getNameAdminDitta() : "";
		String nameAdminAgenzia = this.getNameAdminAgenzia() != null ? this.getNameAdminAgenzia(): "";
		String nameCompiler = this.getNomeCompilatore() != null ? this.getNomeCompilatore() : "";
		String codCompiler = this.getCodCompilatore() != null ? this.getCodCompilatore() : "";
		String page = this.getPagElettr() != null ? this.getPagElettr() : "";
		String rifCOE = this.getRifCOE() != null ? this.getRifCOE() : "";
		String rifCerto = this.getRifCerto() != null ? this.getRifCerto() : "";
		String versione = this.getVersionRCH();

		
		// Each offset and length pair matches the substring bounds used in setDati, so a header
		// from write can be parsed again by the String constructor. The gaps at 232-256, 699-700,
		// 703-705 and 737-1012 keep the blanks laid down at the start.
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(descr,128),0, 128);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(datains,20),128,20);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(datamod,20),148,20);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(datatrasm,20),168,20);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(id,16),188,16);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(ng,28),204,28);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(ditta,81),256,81);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(agenzia,81),337,81);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(nameAdminDitta,26),418,26);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(nameAdminAgenzia,26),444,26);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(nameCompiler,26),470,26);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(codCompiler,4),496,4);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(page,199),500,199);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(rifCOE,3),700,3);
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(rifCerto,32),705,32);
		// The twelve-character version fills the last slot, 1012-1024, of the 1024-character
		// header.
		header = RCHUtils.substr_replace(header,RCHUtils.toLen(versione,12),1012,12);

		
		return header;
	}
	
	public String getRifCerto() {
		return rifCerto;
	}

	public void setRifCerto(String rifCerto) {
		this.rifCerto = rifCerto;
	}
	
	
	
	
	
	
	
	
}
