/*
 * Holds one fixed-width attachment record of an RCH file. getDati chooses a layout from the
 * record's length field and the stream version, and the extract methods slice the payload into
 * fields. write rebuilds the record in the IBSRCHVER300 layout under an "al" block header.
 * createNumProg and createNewNameFileOrig work as a pair: the first gets a three-character
 * progressive from RCHUtils for the RCH file's directory, and the second copies a source file next
 * to the RCH file under a name built from that progressive.
 */
package it.dornetro.ibs.classes.rch;

import it.dornetro.ibs.classes.lib.IBSFile;

import java.io.File;
import java.io.IOException;

public class Allegato {
	
	private int numProg;
	private String docFirmato;
	private String tipo;
	private String descr;
	private String pathOrig;
	private String pathDest;
	private int visti = 0;
	private int legal = 0;
	
	
	/**M E T O D I   D I   S E T T I N G + I N I Z I A L I Z Z A Z I O N E   D E I   D A T I **********************/
	public void getDati(String version, String cont){
		
		// A length field of exactly 403 selects the shorter layout even when the version is
		// IBSRCHVER300. Otherwise only that exact version string selects the longer layout.
		if (cont.substring(0,5).trim().equals("403")) {
			this.extractAllegati2(cont);
		} else if (version.equals("IBSRCHVER300")) {
			this.extractAllegati3(cont);
		} else {
			this.extractAllegati2(cont);
		}					

	}
	
	public void extractAllegati2 (String cont) {
		String tmp = "";
		// The first five characters give the payload length with spaces removed, and the payload
		// starts after a nine-character prefix, so cont must be at least len+9 long. This layout
		// reads up to payload offset 400, sets docFirmato to "0" and leaves visti and legal at 0.
		int len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		// numProg must be digits, since a blank four-character field makes parseInt throw
		// NumberFormatException.
		this.setNumProg(Integer.parseInt(tmp.substring(0, 4).trim()));
		this.setTipo(tmp.substring(4, 36).trim());
		this.setDescr(tmp.substring(36, 100).trim());
		this.setPathOrig(tmp.substring(100, 228).trim());
		this.setPathDest(tmp.substring(228, 400).trim());
		this.setDocFirmato("0");
		
	}
	
    public void extractAllegati3(String cont){
		
		String tmp = "";
		int len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, len+9);
		this.setNumProg(Integer.parseInt(tmp.substring(0, 4).trim()));
		this.setTipo(tmp.substring(4, 36).trim());
		this.setDescr(tmp.substring(36, 100).trim());
		// Both paths widen to 256 characters here, which moves docFirmato to 612-615.
		this.setPathOrig(tmp.substring(100, 356).trim());
		this.setPathDest(tmp.substring(356, 612).trim());
		this.setDocFirmato(tmp.substring(612, 615).trim());
		
		// 624 is the nine-character prefix plus 615. write produces a 621-character payload, so
		// its records are 630 long and visti and legal are read. A 615-character payload stops
		// after docFirmato.
		if (cont.length() > 624) {
			this.setVisti(Integer.parseInt(tmp.substring(615, 618).trim()));
			this.setLegal(Integer.parseInt(tmp.substring(618, 621).trim()));
		}
		
		
	}
	
    /**GETTER E SETTER DELLA CLASSE***************************************************************************************************************/
	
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

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public int getNumProg() {
		return numProg;
	}

	public void setNumProg(int numProg) {
		this.numProg = numProg;
	}
	
	public String write(){
		String d = "";
		// Null fields become empty strings, except docFirmato, which falls back to "0". Field
		// order and widths follow extractAllegati3, 4+32+64+256+256+3+3+3 = 621 characters.
		String docFirmato = this.getDocFirmato() != null ? this.getDocFirmato() : "0";
		String tipo = this.getTipo() != null ? this.getTipo() : "";
		String descr = this.getDescr() != null ? this.getDescr() : "";
		String nomefileorig = this.getPathOrig() != null ? this.getPathOrig() : "";
		String nomefiledest = this.getPathDest() != null ? this.getPathDest() : "";
		String numprogall = ""+(this.getNumProg()) != null ? ""+(this.getNumProg()) : "";
		String visti = ""+this.getVisti();
		String legal = ""+this.getLegal();
		d += RCHUtils.toLen(numprogall,4);
		d += RCHUtils.toLen(tipo,32);
		d += RCHUtils.toLen(descr,64);
		d += RCHUtils.toLen(nomefileorig,256);
		d += RCHUtils.toLen(nomefiledest,256);
		d += RCHUtils.toLen(docFirmato,3);
		d += RCHUtils.toLen(visti,3);
		d += RCHUtils.toLen(legal,3);
		String s = RCHUtils.bheader("al",d.length());
		return s + d;
	}
	
	public String createNumProg(String pathRCH) {
		String nameRCH = new File(pathRCH).getName();
		String path = new File(pathRCH).getParent() + File.separator;
		// "r123.rch" becomes "R123", loses its first character and gains "A", giving "A123". A
		// name that is empty once ".RCH" is removed makes substring(1) throw.
		String nameFile = "A"+nameRCH.toUpperCase().replace(".RCH", "").substring(1);
		return RCHUtils.toLenZero(RCHUtils.newNumAll(path, nameFile), 3);
	}
	
	public String createNewNameFileOrig(String pathall, String fileRCH, String nprog) throws IOException {
		
		String nameRCH = new File(fileRCH).getName();

		String path = new File(fileRCH).getParent();
		path = path.endsWith(File.separator) ? path : path + File.separator;
		
		File f = new File(pathall);
		String value = f.getName();
		String nameFile = "A"+nameRCH.toUpperCase().replace(".RCH", "").substring(1);		
		// With fileRCH "/x/R123.rch", nprog "001" and pathall "/docs/a.pdf", the copy is
		// "/x/A123001__a.pdf". fileRCH must have a parent directory, because getParent's result is
		// dereferenced above.
		String nomefiledest = nameFile+nprog+"__"+value;
		File dest = new File(path+nomefiledest);
		dest.createNewFile();
		IBSFile.copiaFile(f, dest);
		return path+nomefiledest;
	}

	
	
	public String getDocFirmato() {
		return docFirmato;
	}

	public void setDocFirmato(String docFirmato) {
		this.docFirmato = docFirmato;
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
