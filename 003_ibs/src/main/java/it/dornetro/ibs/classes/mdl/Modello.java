/*
 * Represents one model file, made of a header and seven boxes, and moves it between disk and
 * memory. The path constructor loads the file at once through getDati, which passes the whole text
 * both to HeaderMDL and to each RiquadroMDL. The other constructor builds an empty model with
 * default boxes. store writes the header record and then each box's text, each preceded by the
 * marker that RiquadroMDL looks for when reading.
 */
package it.dornetro.ibs.classes.mdl;

import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.rch.RCHUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public  class Modello {

	/**
	 * Boxes are numbered i+1, so 1 to 7, which matches the header's descriptor slots and
	 * RiquadroMDL's margin tables.
	 */
	private RiquadroMDL[] riquadri = new RiquadroMDL[7];
	private String  path;
	private String  nameFile;
	private HeaderMDL header;
	
	public Modello(String descr, String name, String pathditta) {
		
		setPath(pathditta);
		setNameFile((new File(pathditta)).getName());
		header = new HeaderMDL();
		header.setNomeModello(name);
		header.setDescr(descr);
		for (int i = 0; i < riquadri.length; i++) {
			riquadri[i] = new RiquadroMDL(i+1);
			riquadri[i].setDefault();
		}
	}

	/**
	 * A load error is only printed, which leaves the header null and the box slots unfilled.
	 */
	public Modello(String path) {
		setPath(path);
		setNameFile((new File(path)).getName());
		try {
			getDati();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void getDati() throws IOException {
		String content = readMd(path);
		this.setHeader (new HeaderMDL(content));
		for (int i = 0; i < riquadri.length; i++) {
			riquadri[i] = new RiquadroMDL(i+1);
			riquadri[i].getDati(content);
		}
	}
	
	
	/**
	 * Before rewriting, an existing file is copied to a name whose last four characters are
	 * replaced by .BAM; for example, M12.MDL is copied to M12.BAM.
	 */
	public void store() throws IOException {
		File f = new File(path);
		if (new File(path).exists()) {
			new File(path + ".BAM").delete();
			IBSFile.copiaFile(path, path.substring(0,path.length() - 4) + ".BAM");
			new File(path).delete();
		}
		f.createNewFile();
		String cont= "";
		cont = header.write(riquadri);
		for (int i = 0; i < riquadri.length; i++) {
			// The marker for box 3 is +#+#+3+#+#+, eleven characters long, which is why
			// RiquadroMDL skips 11 characters past it.
			cont = cont + "+#+#+" + (i+1)  + "+#+#+" + riquadri[i].getContent();
		}
		IBSFile.file_put_contents(path, cont.getBytes(),false);
	}
	
	/**
	 * The buffer is sized from available(), filled by one read and decoded with the platform
	 * default charset.
	 */
	private String readMd(String path) throws IOException {
	    FileInputStream fr = new FileInputStream(path);
	    byte[] bytes = new byte[fr.available()];
		fr.read(bytes);
		fr.close();
		return new String(bytes);
	}
	
	public RiquadroMDL[] getRiquadri() {
		return riquadri;
	}
	
	
	public int getNRiquadro(){
		return this.riquadri.length;
	}

	public RiquadroMDL getRiquadro(int position) {
		return riquadri[position];
	}
	
	public void setRiquadro(int position, RiquadroMDL r) {
		riquadri[position]=r;
	}
	
	
	public void setRiquadri(RiquadroMDL[] riquadri) {
		this.riquadri = riquadri;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getNameFile() {
		return nameFile;
	}


	public void setNameFile(String nameFile) {
		this.nameFile = nameFile;
	}


	public HeaderMDL getHeader() {
		return header;
	}


	public void setHeader(HeaderMDL header) {
		this.header = header;
	}
	
	
	/**
	 * Example: M3.mdl and M10.MDL give 11, and a folder with no .MDL files gives 1. An .MDL name
	 * whose remainder, after removing .MDL and every M, is not a number throws
	 * NumberFormatException.
	 */
	public static long nuovoNumMDL(String pathDitta) {
		long n = 1;
		ArrayList<Long> numeri = new ArrayList<Long>();
		File[] files = new File(pathDitta).listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toUpperCase().endsWith(".MDL")) {
				numeri.add(Long.parseLong(files[i].getName().toUpperCase().replace(".MDL", "").replace("M", "")));
			}
		}
		if (numeri.size() > 0) n = RCHUtils.max(numeri) + 1;
		return n;
	}
}
