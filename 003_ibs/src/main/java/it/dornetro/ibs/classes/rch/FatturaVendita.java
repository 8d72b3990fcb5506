/*
 * Parses and rebuilds one fixed-width sales-invoice record of an RCH file. getDati picks either a
 * 509-character layout with 128-character paths or the IBSRCHVER300 layout with 256-character
 * paths and optional visti and legal fields. write always emits the second layout under an "fv"
 * block header. createNumProg gets a three-character progressive from RCHUtils.newNumFatt for the
 * RCH file's directory, and createNewNameFileOrig uses such a progressive to copy a source file
 * beside the RCH file.
 */
package it.dornetro.ibs.classes.rch;

import it.dornetro.ibs.classes.lib.IBSFile;

import java.io.File;
import java.io.IOException;

public class FatturaVendita {
	
	private String nFatt;
	private String data;
	private String giacenza;
	private String pathOrig;
	private String pathDest;
	private String copertura;
	private int numProg;
	private String docFirmato;
	private int visti = 0;
	private int legal = 0;
	
	/**METODI DI SETTING+INIZIALIZZAZIONE DEI DATI*/
	public void getDati(String version, String cont){
		
		// A length field of exactly 509 matches the older layout, whose last field ends at payload
		// offset 509, so it takes precedence over the version check.
		if (cont.substring(0,5).trim().equals("509")) {
			this.extractFatture2(cont);
		} else if (version.equals("IBSRCHVER300")) {
			this.extractFatture3(cont);
		} else {
			this.extractFatture2(cont);
		}					

	}
	
	private void extractFatture2 (String cont) {
		String tmp = "";
		// The payload follows a nine-character prefix whose first five characters hold its length.
		// numProg at 506-509 must be digits, because a blank field makes parseInt throw
		// NumberFormatException.
		int len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		this.setnFatt(tmp.substring(0, 31).trim());
		this.setData(tmp.substring(31, 41).trim());
		this.setCopertura(tmp.substring(41, 49).trim());
		this.setDocFirmato(tmp.substring(49, 50).trim());
		this.setPathOrig(tmp.substring(50, 178).trim());
		this.setPathDest(tmp.substring(178, 306).trim());
		this.setGiacenza(tmp.substring(306, 506).trim());
		this.setNumProg(Integer.parseInt(tmp.substring(506, 509).trim()));
	}

	private void extractFatture3(String cont){
		
		String tmp = "";
		int len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		this.setnFatt(tmp.substring(0, 31).trim());
		this.setData(tmp.substring(31, 41).trim());
		this.setCopertura(tmp.substring(41, 49).trim());
		this.setDocFirmato(tmp.substring(49, 50).trim());
		// Doubling the path widths pushes giacenza to 562-762 and numProg to 762-765.
		this.setPathOrig(tmp.substring(50, 306).trim());
		this.setPathDest(tmp.substring(306, 562).trim());
		this.setGiacenza(tmp.substring(562, 762).trim());
		this.setNumProg(Integer.parseInt(tmp.substring(762, 765).trim()));	
		
		// 774 is the nine-character prefix plus 765. write produces a 771-character payload
		// (31+10+8+1+256+256+200+3+3+3), so its records are 780 long and carry visti and legal. A
		// 765-character payload keeps both at 0.
		if (cont.length() > 774) {
			this.setVisti(Integer.parseInt(tmp.substring(765, 768).trim()));
			this.setLegal(Integer.parseInt(tmp.substring(768, 771).trim()));
		}
		
	}
	
	/**GETTER E SETTER DELLA CLASSE***************************************************************************************************************/
	public String getNFatt() {
		return nFatt;
	}

	public void setnFatt(String nFatt) {
		this.nFatt = nFatt;
	}

	public String getCopertura() {
		return copertura;
	}

	public void setCopertura(String copertura) {
		this.copertura = copertura;
	}
	
    public String getPathDest() {
		return pathDest;
	}

	public void setPathDest(String pathDest) {
		this.pathDest = pathDest;
	}

