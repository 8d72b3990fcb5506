/*
 * Holds one numbered box of a request: text content, font, size, margins and content length, all
 * as strings. getDati takes the content from a qN- block, setSizeAndFont takes font and size from
 * this box's slot in the pr- data, and write turns the content back into a qN- block. Margins are
 * never read from the file; they follow from the box number alone.
 */
package it.dornetro.ibs.classes.rch;

public class Riquadro {
	
	/**
	 * Box number 1 to 7; it selects the margins, the pr- slot and the block prefix.
	 */
	private final int nRiq;
	private String content;
	private String font;
	private String size;
	private String margSup;
	private String margSx;
	private String lenContent;
	
	public Riquadro(int nRiq) {
		this.nRiq = nRiq;
	}
	
	/**
	 * Finds 'qN-' in any case, reads the length from the five characters after the prefix and
	 * takes that many characters starting 12 after it; without the marker the content becomes
	 * empty, and the margins and length text are reset from the new content.
	 */
	public void getDati(String cont) {
		String tmp = "";
		if (cont.toLowerCase().indexOf("q" + nRiq) != -1) {
			int pos1 = cont.toLowerCase().indexOf("q" + nRiq + "-");
			int pos2 = pos1 + 8;
			int len = Integer.parseInt(cont.substring(pos1 + 3, pos2).replace(" ", ""));
			tmp = cont.substring(pos2 + 4, pos2 + 4 + len);
		}
		
		content = tmp;
		setMargSup();
		setMargSx();
		setLenContent(content.length() + "");
	}
	
	public void setDefault() {
		content = "";
		setMargSup();
		setMargSx();
		setSize("10");
		setFont("Courier New");
		setLenContent(content.length() + "");
	}
	
	public void setSizeAndFont(String cont) {
		String tmp = "";
		String dimRiq = "";
		String b = "";
		// cont starts with the five-character length field, and the data begins after its
		// 9-character header.
		int len = Integer.parseInt(cont.substring(0, 5).replace(" ", ""));
		tmp = cont.substring(9, 9 + len);
		
		// Box N reads slot N-1 of 64 characters, the layout RichiestaOld.parametri writes.
		switch (nRiq) {
		case 1:
			dimRiq = tmp.substring(0, 64).trim();
			break;
		case 2:
			dimRiq = tmp.substring(64, 128).trim();
			break;
		case 3:
			dimRiq = tmp.substring(128, 192).trim();
			break;
		case 4:
			dimRiq = tmp.substring(192, 256).trim();
			break;
		case 5:
			dimRiq = tmp.substring(256, 320).trim();
			break;
		case 6:
			dimRiq = tmp.substring(320, 384).trim();
			break;
		case 7:
			dimRiq = tmp.substring(384, 448).trim();
			break;
		default:
			break;
		}
		
		b = dimRiq;
		setFont(ExtractSx(b, "["));
		// Removes the font and the '[' to leave 'size;margSup;margSx]...', whose part before ';'
		// is the size; e.g. 'Courier New[10;13;20]' gives 'Courier New' and '10'. The margins in
		// the slot are not read back.
		b = b.replace(ExtractSx(b, "["), "").substring(1).trim();
		setSize(ExtractSx(b, ";"));
	}
	
	/**
	 * Returns the text before the first separator; a missing separator makes substring(-1) throw.
	 */
	private String ExtractSx(String testo, String separatore) {
		int pos1 = testo.indexOf(separatore);
		String replace = testo.substring(pos1);
		testo = testo.replace(replace, "");
		
		return testo;
	}
	
	public String getFont() {
		return font;
	}
	
	public void setFont(String font) {
		this.font = font;
	}
	
	public String getSize() {
		return size;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public int getnRiq() {
		return nRiq;
	}

	public String getMargSup() {
		return margSup;
	}

	private void setMargSup() {
		// Fixed per box; a number outside 1 to 7 leaves the margin null.
		switch (nRiq) {
		case 1:
			this.margSup = "13";
			break;
		case 2:
			this.margSup = "39";
			break;
		case 3:
			this.margSup = "64";
			break;
		case 4:
			this.margSup = "89";
			break;
		case 5:
			this.margSup = "81";
			break;
		case 6:
			this.margSup = "126";
			break;
		case 7:
			this.margSup = "126";
			break;
		default:
			break;
		}
	}

	public String getMargSx() {
		return margSx;
	}

	private void setMargSx() {
		switch (nRiq) {
		case 1:
			this.margSx = "20";
			break;
		case 2:
			this.margSx = "20";
			break;
		case 3:
			this.margSx = "110";
			break;
		case 4:
			this.margSx = "20";
			break;
		case 5:
			this.margSx = "110";
			break;
		case 6:
			this.margSx = "20";
			break;
		case 7:
			this.margSx = "153";
			break;
		default:
			break;
		}
	}
	
	public String getLenContent() {
		return lenContent;
	}


	public void setLenContent(String lenContent) {
		this.lenContent = lenContent;
	}
	
	/**
	 * The block's length equals the content's own length, with null content written as empty;
	 * RichiestaOld.getDati expects 12 characters of prefix and header before the data.
	 */
	public String write() {
		
		String dati = "";
		
		dati = (getContent() != null) ? getContent() : "";
		int l = dati.length();
		
		String s = RCHUtils.bheader("q" + nRiq, l);
		String d = RCHUtils.toLen(dati, l);
		return s + d;
		
	}

}
