/*
 * Holds the data of one unload line as a mutable bean and keeps two of its fields in step. Setting
 * the article number recomputes the line code "p.q", and setting the line code recomputes the
 * article number. Each conversion writes the other field directly rather than through its setter,
 * so the two setters never call each other back. All other fields are stored and returned exactly
 * as given.
 */
package it.dornetro.ibs.classes.rch;

public class ScaricoBolla {

	private float	qntScarico;
	private String	numArticolo;
	private String	numCO;
	private String	dtCOScar;
	private String	IDwukRCH;
	private String	CCIARil;
	private String	descrRic;
	private String	nomeGen;
	private float	qntTot;
	private String	status;
	private String	um;
	private float	qtaRic;
	private float	qtaPrecWebCO;
	private boolean	insert;
	private String	idSc;
	private String	noteScarico;
	private String merciRiga;

	public ScaricoBolla() {
		super();
	}

	public float getQntScarico() {
		return qntScarico;
	}

	public void setQntScarico(float qntScarico) {
		this.qntScarico = qntScarico;
	}

	public String getNumArticolo() {
		return numArticolo;
	}

	public void setNumArticolo(String articolo) {
		this.numArticolo = articolo;
		fromArticoloToMerciRiga();
	}

	public String getNumCO() {
		return numCO;
	}

	public void setNumCO(String numCO) {
		this.numCO = numCO;
	}

	public String getDtCOScar() {
		return dtCOScar;
	}

	public void setDtCOScar(String dtCOScar) {
		this.dtCOScar = dtCOScar;
	}

	public String getIDwukRCH() {
		return IDwukRCH;
	}

	public void setIDwukRCH(String iDwukRCH) {
		IDwukRCH = iDwukRCH;
	}

	public String getCCIARil() {
		return CCIARil;
	}

	public void setCCIARil(String cCIARil) {
		CCIARil = cCIARil;
	}

	public String getDescrRic() {
		return descrRic;
	}

	public void setDescrRic(String descrRic) {
		this.descrRic = descrRic;
	}

	public String getNomeGen() {
		return nomeGen;
	}

	public void setNomeGen(String nomeGen) {
		this.nomeGen = nomeGen;
	}

	public float getQntTot() {
		return qntTot;
	}

	public void setQntTot(float qntTot) {
		this.qntTot = qntTot;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUm() {
		return um;
	}

	public void setUm(String um) {
		this.um = um;
	}

	public float getQtaRic() {
		return qtaRic;
	}

	public void setQtaRic(float qtaRic) {
		this.qtaRic = qtaRic;
	}

	public float getQtaPrecWebCO() {
		return qtaPrecWebCO;
	}

	public void setQtaPrecWebCO(float qtaPrecWebCO) {
		this.qtaPrecWebCO = qtaPrecWebCO;
	}

	public boolean isInsert() {
		return insert;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}

	public String getIdSc() {
		return idSc;
	}

	public void setIdSc(String idSc) {
		this.idSc = idSc;
	}

	public String getNoteScarico() {
		return this.noteScarico;
	}

	public void setNoteScarico(String noteScarico) {
		this.noteScarico = noteScarico;
	}

	public String getMerciRiga() {
		return merciRiga;
	}

	public void setMerciRiga(String merciRiga) {
		this.merciRiga = merciRiga;
		fromMerciRigatoArticolo();
	}

	/**
	 * Article 1 maps to "1.1". From article 2 on, articles fill groups of three starting at group
	 * 2: 2 gives 2.1; 4 gives 2.3 (t=3, q=0 becomes 3, p stays 2); 5 gives 3.1 (t=4, p=2 is then
	 * raised to 3). "0" leaves merciRiga unchanged. The article number must be a non-null integer
	 * string, or equals or parseInt throws.
	 */
	private void fromArticoloToMerciRiga() {
		String mriga= "";
		if (!getNumArticolo().equals("0")){
			int n = Integer.parseInt(getNumArticolo());
			if (n==1){
				merciRiga = "1.1";
			}
			else {
				int t = (n-1);
				int p = (t/3)+1;
				int q = (t%3);
				if (q==0)q=3;
				else p++;
				mriga = p + "." + q;
				this.merciRiga = mriga;
			}
		}
	}



	/**
	 * Reverses fromArticoloToMerciRiga: "2.3" gives (2-2)*3+3+1 = 4, and "3.1" gives 1*3+1+1 = 5.
	 * A null or blank code leaves numArticolo unchanged. A code without a dot makes left and right
	 * return "", so parseInt throws NumberFormatException.
	 */
	private void fromMerciRigatoArticolo() {
		int p,r,n;
		
		if (getMerciRiga()!=null){
			if (!getMerciRiga().trim().equals("")){
				p = Integer.parseInt(left(getMerciRiga(),"."));
				r = Integer.parseInt(right(getMerciRiga(),"."));
				if (p==1 && r==1){
					this.numArticolo="1";
				}
				else {
					p-=2;
					n = p*3 + r + 1;
					this.numArticolo = "" + n;
				}
			}
		}
	}

	/**
	 * Returns the text before the first separator, or "" if the separator is absent; right does
	 * the same for the text after it.
	 */
	private String left(String testo, String separatore) {
		String lf = "";
		if (testo.indexOf(separatore)!=-1){
			int pos = testo.indexOf(separatore);
			lf = testo.substring(0,pos);
		}
		return lf;
	}

	private String right(String testo, String separatore) {
		String rt = "";
		if (testo.indexOf(separatore)!=-1){
			int pos = testo.indexOf(separatore);
			rt = testo.substring(pos+1);
		}
		return rt;
	}



}
