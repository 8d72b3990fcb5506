/*
 * Loads, holds and rewrites a request stored as one text file made of prefixed blocks. The reading
 * constructor calls getDati. getDati decodes the file and lets HeaderRCH parse the start. It then
 * walks the rest block by block, handing each three-character prefix to a box slot, an invoice, an
 * attachment, the retro or varie part, or the pr- parameters. Follow-on pages of boxes 6 and 7
 * come from S6- blocks. store writes the same parts back in a fixed order, after keeping a .XXX
 * copy of the previous file, and the static methods derive a new request number from a generated
 * name.
 */
package it.dornetro.ibs.classes.rch;

import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.mysql.MYSQL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RichiestaOld {
	
	private String path;
	private String nameFile;
	
	private HeaderRCH header;
	/**
	 * Boxes 1 to 7 sit at index number minus one; getDati fills only the slots whose qN- block it
	 * meets, while the descriptive constructor fills all seven with defaults.
	 */
	private Riquadro[] riquadri = new Riquadro[7];
	
	/**
	 * Follow-on pages of boxes 6 and 7 are kept as parallel lists: index i of both lists is the
	 * same page, and store reads riq7Succ at every index of riq6Succ, so the two lists must keep
	 * the same length.
	 */
	private ArrayList<Riquadro> riq6Succ = new ArrayList<Riquadro>();
	private ArrayList<Riquadro> riq7Succ = new ArrayList<Riquadro>();
	
	private ArrayList<FatturaVendita> fattVend = new ArrayList<FatturaVendita>();
	private ArrayList<Allegato> allegati = new ArrayList<Allegato>();
	private RetroRCH retro = new RetroRCH();
	private VarieRCH varie = new VarieRCH();
	
	/**
	 * Whole decoded file text from the last getDati call.
	 */
	String content = "";
	
	
	/**
	 * Starts a new, empty request: the header gets the description and the current time, and each
	 * box gets the default font, size, margins and empty content; nothing is read from or written
	 * to disk here.
	 */
	public RichiestaOld(String descr, String path) throws IOException {
		setPath(path);
		setNameFile((new File(path)).getName());
		setHeader(new HeaderRCH());
		getHeader().setDescr(descr);
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		getHeader().setDataIns(format.format(new Date()));
		for (int i = 0; i < riquadri.length; i++) {
			riquadri[i] = new Riquadro(i+1);
			riquadri[i].setDefault();
		}
	}
	
	/**
	 * Opens an existing request and parses it at once, so an unreadable or malformed file makes
	 * the constructor throw.
	 */
	public RichiestaOld(String path) throws IOException {
		setPath(path);
		setNameFile((new File(path)).getName());
		getDati();
	}
	
	/**
	 * After the header, each block is a three-character prefix, then a nine-character header whose
	 * first five characters hold the data length, then that many data characters, so each step
	 * advances lblock + 12; e.g. an fv- block with length field '   40' spans 52 characters, and
	 * contblock holds its 9-character header plus the 40 data characters.
	 */
	public void getDati() throws IOException {
		int start = 0;
		content = readRCH(path);
		
		setHeader(new HeaderRCH(content));
		// The header's re-serialised length is used as the offset, so HeaderRCH.write must produce
		// exactly as many characters as the header takes in the file.
		start = getHeader().write().length();
		String resto = content.substring(start);
		ArrayList<String> riqs6 = new ArrayList<String>();
		ArrayList<String> riqs7 = new ArrayList<String>();
		
		String prefix = "";
		String contpr = "";
		
		while (resto.length() > 0) {
			// Lowercased so prefixes match in any case; a remainder shorter than three characters
			// throws here.
			prefix = resto.toLowerCase().substring(0, 3);
			int lblock =0;
			if (!(prefix.toLowerCase().equals("s6-"))) {
				// estrai lunghezza del blocco corrente
			    lblock = extractLengthBlock(prefix, resto);
				// se il prefisso è riquadro (q[1-7]-), 
				String contblock = resto.substring(prefix.length(), prefix.length() + 9 + lblock);
				// estrai il contenuto del riquadro corrente
				if (prefix.startsWith("q") && prefix.endsWith("-")) {
					// The box number is the single digit after 'q' and must be 1 to 7 to fit the
					// array; any other value throws.
					int n = Integer.parseInt(resto.toLowerCase().substring(1, 2));
					riquadri[n-1] = new Riquadro(n);
					riquadri[n-1].getDati(contblock);			
				}
				
				if (prefix.startsWith("fv-")) {
					// The header's version string goes to each part parser, which is why the
					// header is parsed before the walk.
					extractFattura(getHeader().getVersionRCH(), contblock);
				}
				if (prefix.startsWith("al-")) {
					extractAllegato(getHeader().getVersionRCH(), contblock);
				}
				if (prefix.startsWith("dr-")) {
					retro.getDati(getHeader().getVersionRCH(), contblock); 
				}
				if (prefix.startsWith("va-")) {
					varie.getDati(getHeader().getVersionRCH(), contblock);
				}
				if (prefix.startsWith("pr-")) {
					// Only kept here; the fonts and sizes it carries are applied after the loop,
					// once all boxes exist.
					contpr = contblock;
				}
			} else {
				// An S6- block has its own 12-character header (prefix, box 6 length in four
				// characters, '-', box 7 length in four characters), so the same block is split
				// once per box.
				String rs6 =  extractRiquadri67SinglePageSucc(resto, 6);
				String rs7 =  extractRiquadri67SinglePageSucc(resto, 7);
				// With the common step below of lblock + 3 + 9, this skips the 12-character S6
				// header plus both contents: lengths 3 and 2 advance 17 characters.
				lblock = rs6.length() + rs7.length();
				riqs6.add(rs6);
				riqs7.add(rs7);
			}
			start = lblock + (prefix.length() + 9);
			resto = resto.substring(start);
		}
		
		// Runs after the whole walk, so the pr- block may sit anywhere; without a pr- block contpr
		// is empty and setSizeAndFont throws, and a box whose qN- block was absent is still null
		// here.
		for (int i = 0; i < getNRiquadro(); i++) {
			getRiquadro(i).setSizeAndFont(contpr);
		}
		
		// Each follow-on page copies font and size from boxes 6 and 7, which the loop above has
		// just set, so the two loops must stay in this order; riqs6 and riqs7 were filled together
		// and have equal sizes.
		for (int i = 0; i < riqs6.size(); i++) {
			Riquadro riq6 = new Riquadro(6);
			riq6.setDefault();
			riq6.setContent(riqs6.get(i));
			riq6.setLenContent(riqs6.get(i).length() + "");
			riq6.setFont(riquadri[5].getFont());
			riq6.setSize(riquadri[5].getSize());
			riq6Succ.add(riq6);
			
			Riquadro riq7 = new Riquadro(7);
			riq7.setDefault();
			riq7.setContent(riqs7.get(i));
			riq7.setLenContent(riqs7.get(i).length() + "");
			riq7.setFont(riquadri[6].getFont());
			riq7.setSize(riquadri[6].getSize());
			riq7Succ.add(riq7);
		}
	}
	
	public VarieRCH getVarie() {
		return varie;
	}
	
	public RetroRCH getRetroRCH() {
		return retro;
	}
	
	/**
	 * pos is zero-based: box N is at N-1.
	 */
	public Riquadro getRiquadro(int pos) {
		return riquadri[pos];
	}
	
	public void setRiquadro(Riquadro r, int pos) {
		riquadri[pos] = r;
	}
	
	public int getNRiquadro() {
		return riquadri.length;
	}

	/**
	 * Counts follow-on pages from the box 6 list alone, relying on both lists having the same
	 * length.
	 */
	public int getNRiquadro67() {
		return riq6Succ.size();
	}

	public ArrayList<Riquadro> getRiq6Succ() {
		return riq6Succ;
	}

	public ArrayList<Riquadro> getRiq7Succ() {
		return riq7Succ;
	}
	
	public ArrayList<Allegato> getAllegati() {
		return allegati;
	}
	
	public Allegato getAllegatiatPos(int i) {
		return allegati.get(i);
	}
	
	/******************** BLOCCO RICHIESTA *****************************************************************
	 */
	
	private int extractLengthBlock(String prefix, String cont) {
		// Reads the five characters right after the prefix, drops spaces and parses them, e.g.
		// 'q3-  120' gives 120; a non-numeric field throws NumberFormatException.
		String aa = cont.substring(prefix.length());
		
		return Integer.parseInt(aa.substring(0, 5).replace(" ", ""));
	}
	
	private void extractFattura(String version, String cont) {
		// Each fv- block adds one more invoice in file order; al- blocks add attachments the same
		// way below.
		FatturaVendita fatt = new FatturaVendita();
		fatt.getDati(version, cont);
		fattVend.add(fatt);
	}
	
	private void extractAllegato(String version, String cont) {
		Allegato all = new Allegato();
		all.getDati(version, cont);
		allegati.add(all);
	}

	/**
	 * @param cont 
	 * @param n: numero di riquadro 6 o 7 * 
	 */
	
	public String  extractRiquadri67SinglePageSucc(String cont, int n) {
		//pulsce solo il riquadro corresp.
		String tmp = "";
		// Finds the first S6- block case-insensitively and returns box n's content from it, with 6
		// giving box 6 and any other n box 7. pos1 is the box 6 length field, pos3 the box 7 field
		// after a '-', and content starts at pos4 = pos0 + 12; e.g. 'S6-   3-   2abcde' yields
		// 'abc' for 6 and 'de' otherwise.
		int pos0, pos1, pos2, pos3, pos4;
		String contp67 = "";

		pos0 = cont.toLowerCase().indexOf("s6-");
		pos1 = pos0 + 3;
		pos2 = pos1+4;
		int len6 = Integer.parseInt(cont.substring(pos1, pos2).replace(" ", ""));
		pos3 = pos2 + 1;
		pos4 = pos3 + 4;
		int len7 = Integer.parseInt(cont.substring(pos3, pos4).replace(" ", ""));
		// tmp spans the whole block, from the prefix through both contents.
		tmp = cont.substring(pos0, pos4 + len6 + len7);
		cont = cont.replace(tmp, "");
		
		pos0 = 0;
		pos1 = pos0 + 3;
		pos2 = pos1+4;
		Integer.parseInt(tmp.substring(pos1, pos2).replace(" ", ""));
		pos3 = pos2 + 1;
		pos4 = pos3 + 4;
		len7 = Integer.parseInt(tmp.substring(pos3, pos4).replace(" ", ""));
		contp67 = tmp.substring(12);
		String r6 = contp67.substring(0, len6);
		// r7 has len7 characters because tmp was cut at pos4 + len6 + len7.
		String r7 = contp67.substring(len6);
		tmp = ((n == 6) ? r6 : r7);
		
		return tmp;
	}

	public ArrayList<String>  extractRiquadri67PageSucc(String cont, int n) {
		//pulsce solo il riquadro corresp.
		ArrayList<String>  contpagesucc = new ArrayList<String>();
		
		String tmp = "";
		int pos0, pos1, pos2, pos3, pos4;
		String contp67 = "";

		// Same split as the single-page method, but repeated, and matching here is case-sensitive:
		// each pass takes the first upper-case S6- block, collects box n's content and removes the
		// block from the local copy, until no 'S6' remains, giving the pages in file order.
		while (cont.indexOf("S6") != -1) {
			pos0 = cont.indexOf("S6-");
			pos1 = pos0 + 3;
			pos2 = pos1+4;
			int len6 = Integer.parseInt(cont.substring(pos1, pos2).replace(" ", ""));
			pos3 = pos2 + 1;
			pos4 = pos3 + 4;
			int len7 = Integer.parseInt(cont.substring(pos3, pos4).replace(" ", ""));
			tmp = cont.substring(pos0, pos4 + len6 + len7);
			// Removing the block is what moves the loop forward; replace drops every identical
			// copy of the block text, so two identical pages yield one entry.
			cont = cont.replace(tmp, "");
			
			pos0 = 0;
			pos1 = pos0 + 3;
			pos2 = pos1+4;
			Integer.parseInt(tmp.substring(pos1, pos2).replace(" ", ""));
			pos3 = pos2 + 1;
			pos4 = pos3 + 4;
			len7 = Integer.parseInt(tmp.substring(pos3, pos4).replace(" ", ""));
			contp67 = tmp.substring(12);
			String r6 = contp67.substring(0, len6);
			String r7 = contp67.substring(len6);
			tmp = ((n == 6) ? r6 : r7);
			
			contpagesucc.add(tmp);
		}
		
		return contpagesucc;
	}
	
	/**
	 * Reads the file into one buffer sized by available() and decodes it with the platform default
	 * charset, the same one store uses through getBytes(), so block lengths count decoded
	 * characters.
	 */
	private String readRCH(String path) throws IOException {
		FileInputStream fr = new FileInputStream(path);
		byte[] b = new byte[fr.available()];
        fr.read(b);
        fr.close();
        return new String(b);
	}
	
	/******************** GET AND SET *****************************************************************
	 */
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public HeaderRCH getHeader() {
		return header;
	}

	public void setHeader(HeaderRCH header) {
		this.header = header;
	}

	public Riquadro getRiq6Succ(int i) {
		return riq6Succ.get(i);
	}

	public void setRiq6Succ(Riquadro r ,int i) {
		riq6Succ.set(i, r);
	}

	public Riquadro getRiq7Succ(int i) {
		return riq7Succ.get(i);
	}

	public void setRiq7Succ(Riquadro r ,int i) {
		riq7Succ.set(i, r);
	}

	public void addRiq6Succ(Riquadro r) {
		riq6Succ.add(r);
	}
	
	public void addRiq7Succ(Riquadro r) {
		riq7Succ.add(r);
	}
	
	public void removeRiq6Succ(int i) {
		riq6Succ.remove(i);
	}
	
	public void removeRiq7Succ(int i) {
		riq7Succ.remove(i);
	}
	
	public void addFattVend(FatturaVendita f) {
		fattVend.add(f);
	}
	
	public void addAllegato(Allegato al) {
		allegati.add(al);
	}
	
	public void removeAllegato(int i) {
		allegati.remove(i);
	}
	
	public void setAllegato(Allegato al, int i) {
		allegati.set(i, al);
	}
	
	public void removeFattVend(int i) {
		fattVend.remove(i);
	}

	public void setFattVend(FatturaVendita f, int i) {
		fattVend.set(i, f);
	}
	
	/**
	 * Builds the pr- block that Riquadro.setSizeAndFont reads back: a header for 448 data
	 * characters and a body of seven 64-character slots, box k+1 at offset 64 × k. Each slot holds
	 * font[size;margSup;margSx] followed by the content length as text; e.g. box 1 by default
	 * starts 'Courier New[10;13;20]'.
	 */
	private String parametri() {
		String s = RCHUtils.bheader("pr", 448);
		String d = RCHUtils.toLen("", 448);
		
		String ric1 = getRiquadro(0).getFont().trim() + "[" + getRiquadro(0).getSize().trim() + ";" + getRiquadro(0).getMargSup().trim() + ";" + getRiquadro(0).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(0).getContent()));
		String ric2 = getRiquadro(1).getFont().trim() + "[" + getRiquadro(1).getSize().trim() + ";" + getRiquadro(1).getMargSup().trim() + ";" + getRiquadro(1).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(1).getContent()));
		String ric3 = getRiquadro(2).getFont().trim() + "[" + getRiquadro(2).getSize().trim() + ";" + getRiquadro(2).getMargSup().trim() + ";" + getRiquadro(2).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(2).getContent()));
		String ric4 = getRiquadro(3).getFont().trim() + "[" + getRiquadro(3).getSize().trim() + ";" + getRiquadro(3).getMargSup().trim() + ";" + getRiquadro(3).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(3).getContent()));
		String ric5 = getRiquadro(4).getFont().trim() + "[" + getRiquadro(4).getSize().trim() + ";" + getRiquadro(4).getMargSup().trim() + ";" + getRiquadro(4).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(4).getContent()));
		String ric6 = getRiquadro(5).getFont().trim() + "[" + getRiquadro(5).getSize().trim() + ";" + getRiquadro(5).getMargSup().trim() + ";" + getRiquadro(5).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(5).getContent()));
		String ric7 = getRiquadro(6).getFont().trim() + "[" + getRiquadro(6).getSize().trim() + ";" + getRiquadro(6).getMargSup().trim() + ";" + getRiquadro(6).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(getRiquadro(6).getContent()));
		
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric1, 64), 0, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric2, 64), 64, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric3, 64), 128, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric4, 64), 192, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric5, 64), 256, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric6, 64), 320, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric7, 64), 384, 64);
		
		return s + d;
	}

	/**
	 * Keeps the previous file as path + '.XXX', deleting any older copy first, then rewrites path
	 * from scratch. The order is header, the seven boxes, one S6- block per non-blank follow-on
	 * page, retro, varie, parameters, invoices, then attachments; getDati needs only the header
	 * first and finds the rest by prefix.
	 */
	public void store() throws IOException {
		File f = new File(path);
		if ((new File(path)).exists()) {
			(new File(path + ".XXX")).delete();
			IBSFile.copiaFile(path,path + ".XXX");
			(new File(path)).delete();
		}
		f.createNewFile();
		String cont = "";
		cont = header.write();
		for (int i = 0; i < riquadri.length; i ++) {
			String rq = riquadri[i].write();
			cont += rq;
		}
		// pagine successive dei riquadri 6 e 7 (in ordine prima 6 e poi 7)
		for (int i = 0; i < riq6Succ.size(); i++) {
			String r6 = riq6Succ.get(i).getContent().trim();
			String r7 = riq7Succ.get(i).getContent().trim();
			// A page whose two contents are both blank after trim is left out, so reloading gives
			// fewer follow-on pages than were stored.
			if (r6.length() + r7.length() > 0) {
				// This header is the 12-character layout that extractRiquadri67SinglePageSucc
				// parses; lengths are taken after trim, like the text written.
				cont += "S6-" + RCHUtils.toLen("" + r6.length(), 4) + "-" + RCHUtils.toLen("" + r7.length(), 4) + r6 + r7;
			}
		}
		cont += retro.write();
		cont += varie.write();
		cont += parametri();
		
		for (int i = 0; i < fattVend.size(); i++) {
			cont += fattVend.get(i).write();
		}
		
		for (int i = 0; i < allegati.size(); i++) {
			cont += allegati.get(i).write();
		}
		
		IBSFile.file_put_contents(path, cont.getBytes(), false);
	}
	
	public String getNameFile() {
		return nameFile;
	}

	private void setNameFile(String nameFile) {
		this.nameFile = nameFile;
	}

	public ArrayList<FatturaVendita> getFattureVendita() {
		return fattVend;
	}
	
	/***************************** metodi statici *************************+
	 * 
	 */
	
	public static Long NuovoNumeroRCH(IBSConnect conn, String admin) {
		// Takes the characters between the first 'A' and the first 'B' of the generated name and
		// parses them, e.g. 'A123B' gives 123; any failure, in the lookup or the parse, is printed
		// and 0 is returned.
		Long n =  0l;
		try{
			StringBuffer nf = new StringBuffer(RCHUtils.nuovonomegenerale(conn, admin));
			String numrch = nf.substring((nf.indexOf("A") + 1), nf.indexOf("B"));
			n = Long.parseLong( numrch);
		}catch(Exception e) {
			e.printStackTrace();
		}

		return n; 
	}

	/**
	 * Same derivation as the IBSConnect overload, for a MYSQL connection.
	 */
	public static Long NuovoNumeroRCH(MYSQL conn, String admin) {
		Long n =  0l;
		try{
			StringBuffer nf = new StringBuffer(RCHUtils.nuovonomegenerale(conn, admin));
			String numrch = nf.substring((nf.indexOf("A") + 1), nf.indexOf("B"));
			n = Long.parseLong( numrch);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return n; 
	}
}
