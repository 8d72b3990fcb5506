/*
 * Loads and saves a fixed-width text request made of a header followed by prefixed blocks: seven
 * boxes (q1- to q7-), extra pages carrying boxes 6 and 7 (S6-), a back section, miscellaneous
 * data, a parameter block, sales invoices and attachments. The path constructor reads the whole
 * file, and getDati walks it block by block, handing each block to the matching object according
 * to its three-character prefix. The other constructor builds an empty request with seven default
 * boxes. store rebuilds the text from the same objects in a fixed order and overwrites the file,
 * first keeping the previous copy beside it with a .XXX suffix. Two static helpers derive a new
 * request number from a generated code.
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

public class Richiesta {

	private String path;
	private String nameFile;
	private HeaderRCH header;
	/**
	 * Box i+1 lives at index i. The path constructor leaves an entry null until a matching q block
	 * is read, and both getDati and store dereference all seven.
	 */
	private Riquadro[] riquadri = new Riquadro[7];
	/**
	 * Parallel to riq7Succ: index i holds box 6 of the i-th following page. The writer reads both
	 * lists up to this list's size, so riq7Succ must be at least as long.
	 */
	private ArrayList<Riquadro> riq6Succ = new ArrayList<Riquadro>();
	private ArrayList<Riquadro> riq7Succ = new ArrayList<Riquadro>();
	private ArrayList<FatturaVendita> fattVend = new ArrayList<FatturaVendita>();
	private ArrayList<Allegato> allegati = new ArrayList<Allegato>();
	private RetroRCH retro = new RetroRCH();
	private VarieRCH varie = new VarieRCH();

	/**
	 * Raw text of the last file read by getDati.
	 */
	String content = "";

	///////////////////////////////////////////////////////////////////////////////////
	//COSTRUTTORE DA ZERO
	
	public Richiesta(String descr, String path) throws IOException {
		this.setPath(path);
		this.setNameFile(new File(path).getName());
		this.setHeader(new HeaderRCH());
		this.getHeader().setDescr(descr);

		// The insertion timestamp comes from the current clock at construction; the hh pattern
		// gives the hour on a 12-hour scale.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		this.getHeader().setDataIns(format.format(new Date()));
		// Each box gets its 1-based number and default values, so store can write a new request
		// without any box left null.
		for (int i = 0; i < riquadri.length; i++) {
			riquadri[i] = new Riquadro(i + 1);
			riquadri[i].setDefault();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	//COSTRUTTORE RICHIESTA GIA ESISTENTE
	
	public Richiesta(String path) throws IOException {
		this.setPath(path);
		this.setNameFile(new File(path).getName());
		// Parsing happens at construction. A missing file throws IOException, and a malformed
		// block surfaces as a runtime parsing or index exception.
		this.getDati();
	}

	///////////////////////////////////////////////////////////////////////////////////
	//COMANDO PER ESTRARRE DATI DA RCH GIA CARICATA
	
	
	public void getDati() throws IOException {

		String contblock = "";
		ArrayList<String> riqs6 = new ArrayList<String>();
		ArrayList<String> riqs7 = new ArrayList<String>();
		String contpr = "";

		content = readRCH(this.path);

		this.setHeader(new HeaderRCH(content));

		// The header is re-serialized only to learn its length, so the stored header must be
		// exactly as long as what write produces; otherwise every later offset shifts.
		int start = this.getHeader().write().length();

		String resto = content.substring(start);

		// Each pass consumes one block from the front of resto. A remainder of three characters or
		// fewer is ignored.
		while (resto.length() > 3) {

			// Prefixes are compared in lower case, so Q1- and q1- are treated alike.
			String prefix = resto.toLowerCase().substring(0, 3);
			int lblock = 0;

			// normale
			if (!prefix.toLowerCase().equals("s6-")) {
				// A normal block is the 3-character prefix, a 9-character header whose first 5
				// characters carry the content length, then the content. For example, "q1-" with
				// length field "  120" spans 3 + 9 + 120 = 132 characters.
				lblock = extractLengthBlock(prefix, resto);
				contblock = resto.substring(prefix.length(), prefix.length() + 9 + lblock);

				//riquadri
				if (prefix.startsWith("q") && prefix.endsWith("-")) {
					// The box number is the single character after q, so only digits 1 to 7 fit
					// the seven-slot array. contblock is rebuilt here to include the prefix,
					// unlike for the other block kinds.
					int n = Integer.parseInt(resto.toLowerCase().substring(1, 2));
					contblock = resto.substring(0, prefix.length() + 9 + lblock);
					riquadri[n - 1] = new Riquadro(n);
					riquadri[n - 1].getDati(contblock);
				}

				//fatture
				if (prefix.startsWith("fv-")) {
					extractFattura(this.getHeader().getVersionRCH(), contblock);
				}

				//allegato
				if (prefix.startsWith("al-")) {
					extractAllegato( this.getHeader().getVersionRCH(),contblock);
				}

				//retro
				if (prefix.startsWith("dr-")) {
					retro.getDati(this.getHeader().getVersionRCH(),contblock);
				}

				//varie
				if (prefix.startsWith("va-")) {
					varie.getDati(this.getHeader().getVersionRCH(),contblock);
				}

				//parametri
				if (prefix.startsWith("pr-")) {
					// Parameters are only kept here and applied after the loop, so the pr block
					// may come before or after the q blocks; if several appear, the last one wins.
					contpr = contblock;
				}

			} 
			//pag succ
			else {
				// Both boxes come from the same S6 block at the start of resto, which is read once
				// for each. lblock holds only their content lengths, because the 12-character S6
				// header equals the 3 + 9 added below.
				String rs6 = extractRiquadri67SinglePageSucc(resto, 6);
				String rs7 = extractRiquadri67SinglePageSucc(resto, 7);
				lblock = rs6.length() + rs7.length();
				riqs6.add(rs6);
				riqs7.add(rs7);
			}

			// Advances past prefix, 9-character header and content; a block with an unrecognized
			// prefix is skipped the same way.
			start = lblock + prefix.length() + 9;
			resto = resto.substring(start);
			
		}
		//dopo elaboro tutto i parametri per ogni riquadro
		for (int i=0;i<this.getNRiquadro();i++) {
			getRiquadro(i).setSizeAndFont(contpr);
		}
		
		//dopo estraggo i riquadri 6 e 7 delle pagine successive
		for (int i = 0; i < riqs6.size(); i++) {
			// Following-page boxes inherit font and size from main boxes 6 and 7 (indexes 5 and
			// 6), which setSizeAndFont has just filled. lenContent is stored as text.
			Riquadro riq6 = new Riquadro(6);
			riq6.setDefault();
			riq6.setContent(riqs6.get(i));
			riq6.setLenContent("" + riqs6.get(i).length());
			riq6.setFont(this.riquadri[5].getFont());
			riq6.setSize(this.riquadri[5].getSize());
			riq6Succ.add(riq6);
			Riquadro riq7 = new Riquadro(7);
			riq7.setDefault();
			riq7.setContent(riqs7.get(i));
			riq7.setLenContent("" + riqs7.get(i).length());
			riq7.setFont(this.riquadri[6].getFont());
			riq7.setSize(this.riquadri[6].getSize());
			riq7Succ.add(riq7);
		}

	}

	///////////////////////////////////////////////////////////////////////////////////
	//METODI DI CLASSE
	
	public VarieRCH getVarie() {
		return this.varie;
	}

	public RetroRCH getRetroRCH() {
		return this.retro;
	}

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
	 * Counts following pages by the box-6 list alone.
	 */
	public int getNRiquadro67() {
		return this.riq6Succ.size();
	}
	
	/**
	 * The live lists are returned, so changes made by callers show up in store.
	 */
	public ArrayList<Riquadro> getRiq6Succ(){
		return this.riq6Succ; 
	}
	
	public ArrayList<Riquadro> getRiq7Succ(){
		return this.riq7Succ; 
	}
	
	public ArrayList<Allegato> getAllegati(){
		return this.allegati;
	}	
	
	public Allegato getAllegatiatPos(int i) {
		return this.allegati.get(i);
	}
	
	//metodi privati
	
	//estraggo lunghezza blocchi normali
	private int extractLengthBlock(String prefix, String cont){
		// Reads the 5 characters after the prefix and drops spaces before parsing: "  120" gives
		// 120, while any other non-digit throws NumberFormatException.
		String aa = cont.substring(prefix.length());
		return Integer.parseInt(aa.substring(0, 5).replace(" ", ""));
	}
	
	//estraggo fattura
	private void extractFattura(String version, String cont) {
		FatturaVendita fatt = new FatturaVendita();
		fatt.getDati(version, cont);
		fattVend.add(fatt);
	}
	
	//estraggo allegato
	private void extractAllegato(String version,String cont) {
		Allegato all = new Allegato();
		all.getDati(version,cont);
		allegati.add(all);
	}

	//estraggo pagina succ singola
	public String extractRiquadri67SinglePageSucc(String cont, int n) {
		String tmp = "";
		int pos0 = cont.toLowerCase().indexOf("s6-"); //da dove parte
		int pos1 = pos0 + 3; //SALTO s6-
		int pos2 = pos1 + 4;
		int len6 = Integer.parseInt(cont.substring(pos1, pos2).replace(" ", ""));
		int pos3 = pos2 + 1;
		int pos4 = pos3 + 4; //dove finisce la testata
		int len7 = Integer.parseInt(cont.substring(pos3, pos4).replace(" ", ""));
		// tmp spans the whole block, header included, since pos4 is pos0 + 12.
		tmp = cont.substring(pos0, pos4 + len6 + len7);
		// rimuovo il blocco
		cont = cont.replace(tmp, "");

		pos0 = 0; // da dove parte
		pos1 = pos0 + 3; // SALTO s6-
		pos2 = pos1 + 4;
		Integer.parseInt(tmp.substring(pos1, pos2).replace(" ", ""));
		pos3 = pos2 + 1;
		pos4 = pos3 + 4; // dove finisce la testata
		len7 = Integer.parseInt(tmp.substring(pos3, pos4).replace(" ", ""));
		// tolgo la testata da 12 posizioni
		String contp67 = tmp.substring(12);
		// Box-6 text is the first len6 characters after the header; box-7 text is everything after
		// that within the block.
		String r6 = contp67.substring(0, len6);
		String r7 = contp67.substring(len6);
		tmp = (n == 6) ? r6 : r7;
		return tmp;
	}

	//estraggo tutte le pagine successive
	public ArrayList<String> extractRiquadri67PageSucc(String cont, int n) {
		// carico tutti i riquadri 6 o 7 delle pagine succ
		ArrayList<String> contpagesucc = new ArrayList<String>();

		String tmp = "";
		while (cont.indexOf("S6") != -1) { // finché ci sono blocchi successivi
			int pos0 = cont.indexOf("S6-"); //da dove parte
			int pos1 = pos0 + 3; //SALTO S6-
			int pos2 = pos1 + 4;
			int len6 = Integer.parseInt(cont.substring(pos1, pos2).replace(" ", ""));
			int pos3 = pos2 + 1;
			int pos4 = pos3 + 4; //dove finisce la testata
			int len7 = Integer.parseInt(cont.substring(pos3, pos4).replace(" ", ""));
			tmp = cont.substring(pos0, pos4 + len6 + len7);
			// rimuovo il blocco e continuo
			cont = cont.replace(tmp, "");

			pos0 = 0; // da dove parte
			pos1 = pos0 + 3; // SALTO s6-
			pos2 = pos1 + 4;
			Integer.parseInt(tmp.substring(pos1, pos2).replace(" ", ""));
			pos3 = pos2 + 1;
			pos4 = pos3 + 4; // dove finisce la testata
			len7 = Integer.parseInt(tmp.substring(pos3, pos4).replace(" ", ""));
			// tolgo la testata da 12 posizioni
			String contp67 = tmp.substring(12);
			String r6 = contp67.substring(0, len6);
			String r7 = contp67.substring(len6);
			tmp = (n == 6) ? r6 : r7;
			contpagesucc.add(tmp);
		}

		return contpagesucc;
	}

	///////////////////////////////////////////////////////////////////////////////////
	//LETTURA FILE
	
	private String readRCH(String path) throws IOException {
		// Reads as many bytes as available reports, in one call, and decodes them with the
		// platform default charset, so every offset in getDati counts characters of the decoded
		// text.
		FileInputStream fr = new FileInputStream(path);
		byte[] b = new byte[fr.available()];
		fr.read(b);
		fr.close();
		return new String(b);
	}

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
	
	//SETTER GETTER
	
	public Riquadro getRiq6Succ(int i) {
		return this.riq6Succ.get(i);
	}
	
	public void setRiq6Succ(Riquadro r,int i) {
		this.riq6Succ.set(i,r);
	}
	
	public Riquadro getRiq7Succ(int i) {
		return this.riq7Succ.get(i);
	}
	
	public void setRiq7Succ(Riquadro r,int i) {
		this.riq7Succ.set(i, r);
	}
	
	public void addRiq6Succ(Riquadro r) {
		this.riq6Succ.add(r);
	}
	
	public void addRiq7Succ(Riquadro r) {
		this.riq7Succ.add(r);
	}
	
	public void removeRiq6Succ(int i) {
		this.riq6Succ.remove(i);
	}
	
	public void removeRiq7Succ(int i) {
		this.riq7Succ.remove(i);
	}
	
	public void addFattVend(FatturaVendita f) {
		this.fattVend.add(f);
	}
	
	public void addAllegato(Allegato al) {
		this.allegati.add(al);		
	}
	
	public void removeAllegato(int i) {
		this.allegati.remove(i);
	}
	
	public void setAllegato(Allegato al,int i) {
		this.allegati.set(i, al);		
	}
	
	public void removeFattVend(int i) {
		this.fattVend.remove(i);
	}
	
	public void setFattVend(FatturaVendita f,int i) {
		this.fattVend.set(i,f);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//METODI DI STAMPA SU FORMATO RCH
	
	private String riquadro67PagSucc() {
		String tmp = "";
		for (int i=0;i<this.riq6Succ.size();i++) {
			// Contents are trimmed before measuring and writing, so leading and trailing spaces
			// are not saved.
			int l6 = RCHUtils.Len(this.riq6Succ.get(i).getContent().trim());
			int l7 = RCHUtils.Len(this.riq7Succ.get(i).getContent().trim());
			// The block is sized for the 12-character header plus both contents, the layout
			// extractRiquadri67SinglePageSucc reads back.
			String blocco = RCHUtils.toLen(" ", l6 + l7 + 12);
			// A page whose two boxes are both empty is left out, so reloading drops it.
			if (l6 + l7>0) {
				blocco = RCHUtils.substr_replace(blocco, "S6-" + RCHUtils.toLen("" + l6,4) + "-" + RCHUtils.toLen("" + l7,4),0,12);
				blocco = RCHUtils.substr_replace(blocco, this.riq6Succ.get(i).getContent().trim()+this.riq7Succ.get(i).getContent().trim(), 12, l6 + l7); 
				tmp += blocco;
			}
		}
		return tmp;
	}
	
	//PARAMETRI
	
	private String parametri() {
		// The 448 data characters hold seven slots of 64, one per box in order.
		String s = RCHUtils.bheader("pr", 448);
		String d = RCHUtils.toLen("", 448);

		// font, size e margini di ogni riquadro
		// 64 caratteri per riquadro
		String ric1 = this.getRiquadro(0).getFont().trim() + "[" + this.getRiquadro(0).getSize().trim() + ";"	+ this.getRiquadro(0).getMargSup().trim() + ";"	+ this.getRiquadro(0).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(0).getContent()));
		String ric2 = this.getRiquadro(1).getFont().trim() + "[" + this.getRiquadro(1).getSize().trim() + ";"	+ this.getRiquadro(1).getMargSup().trim() + ";"	+ this.getRiquadro(1).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(1).getContent()));
		String ric3 = this.getRiquadro(2).getFont().trim() + "[" + this.getRiquadro(2).getSize().trim() + ";"	+ this.getRiquadro(2).getMargSup().trim() + ";"	+ this.getRiquadro(2).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(2).getContent()));
		String ric4 = this.getRiquadro(3).getFont().trim() + "[" + this.getRiquadro(3).getSize().trim() + ";"	+ this.getRiquadro(3).getMargSup().trim() + ";"	+ this.getRiquadro(3).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(3).getContent()));
		String ric5 = this.getRiquadro(4).getFont().trim() + "[" + this.getRiquadro(4).getSize().trim() + ";"	+ this.getRiquadro(4).getMargSup().trim() + ";"	+ this.getRiquadro(4).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(4).getContent()));
		String ric6 = this.getRiquadro(5).getFont().trim() + "[" + this.getRiquadro(5).getSize().trim() + ";"	+ this.getRiquadro(5).getMargSup().trim() + ";"	+ this.getRiquadro(5).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(5).getContent()));
		String ric7 = this.getRiquadro(6).getFont().trim() + "[" + this.getRiquadro(6).getSize().trim() + ";"	+ this.getRiquadro(6).getMargSup().trim() + ";"	+ this.getRiquadro(6).getMargSx().trim() + "]" + RCHUtils.CStr(RCHUtils.Len(this.getRiquadro(6).getContent()));

		// Slot k starts at 64 * k, so box 7 (index 6) starts at 384 and ends exactly at 448.
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric1, 64), 0	 , 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric2, 64), 64, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric3, 64), 128, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric4, 64), 192, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric5, 64), 256, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric6, 64), 320, 64);
		d = RCHUtils.substr_replace(d, RCHUtils.toLen(ric7, 64), 384, 64);

		return s + d;
	}

	// salva la richiesta su file, tenendo una copia .XXX del file precedente
	public void store() throws IOException {
		File f = new File(path);
		// Before overwriting, any earlier .XXX copy is removed and the current file is copied to
		// path.XXX, so one previous version is kept.
		if (new File(path).exists()) {
			new File(path + ".XXX").delete();
			IBSFile.copiaFile(path, path + ".XXX");
			new File(path).delete();
		}
		f.createNewFile();
		String cont = "";

		//sezione principale
		cont = header.write();
		for (int i=0;i<this.riquadri.length;i++) {
			// All seven boxes must be non-null here.
			String rq = riquadri[i].write();
			System.out.println("riq"+i+"----->" + rq.length());
			cont += rq;
		}

		//sezione Pag Secondarie (in ordine prima 6 e poi 7)
		cont += this.riquadro67PagSucc();

		// retro
		cont += retro.write();
		// varie
		cont += varie.write();
		// parametri
		cont += parametri();

		//scrivo fatture di vendita
		for (int i=0;i<this.fattVend.size();i++) {
			cont += this.fattVend.get(i).write();
		}

		//scrivo allegati
		for (int i=0;i<this.allegati.size();i++) {
			cont += this.allegati.get(i).write();
		}
		System.out.println("allegati----->"+cont.length());
		// Text is encoded with the platform default charset, the same one readRCH decodes with.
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
	
	///////////////////////////////////////////////////////////////////////////////////
	//COMANDI PER IBS
	
	public static Long NuovoNumeroRCH(IBSConnect conn,String admin) {
		// The value 0 is returned when code generation or parsing fails; the exception is only
		// printed.
		Long n = 0L;
		try {
			String cod;
			cod = RCHUtils.nuovonomegenerale(conn,admin);
			// The number is the text between the first "A" and the first "B" of the generated
			// code, so "A123B" gives 123. A code without B, or with B before A, throws and yields
			// 0.
			String numrch = cod.substring(cod.indexOf("A") + 1, cod.indexOf("B"));
			n = Long.parseLong(numrch);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return n;
	}
	
	/**
	 * Same extraction as the IBSConnect overload, with the code generated through a MYSQL
	 * connection.
	 */
	public static Long NuovoNumeroRCH(MYSQL conn, String admin) {
		Long n = 0L;
		try {
			String cod;
			cod = RCHUtils.nuovonomegenerale(conn,admin);
			String numrch = cod.substring(cod.indexOf("A") + 1, cod.indexOf("B"));
			n = Long.parseLong(numrch);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return n;
	}
}
