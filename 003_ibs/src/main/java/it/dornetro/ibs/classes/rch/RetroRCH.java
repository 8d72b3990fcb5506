/*
 * Holds the seven text fields of a request's back-side block, fills them by slicing a fixed-width
 * block string and rebuilds the block from them. getDati chooses the layout: a block whose length
 * field reads 905, or any version other than IBSRCHVER300, is read with the narrow layout, and
 * otherwise the wide one is used. write always produces the wide layout behind the 12-character
 * header from RCHUtils.bheader, so a block read narrow is written back wide.
 */
package it.dornetro.ibs.classes.rch;

public class RetroRCH {
	private String dica1;		// Utenza
	private String dica2;		// telefono
	private String dica3;		// Note
	private String dicb1;		// Card
	private String dicb2;		// Recapito
	private String dicc1;		// Convenzione
	private String dicc2;		// IRBAN
	

	public RetroRCH(){
		setDefault();
	}
	
	public void setDefault(){
		this.dica1 = "";
		this.dica2 = "";
		this.dica3 = "";
		this.dicb1 = "";
		this.dicb2 = "";
		this.dicc1 = "";
		this.dicc2 = "";
	}
	
	
	/**
	 * Passato il contenuto, identifica e compila tutti gli elementi del
	 * retro. Verifica se si tratta di una versione 3 o 2
	 * @param version
	 * @param cont
	 */
	public void getDati(String version, String cont){
		// 905 is the narrow layout's total width (64+10+255+2+255+64+255), so this length selects
		// it even when the version says IBSRCHVER300.
		if(cont.substring(0,5).trim().equals("905")){
			extractRetro2(cont);
		}else if(version.equals("IBSRCHVER300")){
			extractRetro3(cont);
		}else{
			extractRetro2(cont);
		}
	}
	
	private void extractRetro2(String cont){
		String tmp = "";
		// cont begins with the space-padded five-character length, and the body starts at index 9;
		// the length must cover all the offsets sliced below or substring throws.
		int len = Integer.parseInt(cont.substring(0,5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		this.setDica1(tmp.substring(0, 64).trim());
		this.setDica2(tmp.substring(64, 74).trim());
		this.setDica3(tmp.substring(74, 329).trim());
		this.setDicb1(tmp.substring(329, 331).trim());
		this.setDicb2(tmp.substring(331, 586).trim());
		this.setDicc1(tmp.substring(586, 650).trim());
		this.setDicc2(tmp.substring(650, 905).trim());
	}
	
	private void extractRetro3(String cont){
		String tmp = "";
		int len = Integer.parseInt(cont.substring(0,5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		// The wide layout totals 128+10+1024+2+1024+128+1024 = 3340 characters.
		this.setDica1(tmp.substring(0, 128).trim());
		this.setDica2(tmp.substring(128, 138).trim());
		this.setDica3(tmp.substring(138, 1162).trim());
		this.setDicb1(tmp.substring(1162, 1164).trim());
		this.setDicb2(tmp.substring(1164, 2188).trim());
		this.setDicc1(tmp.substring(2188, 2316).trim());
		this.setDicc2(tmp.substring(2316, 3340).trim());
	}

	public String getDica1() {
		return dica1;
	}

	public void setDica1(String dica1) {
		this.dica1 = dica1;
	}

	public String getDica2() {
		return dica2;
	}

	public void setDica2(String dica2) {
		this.dica2 = dica2;
	}

	public String getDica3() {
		return dica3;
	}

	public void setDica3(String dica3) {
		this.dica3 = dica3;
	}

	public String getDicb1() {
		return dicb1;
	}

	public void setDicb1(String dicb1) {
		this.dicb1 = dicb1;
	}

	public String getDicb2() {
		return dicb2;
	}

	public void setDicb2(String dicb2) {
		this.dicb2 = dicb2;
	}

	public String getDicc1() {
		return dicc1;
	}

	public void setDicc1(String dicc1) {
		this.dicc1 = dicc1;
	}

	public String getDicc2() {
		return dicc2;
	}

	public void setDicc2(String dicc2) {
		this.dicc2 = dicc2;
	}

	/**
	 * Metodo che produce il blocco da scrivere nel file richiesta
	 */
	public String write(){
		String d = "";
		
		// trasformo i null in stringhe vuote
		String a1 = getDica1()!=null ? getDica1() : "";
		String a2 = getDica2()!=null ? getDica2() : "";
		String a3 = getDica3()!=null ? getDica3() : "";
		String b1 = getDicb1()!=null ? getDicb1() : "";
		String b2 = getDicb2()!=null ? getDicb2() : "";
		String c1 = getDicc1()!=null ? getDicc1() : "";
		String c2 = getDicc2()!=null ? getDicc2() : "";
		
		// corpo
		d += RCHUtils.toLen(a1, 128);
		d += RCHUtils.toLen(a2, 10);
		d += RCHUtils.toLen(a3, 1024);
		d += RCHUtils.toLen(b1, 2);
		d += RCHUtils.toLen(b2, 1024);
		d += RCHUtils.toLen(c1, 128);
		d += RCHUtils.toLen(c2, 1024);
		
		// When every value fits its width, d is exactly 3340 characters; toLen only pads, so a
		// longer value makes the block longer.
		String s = RCHUtils.bheader("dr", d.length());
		
		return s + d;
	}
}
