/*
 * Represents one numbered box of a model: its font, size, fixed margins and text. getDati reads
 * the box back from the full file content. It takes font and size from the box's 64-character
 * descriptor slot in the header, and the text from between the box's marker and the next marker.
 * write produces the descriptor that HeaderMDL places into that slot.
 */
package it.dornetro.ibs.classes.mdl;

import it.dornetro.ibs.classes.rch.RCHUtils;

public class RiquadroMDL {

	private String font;
	private String size;
	private String content;
	private final int  nRiq;
	private String margSup;
	private String margSx;
	private String lenContent;

	public RiquadroMDL(int nRiq) {
		this.nRiq = nRiq;
	}
	
	public void getDati(String cont) {
		setMargSup();
		setMargSx();
		setSizeAndFontAndContent(cont);
		setLenContent(getContent().length() + "");
	}

	public void setDefault() {
		content = "" ;
		setMargSup();
		setMargSx();
		setSize("10");
		setFont("Courier New"); 
		setLenContent(getContent().length() + "");
	}
	
	private void setSizeAndFontAndContent(String cont) {
		int pos1,pos2;
		String text = "";
		// For box 3 this reads 640 to 702. The slot text, for example Courier New[10;13;20]5, is
		// used up piece by piece. The font is taken from before [, and the size from before the
		// first ;. The two margins and the length are then stripped and thrown away, because
		// margins come from the fixed tables.
		pos1 = 512 + (nRiq-1) * (64);
		pos2 = pos1 + 63;
		text = cont.substring(pos1,pos2);
		this.setFont(ExtractSx(text,"["));
		text = text.replace(ExtractSx(text,"["), "").substring(1).trim();
		this.setSize(ExtractSx(text,";"));
		text = text.replace(ExtractSx(text,";"), "").substring(1).trim();
		text = text.replace(ExtractSx(text,";"), "").substring(1).trim();
		text = text.replace(ExtractSx(text,"]"), "").substring(1).trim();
		if (cont.indexOf("+#+#+" + nRiq + "+#+#+") != -1) {
			if (nRiq == 7) {
				// Box 7 is the last box, so its text runs to the end of the file.
				pos1 = cont.indexOf("+#+#+" + nRiq + "+#+#+") + 11 ;
				this.setContent(cont.substring(pos1));
			} else {
				pos1 = cont.indexOf("+#+#+" + nRiq + "+#+#+") + 11 ;
				pos2 = cont.indexOf("+#+#+" + (nRiq+1) + "+#+#+"); 
				this.setContent(cont.substring(pos1, pos2));
			}
		} else {
			this.setContent("");
		}
	}

	/**
	 * Returns testo with everything from the first separator onward removed. The separator must be
	 * present, because indexOf then gives -1 and substring(-1) throws.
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
		// Numbers outside 1 to 7 leave margSup null, and the same holds for margSx below.
		switch (nRiq) {
		case 1: this.margSup = "13";
			break;
		case 2: this.margSup = "39";
			break;
		case 3: this.margSup = "64";
			break;
		case 4: this.margSup = "89";
			break;
		case 5: this.margSup = "81";
			break;
		case 6: this.margSup = "126";
			break;
		case 7: this.margSup = "126";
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
		case 1: this.margSx = "20";
			break;
		case 2: this.margSx = "20";
			break;
		case 3: this.margSx = "110";
			break;
		case 4: this.margSx = "20";
			break;
		case 5: this.margSx = "110";
			break;
		case 6: this.margSx = "20";
			break;
		case 7: this.margSx = "153";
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
	 * Produces font[size;top;left] followed by the content length through RCHUtils, which is the
	 * layout that setSizeAndFontAndContent parses.
	 */
	public String write() {
		
		return getFont() + "[" + getSize() + ";" + getMargSup() + ";" + getMargSx() + "]" + RCHUtils.CStr(RCHUtils.Len(getContent()));
	}

}