	public String getPathOrig() {
		return pathOrig;
	}

	public void setPathOrig(String pathOrig) {
		this.pathOrig = pathOrig;
	}

	public String getGiacenza() {
		return giacenza;
	}

	public void setGiacenza(String giacenza) {
		this.giacenza = giacenza;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	public int getNumProg() {
		return numProg;
	}

	public void setNumProg(int numProg) {
		this.numProg = numProg;
	}
	
	public String getDocFirmato() {
		return docFirmato;
	}

	public void setDocFirmato(String docFirmato) {
		this.docFirmato = docFirmato;
	}

	public String write(){
		String d = "";
		String data = this.getData() != null ? this.getData() : "";
		String num = this.getNFatt() != null ? this.getNFatt() : "";
		String cop = this.getCopertura() != null ? this.getCopertura() : "";
		String nomefileorig = this.getPathOrig() != null ? this.getPathOrig() : "";
		String nomefiledest = this.getPathDest() != null ? this.getPathDest() : "";
		String giac = this.getGiacenza() != null ? this.getGiacenza() : "";
		// Unlike Allegato.write, a null docFirmato is written as an empty one-character field
		// rather than "0".
		String firmato = this.getDocFirmato() != null ? this.getDocFirmato() : "";
		String numprogfatt = ""+(this.getNumProg()) != null ? ""+(this.getNumProg()) : "";
		String visti = ""+this.getVisti();
		String legal = ""+this.getLegal();
		
		d += RCHUtils.toLen(num,31);
		d += RCHUtils.toLen(data,10);
		d += RCHUtils.toLen(cop,8);
		d += RCHUtils.toLen(firmato,1);
		d += RCHUtils.toLen(nomefileorig,256);
		d += RCHUtils.toLen(nomefiledest,256);
		d += RCHUtils.toLen(giac,200);
		d += RCHUtils.toLen(numprogfatt,3);
		d += RCHUtils.toLen(visti,3);
		d += RCHUtils.toLen(legal,3);

		// Prepends a block header built from the "fv" tag and the payload length. getDati later
		// reads that length back from the first five characters.
		String s = RCHUtils.bheader("fv",d.length());
		return s + d;
	}
	
	public String createNumProg(String pathRCH) {
		
		String nameRCH = new File(pathRCH).getName();
		String path = new File(pathRCH).getParent() + File.separator;
		// "R123.rch" gives "F123". newNumFatt receives the RCH file's directory with a trailing
		// separator, and its result is formatted to three characters.
		String nameFile = "F"+nameRCH.toUpperCase().replace(".RCH", "").substring(1);
		String numprogfatt = RCHUtils.toLenZero(RCHUtils.newNumFatt(path, nameFile), 3);
		return numprogfatt;
		
	}
	
	public String createNewNameFileOrig(String pathfatt, String fileRCH, String nprog) throws IOException {
		
		String nameRCH = new File(fileRCH).getName();
		String path = new File(fileRCH).getParent();
		path = path.endsWith(File.separator) ? path : path + File.separator;
		File f = new File(pathfatt);
		String value = f.getName();
		String nameFile = "F"+nameRCH.toUpperCase().replace(".RCH", "").substring(1);		
		// With fileRCH "/x/R123.rch", nprog "002" and pathfatt "/docs/f.pdf", the target is
		// "/x/F123002__f.pdf". The target file is created first, IBSFile.copiaFile then copies the
		// source into it, and the full target path is returned.
		String nomefiledestfatt = nameFile+nprog+"__"+value;
		File dest = new File(path+nomefiledestfatt);
		dest.createNewFile();
		IBSFile.copiaFile(f, dest);
		return path+nomefiledestfatt;
		
	}

	public int getVisti() {
		return visti;
	}

	public void setVisti(int visti) {
		this.visti = visti;
	}

	public int getLegal() {
		return legal;
	}

	public void setLegal(int legal) {
		this.legal = legal;
	}

	
	
	
}
