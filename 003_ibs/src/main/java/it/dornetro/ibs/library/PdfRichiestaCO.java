/*
 * Fills a certificate-of-origin request form as PDF from a request file loaded into a Richiesta.
 * createPdf stamps the request's seven text boxes onto a PDF template, writing one page file per
 * page. Outside proof mode it also builds a second generated document with declarations, tables,
 * attachments and clauses. It then merges all part files, in the order addFile recorded them, into
 * the destination path and deletes the parts. The optional scbolle, scco, noteAg and clausole
 * values must be set through their setters before createPdf runs, because the method reads them
 * directly.
 */
package it.dornetro.ibs.library;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.rch.Allegato;
import it.dornetro.ibs.classes.rch.FatturaVendita;
import it.dornetro.ibs.classes.rch.Richiesta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Holds the paths, office name, transmission date and optional texts for one run of createPdf;
 * filesUnion accumulates the part files that the run merges.
 */
public class PdfRichiestaCO {
	/**
	 * Relative template path; the constructors prepend pathprog, so pathprog needs a trailing
	 * separator, e.g. "prog\\" gives "prog\\Modelli\\modellocric_pag1.pdf".
	 */
	protected String PDF_FRONTE_CO = "Modelli\\modellocric_pag1.pdf";
	protected String PDF_RETRO_CO = "Modelli\\modellocric_retro.pdf";
	
	/**
	 * Template used instead of PDF_FRONTE_CO when the proof-print constructor is used.
	 */
	public String filepdfsorg_provastampa = "Modelli\\modellostampa.pdf";
	
	private String pathFilePdfDest;
	private String pathFileRch;
	/**
	 * Five clause slots, filled through setClausola(0..4); null or blank slots are skipped when
	 * the clause page is written.
	 */
	private String[] clausole = new String[5];
	private boolean esito = false;
	protected Richiesta rch;
	private String CCIAA;
	/**
	 * Part files in creation order; addFile grows it and nothing in this class resets it, so a
	 * second createPdf on the same instance would merge the earlier names too.
	 */
	private String[] filesUnion = {};
	/**
	 * Starts empty, so the proof-print constructor, which never sets it, leaves it as "".
	 */
	private String dateTrasm = "";
	private String scbolle;
	private String scco;
	private String noteAg;
	/**
	 * Gates log(); when false nothing is written to the log file.
	 */
	public boolean attivoLog = false;
	
	/**
	 * When true, createPdf skips the office and footer texts, stops after the page files and never
	 * builds the "_altro" document.
	 */
	private boolean isProvaStampa = false;
	
	/**
	 * Standard constructor: both template paths get the program folder prefix, and the office name
	 * and transmission date are stored for stamping.
	 */
	public PdfRichiestaCO(String pathrch, String pathdest, String cc, String dt, String pathprog) {               
		this.PDF_FRONTE_CO = pathprog + this.PDF_FRONTE_CO;
		this.PDF_RETRO_CO = pathprog + this.PDF_RETRO_CO;
		this.setPathFileRch(pathrch);
		this.setPathFilePdfDest(pathdest);
		this.setCCIAA(cc);
		this.setDateTrasm(dt);
	}
	//Prova stampa
	public PdfRichiestaCO(String pathrch, String pathdest,String cc, String pathprog, boolean isProvaStampa)
	{
		// Only the front template is redirected to the proof template; PDF_RETRO_CO keeps its
		// unprefixed relative value here.
		this.PDF_FRONTE_CO= pathprog +this.filepdfsorg_provastampa;
		this.setPathFileRch(pathrch);
		this.setPathFilePdfDest(pathdest);
		this.setCCIAA(cc);
		this.isProvaStampa = isProvaStampa;
	}
	/**
	 * Appends one CRLF-terminated line to logCreatePdfRic.txt when logging is on; an IOException
	 * is printed, not thrown.
	 */
	public void log(String str) {
		try {
			if (this.attivoLog) 
				IBSFile.file_put_contents("logCreatePdfRic.txt", (str+"\r\n").getBytes(),true);  
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns true after writing the merged PDF at pathFilePdfDest. Throws on template or font
	 * errors, and on unreadable output or part files. Partial files already written stay on disk
	 * if it throws.
	 */
	public boolean createPdf() throws IOException, DocumentException {
		// Clears the previous run's log so log() appends only this run's lines.
		new File("logCreatePdfRic.txt").delete();
		// Loads the request from disk; every later getter call reads from this object.
		rch = new Richiesta(this.getPathFileRch());               
		// Arial for the office, date and footer texts; each box gets its own font below, chosen
		// from the font name stored in that box.
		BaseFont font = BaseFont.createFont(getPathFont("Arial"), "Cp1252", false);                   
		// getFonttype maps the box's font name to a Windows font file base name; getPathFont
		// resolves it and ends the process if the file is missing.
		BaseFont fontr1 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(0).getFont())), "Cp1252",
                false);
		BaseFont fontr2 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(1).getFont())), "Cp1252",
                false);
		BaseFont fontr3 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(2).getFont())), "Cp1252",
                false);
		BaseFont fontr4 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(3).getFont())), "Cp1252",
                false);
		BaseFont fontr5 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(4).getFont())), "Cp1252",
                false);
		BaseFont fontr6 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(5).getFont())), "Cp1252",
                false);
		BaseFont fontr7 = BaseFont.createFont(getPathFont(getFonttype(rch.getRiquadro(6).getFont())), "Cp1252",
                false);
	
		// One page for the first boxes 6 and 7, plus one per continuation entry; e.g.
		// getNRiquadro67() returning 2 gives 3 pages.
		int npag = 1+rch.getNRiquadro67();
		for (int i=0;i<npag;i++) {	
			String riq6 = "";
			String riq7 = "";
			// Page 0 uses the boxes' own content; page i uses continuation entry i-1, so page 2
			// reads getRiq6Succ(1) and getRiq7Succ(1). Boxes 1–5 repeat on every page.
			if (i==0) {
				riq6 = rch.getRiquadro(5).getContent();
				riq7 = rch.getRiquadro(6).getContent();
			} else {
				riq6 = rch.getRiq6Succ(i-1).getContent();
				riq7 = rch.getRiq7Succ(i-1).getContent();
			}
			// Every ".pdf" in the destination path is replaced, e.g. "req.pdf" gives
			// "req_pag1.pdf" for the first page.
			String filedest = getPathFilePdfDest().replace(".pdf", "_pag" + (i+1) + ".pdf");
			// Recorded before writing, so the merge keeps page order: pages first, then the
			// "_altro" file.
			this.addFile(filedest);
			PdfReader reader = new PdfReader(PDF_FRONTE_CO);	
			// A fresh reader and stamper per page, because each part is a separate copy of page 1
			// of the template.
			PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(filedest));
	
			reader.getPageSize(reader.getPageN(1));
	       
			// Drawing happens on the content layer above page 1, so the template's own graphics
			// stay underneath the text.
			PdfContentByte over = stamper.getOverContent(1);
			
	        if(!isProvaStampa) {
		        // Here x is 630 and width is 305; scriviText passes them as the two horizontal
		        // corners, so the column spans 305 to 630, from y 796.3 down to 75.
		        scriviText("ALLA CCIAA DI "+getCCIAA(),  630F,Float.parseFloat("796.3"),  font, 8,over , 305,75);		
	        }
	
			// Each box has a fixed column on the form; its size string doubles as font size and
			// line leading, and Float.parseFloat throws on a non-numeric size.
			scriviText(rch.getRiquadro(0).getContent(),47F,Float.parseFloat("803.0") ,fontr1, Float.parseFloat(rch.getRiquadro(0).getSize()),over,300,20);                                                                                                                              
			scriviText(rch.getRiquadro(1).getContent(),47F,Float.parseFloat("730.3") ,fontr2, Float.parseFloat(rch.getRiquadro(1).getSize()),over,300,40);                                                                                                                              
			scriviText(rch.getRiquadro(2).getContent(),303F,Float.parseFloat("658.3") ,fontr3, Float.parseFloat(rch.getRiquadro(2).getSize()),over,555,20);
			scriviText(rch.getRiquadro(3).getContent(),47F,Float.parseFloat("585.8") ,fontr4, Float.parseFloat(rch.getRiquadro(3).getSize()),over,300,40);
			scriviText(rch.getRiquadro(4).getContent(),303F,Float.parseFloat("610.3") ,fontr5, Float.parseFloat(rch.getRiquadro(4).getSize()),over,555,40);
			// Boxes 6 and 7 sit side by side, 47–420 and 428–550 from y 485.3, and use the size of
			// the first box even on continuation pages.
			scriviText(riq6,47F,Float.parseFloat("485.3") ,fontr6, Float.parseFloat(rch.getRiquadro(5).getSize()),over,420,40);
			scriviText(riq7,428F,Float.parseFloat("485.3") ,fontr7, Float.parseFloat(rch.getRiquadro(6).getSize()),over,550,40);                                                                                                 
	
			// The transmission date is printed only in the standard run.
			if(!isProvaStampa)
			{
				scriviText(this.getDateTrasm(), 312F, Float.parseFloat("53"), font, 7, over,555, 40);
			}
			if(!isProvaStampa)
			{
				// Box 1 content is repeated at size 5 near the bottom of each page as a footer.
				scriviText(rch.getRiquadro(0).getContent(), 50F, Float.parseFloat("85"), font,5, over, 300, 20);
			}
			
			// The stamper writes the output file on close, so it must close before the reader it
			// depends on.
			stamper.close();	
			reader.close();
	
		}
		
		// Proof-print run: only the page files are merged and deleted, and the method returns
		// here.
		if(isProvaStampa)
		{
			//unisco i files in uno solo
			FileOutputStream fout = new FileOutputStream(this.getPathFilePdfDest());
			// UnireDuePDF merges the listed files into fout in array order.
			UnireDuePDF ct = new UnireDuePDF();
			ct.pagenum = false;
			ct.unisciDuePDF(filesUnion, fout);
			
			//ELIMINO I FILE PARZIALI
			for (int i=0; i<filesUnion.length ; i++) {
				// The return value of delete is ignored, so a part that cannot be deleted stays on
				// disk.
				new File(filesUnion[i]).delete();
			}
			// Returns without setting esito.
			return true;
		}
		
		//Creo documento con il secondo pdf contenente altre informazioni 
		Document document = new Document(PageSize.A4, 20, 20, 15 , 15);		
		// Second document for the extra data pages, e.g. "req.pdf" becomes "req_altro.pdf", added
		// to the merge list after every page file.
		String pathAltro = this.getPathFilePdfDest().replace(".pdf", "_altro.pdf"); 
		PdfWriter.getInstance(document, new FileOutputStream(pathAltro));
		this.addFile(pathAltro);
		document.open();		

		Font font4 = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
		Font font5 = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);
		Font font6 = new Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL);
	
		// Holds the three origin declarations parsed from HTML, in the 8-point font.
		Paragraph parag2 = new Paragraph();
        parag2.setAlignment(Paragraph.ALIGN_LEFT);
        parag2.setSpacingBefore(15f); 
        parag2.setSpacingAfter(15f); 
        parag2.setFont(font6);
        // Box b1 picks the wording: "tr" gives Trasformazione, "la" gives Lavorazione, and
        // anything else, including empty, gives both words.
        String dic2a;
        
        
        //dichiarazioni sull'origine della merce
        if (rch.getRetroRCH().getDicb1().trim().toLowerCase().equals("tr")) {
        	dic2a = "Trasformazione";
        } else if (rch.getRetroRCH().getDicb1().trim().toLowerCase().equals("la")) {
        	dic2a = "Lavorazione";
        } else {
        	dic2a = "Trasformazione e Lavorazione";
        }
        
        // Request values are inserted into HTML, with each newline turned into <br/> so multi-line
        // answers keep their breaks after parsing.
        String dic =  "<p style=\"font-size:10px;\">Il richiedente dichiara inoltre che:</p>" + 
        			  "<p style=\"font-size:8px;\">1) la merce è totalmente di origine italiana o, <b>"+ rch.getRetroRCH().getDica1().trim().replace("\n", "<br/>")+ "</b> (altro Stato membro della Comunità Europea) <br/>essendo stata <b>" + rch.getRetroRCH().getDica2().trim().replace("\n", "<br/>") + "</b> (a) da (b):<br/><b>" +  rch.getRetroRCH().getDica3().trim().replace("\n", "<br/>") + "</b><br/></p>" + 
       			      "<p style=\"font-size:8px;\">2) la merce ha subito in Italia, o in altro Paese della Comunità Europea, l'ultima <b>" + dic2a.replace("\n", "<br/>") + "</b> sostanziale <br/>(a) economicamente giustificata effettuata in un'impresa attrezzata a tale scopo (c):<br/><b>"+ rch.getRetroRCH().getDicb2().trim().replace("\n", "<br/>")+"</b><br/></p>" + 
        			  "<p style=\"font-size:8px;\">3) la merce è di origine estera (indicare il nome del Paese): <b>" + rch.getRetroRCH().getDicc1().trim().replace("\n", "<br/>") + "</b><br/>come lo prova l'allegata documentazione (d):<br/><b>" + rch.getRetroRCH().getDicc2().trim().replace("\n", "<br/>") +  "<b></p>";        
        ArrayList p = new ArrayList();
        StringReader strReader = new StringReader(dic);
       	// HTMLWorker turns the markup into iText elements that are added one by one to the
       	// paragraph.
       	p = (ArrayList)HTMLWorker.parseToList(strReader, null);
       	for (int k = 0; k < p.size(); ++k)
       		parag2.add((Element)p.get(k));
		
        document.add(parag2);
        // The declarations get a page of their own; the tables start on a new page.
        document.newPage();        
        
		//dati aggiuntivi
        Paragraph parag4 = new Paragraph("Dati aggiuntivi", font5);
        parag4.setAlignment(Paragraph.ALIGN_LEFT);
        parag4.setSpacingBefore(25f);
		parag4.setSpacingAfter(25f);
		document.add(parag4);
        
		// Three headers and one value row; the values come from the request's miscellaneous data.
		PdfPTable table3 = new PdfPTable(3);
		table3.setHorizontalAlignment( Paragraph.ALIGN_LEFT);
		table3.setWidthPercentage(80);
		
		PdfPCell cell = new PdfPCell(new Paragraph("Codice ATECO", font4));
		cell.setPadding(6);		
		cell.setFixedHeight(25);
		table3.addCell(cell);
		
		PdfPCell cell1 = new PdfPCell(new Paragraph("Valore merci Euro", font4));
		cell1.setPadding(6);		
		cell1.setFixedHeight(25);
		table3.addCell(cell1);
		
		PdfPCell cell11 = new PdfPCell(new Paragraph("Paese dest. merci", font4));
		cell11.setPadding(6);
		cell11.setFixedHeight(25);
		table3.addCell(cell11);
		
		// Each cell has a 25-point fixed height, so a value too long for one line is cut off
		// rather than growing the row.
		PdfPCell cella1 = new PdfPCell(new Paragraph(rch.getVarie().getAteco(), font5));
		cella1.setPadding(6);		
		cella1.setFixedHeight(25);
		table3.addCell(cella1);
		
		PdfPCell cella11 = new PdfPCell(new Paragraph(rch.getVarie().getValMerce(), font5));
		cella11.setPadding(6);		
		cella11.setFixedHeight(25);
		table3.addCell(cella11);
		
		PdfPCell cella111 = new PdfPCell(new Paragraph(rch.getVarie().getPaeseDest(), font5));
		cella111.setPadding(6);
		cella111.setFixedHeight(25);
		table3.addCell(cella111);
		document.add(table3);
        
		//fatture di vendita
        Paragraph parag27 = new Paragraph("Fatture di vendita relative alla presente richiesta", font5);
        parag27.setAlignment(Paragraph.ALIGN_LEFT);
        parag27.setSpacingBefore(25f);
        parag27.setSpacingAfter(25f);          
		document.add(parag27);
		
		
		// Five columns with one header row and one row per sales invoice; an empty invoice list
		// leaves only the header.
		PdfPTable table32 = new PdfPTable(5);
		table32.setHorizontalAlignment( Paragraph.ALIGN_LEFT);
		table32.setWidthPercentage(100);
		
		PdfPCell celr1 = new PdfPCell(new Paragraph("Fattura N.", font4));
		celr1.setPadding(6);		
		celr1.setFixedHeight(25);
		table32.addCell(celr1);
		
		PdfPCell celr11 = new PdfPCell(new Paragraph("Data", font4));
		celr11.setPadding(6);		
		celr11.setFixedHeight(25);
		table32.addCell(celr11);
		
		PdfPCell celr111 = new PdfPCell(new Paragraph("Copertura", font4));
		celr111.setPadding(6);
		celr111.setFixedHeight(25);
		table32.addCell(celr111);
		
		PdfPCell celr1112 = new PdfPCell(new Paragraph("Firmata", font4));
		celr1112.setPadding(6);
		celr1112.setFixedHeight(25);
		table32.addCell(celr1112);
		
		PdfPCell celr11111 = new PdfPCell(new Paragraph("Merci in giacenza c/o:", font4));
		celr11111.setPadding(6);
		celr11111.setFixedHeight(25);
		table32.addCell(celr11111);
		 
		ArrayList<FatturaVendita> fatt = rch.getFattureVendita();
		for (int i=0;i<fatt.size();i++) {			
			FatturaVendita ft = fatt.get(i);
			
			PdfPCell celr12 = new PdfPCell(new Paragraph(ft.getNFatt().trim(), font5));
			celr12.setPadding(6);		
			celr12.setFixedHeight(25);
			table32.addCell(celr12);

			PdfPCell celr112 = new PdfPCell(new Paragraph(ft.getData().trim(), font5));
			celr112.setPadding(6);		
			celr112.setFixedHeight(25);
			table32.addCell(celr112);
			
			// A coverage code whose trimmed upper-case form starts with "T" prints Totale;
			// anything else, including empty, prints Parziale.
			String cop = "Parziale";
			if (ft.getCopertura().trim().toUpperCase().startsWith("T")) {
				cop = "Totale";
			}			
			
			PdfPCell celr11124 = new PdfPCell(new Paragraph(cop, font5));
			celr11124.setPadding(6);
			celr11124.setFixedHeight(25);
			table32.addCell(celr11124);
			
			PdfPCell celr11123 = new PdfPCell(new Paragraph(ft.getDocFirmato().trim(), font5));
			celr11123.setPadding(6);
			celr11123.setFixedHeight(25);
			table32.addCell(celr11123);
			
			//colonna con le giacenze dei magazzini
			PdfPCell celr111112 = new PdfPCell(new Paragraph(ft.getGiacenza(), font5));
			// The stock cell has no fixed height, so multi-line stock text can make the row
			// taller.
			celr111112.setPadding(6);
			table32.addCell(celr111112);
	
		}		
		document.add(table32); 
		
		//ulteriori diritti	
		Paragraph parag = new Paragraph("Ulteriori diritti richiesti con il rilascio del Certificato di Origine", font5);
		parag.setAlignment(Paragraph.ALIGN_LEFT);
		parag.setSpacingBefore(25f); 
		parag.setSpacingAfter(25f); 
		document.add(parag);
		
		PdfPTable table31 = new PdfPTable(3);
		table31.setHorizontalAlignment( Paragraph.ALIGN_LEFT);
		table31.setWidthPercentage(80);
		
		PdfPCell cels1 = new PdfPCell(new Paragraph("N. Copie C.O.", font4));
		cels1.setPadding(6);		
		cels1.setFixedHeight(25);
		table31.addCell(cels1);
		
		PdfPCell cels11 = new PdfPCell(new Paragraph("N. Visti fattura", font4));
		cels11.setPadding(6);		
		cels11.setFixedHeight(25);
		table31.addCell(cels11);
		
		PdfPCell cels111 = new PdfPCell(new Paragraph("N. Legalizzazioni", font4));
		cels111.setPadding(6);		
		cels111.setFixedHeight(25);
		table31.addCell(cels111);
		
		
		PdfPCell cl1 = new PdfPCell(new Paragraph(this.rch.getVarie().getNumCopieCO(), font5));
		cl1.setPadding(6);		
		cl1.setFixedHeight(25);
		table31.addCell(cl1);
		
		PdfPCell cl11 = new PdfPCell(new Paragraph(this.rch.getVarie().getNumVistiCO(), font5));
		cl11.setPadding(6);		
		cl11.setFixedHeight(25);
		table31.addCell(cl11);
		
		PdfPCell cl111 = new PdfPCell(new Paragraph(this.rch.getVarie().getNumLegCO(), font5));
		cl111.setPadding(6);		
		cl111.setFixedHeight(25);
		table31.addCell(cl111);
		document.add(table31);
		
		
		//allegati
        Paragraph parag3 = new Paragraph("Documenti allegati alla presente richiesta", font5);
        parag3.setAlignment(Paragraph.ALIGN_LEFT);
        parag3.setSpacingBefore(25f); 
        parag3.setSpacingAfter(25f); 
		document.add(parag3);
		
		PdfPTable table324 = new PdfPTable(2);
		table324.setHorizontalAlignment( Paragraph.ALIGN_LEFT);
		table324.setWidthPercentage(80);
		
		PdfPCell celt1112 = new PdfPCell(new Paragraph("Tipo allegato", font4));
		celt1112.setPadding(6);
		celt1112.setFixedHeight(25);
		table324.addCell(celt1112);
		
		PdfPCell celt11112 = new PdfPCell(new Paragraph("Descrizione allegato", font4));
		celt11112.setPadding(6);
		celt11112.setFixedHeight(25);
		table324.addCell(celt11112);		
		
		// Two columns: attachment type, then description; the description cell has no fixed
		// height, so long text wraps onto more lines.
		ArrayList<Allegato> all = rch.getAllegati();
		for (int i=0;i<all.size();i++) {			
			Allegato al =all.get(i);
			
			PdfPCell celt111 = new PdfPCell(new Paragraph(al.getTipo().trim(), font5));
			celt111.setPadding(6);		
			celt111.setFixedHeight(25);
			table324.addCell(celt111);
			
			PdfPCell celt1111 = new PdfPCell(new Paragraph(al.getDescr().trim(), font5));
			celt1111.setPadding(6);
			table324.addCell(celt1111); 
			
		}
		document.add(table324); 
		
		
	
		
        //scarichi di bolle
        if (!getScbolle().trim().equals("")) {   
			
			// Reached only when scbolle has content after trim; scbolle must be set before
			// createPdf, since trim on a null value throws.
			Paragraph parag6 = new Paragraph("Bolle doganali - scarichi", font5);
			parag6.setAlignment(Paragraph.ALIGN_LEFT);
			parag6.setSpacingBefore(25f); 
			parag6.setSpacingAfter(25f);
			document.add(parag6);
			
			PdfPTable table329 = new PdfPTable(6);
			table329.setHorizontalAlignment( Paragraph.ALIGN_LEFT);
			table329.setWidthPercentage(100);
			
			PdfPCell celf1 = new PdfPCell(new Paragraph("Numero:", font4));
			celf1.setPadding(6);		
			celf1.setFixedHeight(25);
			table329.addCell(celf1);
			
			PdfPCell celf11 = new PdfPCell(new Paragraph("Data:", font4));
			celf11.setPadding(6);		
			celf11.setFixedHeight(25);
			table329.addCell(celf11);
			
			PdfPCell celf111 = new PdfPCell(new Paragraph("UM:", font4));
			celf111.setPadding(6);		
			celf111.setFixedHeight(25);
			table329.addCell(celf111);
			
			PdfPCell celf1111 = new PdfPCell(new Paragraph("Qt. tot:", font4));
			celf1111.setPadding(6);		
			celf1111.setFixedHeight(25);
			table329.addCell(celf1111);
			
			PdfPCell celf11111 = new PdfPCell(new Paragraph("Qt. Richiesta:", font4));
			celf11111.setPadding(6);
			celf11111.setFixedHeight(25);
			table329.addCell(celf11111);
			
			PdfPCell celf111111 = new PdfPCell(new Paragraph("Scarico:", font4));
			celf111111.setPadding(6);
			celf111111.setFixedHeight(25);
			table329.addCell(celf111111);
			
		    // Without a newline the table keeps only its header row, because the text is read in
		    // blocks of several lines.
		    if (getScbolle().trim().indexOf("\n")!=-1) {    	
        	
		        // Each record takes three lines, so the line count must be a multiple of three, or
		        // the i+1/i+2 index throws.
		        String[] righe = getScbolle().trim().split("\n");
		        for (int i=0;i<righe.length;i+=3) { 
		        	
		        	righe[i] = righe[i].trim();
		        	righe[i+1] = righe[i+1].trim();
		        	righe[i+2] = righe[i+2].trim();
		        	System.out.println(righe[i]);
		            // Fields on a line are separated by three spaces and the labels are stripped,
		            // e.g. "Numero: 12   Data: d   UM: KG" gives 12, d and KG.
		            PdfPCell celr2 = new PdfPCell(new Paragraph(righe[i].split("   ")[0].replace("Numero:", "").trim(), font5));
		            celr2.setPadding(6);
		            celr2.setFixedHeight(25);
		            table329.addCell(celr2);
		            
		            PdfPCell celr22 = new PdfPCell(new Paragraph(righe[i].split("   ")[1].replace("Data:", "").trim(), font5));
		            celr22.setPadding(6);		
		            celr22.setFixedHeight(25);
		            table329.addCell(celr22);
		            
		            // Line two gives "Qt. tot" and "Qt. Richiesta"; line three is the whole
		            // discharge value after removing "Scarico:".
		            String[] rig = righe[i].split("   ");		            
		            String str = rig[2].replace("UM:", "");
		            PdfPCell celr222 = new PdfPCell(new Paragraph(str.trim(), font5));
		            celr222.setPadding(6);	
		            celr222.setFixedHeight(25);
		            table329.addCell(celr222);
		            
		            PdfPCell celr2222 = new PdfPCell(new Paragraph(righe[i+1].split("   ")[0].replace("Qt. tot:", "").trim(), font5));
		            celr2222.setPadding(6);		
		            celr2222.setFixedHeight(25);
		            table329.addCell(celr2222);
		            
		            PdfPCell celr22222 = new PdfPCell(new Paragraph(righe[i+1].split("   ")[1].replace("Qt. Richiesta:", "").trim(), font5));
		            celr22222.setPadding(6);		
		            celr22222.setFixedHeight(25);
		            table329.addCell(celr22222);
		            
		            PdfPCell celr222221 = new PdfPCell(new Paragraph(righe[i+2].replace("Scarico:", "").trim(), font5));
		            celr222221.setPadding(6);		
		            celr222221.setFixedHeight(25);
		            table329.addCell(celr222221);
		            
		        }  
		    }	
			
			document.add(table329);
		}
        
        
        //scarichi di co
        if (!this.getScco().trim().equals("")) {  
        	// Reached only for a non-blank scco; as with scbolle, a null value would throw on
        	// trim.
        	this.log("PdfRichiestaCO 13.1");
			
			Paragraph parag9 = new Paragraph("Certificati di Origine paesi esteri - scarichi", font5);
			parag9.setAlignment(Paragraph.ALIGN_LEFT);
			parag9.setSpacingBefore(25f); 
			parag9.setSpacingAfter(25f); 
			document.add(parag9);
			
			PdfPTable table325 = new PdfPTable(5);
			table325.setHorizontalAlignment( Paragraph.ALIGN_LEFT);
			table325.setWidthPercentage(100);
			
			PdfPCell celf1 = new PdfPCell(new Paragraph("Numero", font4));
			celf1.setPadding(6);		
			celf1.setFixedHeight(25);
			table325.addCell(celf1);
			
			PdfPCell celf11 = new PdfPCell(new Paragraph("Data", font4));
			celf11.setPadding(6);		
			celf11.setFixedHeight(25);
			table325.addCell(celf11);
			
			PdfPCell celf111 = new PdfPCell(new Paragraph("Certificatore", font4));
			celf111.setPadding(6);		
			celf111.setFixedHeight(25);
			table325.addCell(celf111);
			
			PdfPCell celf1111 = new PdfPCell(new Paragraph("Qt. tot Kg", font4));
			celf1111.setPadding(6);		
			celf1111.setFixedHeight(25);
			table325.addCell(celf1111);
			
			PdfPCell celf11111 = new PdfPCell(new Paragraph("Scarico", font4));
			celf11111.setPadding(6);
			celf11111.setFixedHeight(25);
			table325.addCell(celf11111);
			
			if (this.getScco().trim().indexOf("\n")!=-1) {
        	
		        // Records are two lines each, so an odd line count throws on righe[i+1].
		        String[] righe = this.getScco().trim().split("\n");
		        // The first line holds Numero, Data and Certificatore separated by three spaces;
		        // the second holds the two quantities separated by six spaces.
		        for (int i=0;i<righe.length;i+=2) { 
		        	
		        	righe[i] = righe[i].trim();
		        	righe[i+1] = righe[i+1].trim();
		        	
		            PdfPCell celr2 = new PdfPCell(new Paragraph(righe[i].split("   ")[0].replace("Numero:", "").trim(), font5));
		            celr2.setPadding(6);
		            celr2.setFixedHeight(25);
		            table325.addCell(celr2);
		            
		            PdfPCell celr22 = new PdfPCell(new Paragraph(righe[i].split("   ")[1].replace("Data:", "").trim(), font5));
		            celr22.setPadding(6);		
		            celr22.setFixedHeight(25);
		            table325.addCell(celr22);	            
		            PdfPCell celr222 = new PdfPCell(new Paragraph(righe[i].split("   ")[2].replace("Certificatore:", "").trim(), font5));
		            celr222.setPadding(6);	
		            celr222.setFixedHeight(25);
		            table325.addCell(celr222);
		            
		            // The label strings differ from the header text, e.g. "Scarico Kg:" is
		            // stripped for the Scarico column.
		            PdfPCell celr2222 = new PdfPCell(new Paragraph(righe[i+1].split("      ")[0].replace("Qt. tot Kg:", "").trim(), font5));
		            celr2222.setPadding(6);		
		            celr2222.setFixedHeight(25);
		            table325.addCell(celr2222);
		            
		            PdfPCell celr22222 = new PdfPCell(new Paragraph(righe[i+1].split("      ")[1].replace("Scarico Kg:", "").trim(), font5));
		            celr22222.setPadding(6);		
		            celr22222.setFixedHeight(25);
		            table325.addCell(celr22222);
		            
		        }
			}
			document.add(table325);
        }
        

		//clausole
        document.newPage();
        
        // The agent's notes open the last page, before the fixed declaration text.
        Paragraph paragr1 = new Paragraph(this.getNoteAg(), font5);
        paragr1.setAlignment(Paragraph.ALIGN_LEFT);
        paragr1.setSpacingBefore(25f); 
        paragr1.setSpacingAfter(25f); 
        document.add(paragr1);

        Paragraph paragr =
		new Paragraph("Il richiedente rilascia sotto la propria responsabilità tutte le dichiarazioni contenute nella presente domanda, \n" +
								 "ai sensi dell'art. 47 del DPR 28 dicembre 2000, n. 445, recante il testo unico delle disposizioni legislative e \n" +
								 "regolamentari in materia di documentazione amministrativa, consapevole delle sanzioni penali, previste dall'articolo\n" +
								 "76 della medesima legge, in caso di falsità in atti e di dichiarazioni mendaci e che, la non veridicità delle\n" +
								 "dichiarazioni rese, comporta la decadenza dai benefici eventualmente conseguenti al rilascio del certificato ottenuto\n" +
								 "sulla base delle stesse.", font5);
		paragr.setAlignment(Paragraph.ALIGN_LEFT);
		paragr.setSpacingBefore(25f); 
		paragr.setSpacingAfter(25f);
  
		document.add(paragr);
        
        // Walks all slots of clausole; each non-blank clause gets its own "Clausole:" heading, so
        // two clauses give two headings.
        for (int i=0; i<this.getClausole().length; i++) {
        	if (this.getClausola(i) != null && !this.getClausola(i).trim().equals("")) {
        		Paragraph parag10 = new Paragraph ("Clausole:", font5);
        		parag10.setAlignment(Paragraph.ALIGN_LEFT);
        		parag10.setSpacingBefore(25f); 
        		parag10.setSpacingAfter(25f); 
	            document.add(parag10);
	            
	            Paragraph parag5 = new Paragraph(this.getClausola(i), font5);
	            parag5.setAlignment(Paragraph.ALIGN_LEFT);
	            parag5.setSpacingAfter(25f); 
	        
	            document.add(parag5);
	            
        	}
        }   
                
		// The document must be closed so the "_altro" file is complete before the merge reads it.
		document.close();
		
		//unisco i files in uno solo
		FileOutputStream fout = new FileOutputStream(this.getPathFilePdfDest());
		// Merges every part, pages first and then "_altro", into the final destination path.
		UnireDuePDF ct = new UnireDuePDF();
		ct.pagenum = false;
		ct.unisciDuePDF(filesUnion, fout);
		
		//ELIMINO I FILE PARZIALI
		for (int i=0; i<filesUnion.length ; i++) {
			// Deletes the parts after the merge; the merged file is the only output kept.
			new File(filesUnion[i]).delete();
		}
		// Set only on the standard path, after the merge and cleanup finish.
		esito = true;	
		return esito;
	}
			

	/**
	 * Draws one line-wrapped string in a column; x/y and width/height are passed to
	 * setSimpleColumn as two opposite corners, not as an origin and a size.
	 */
	public static void scriviText(String txt, float x, float y, BaseFont bf, float size, PdfContentByte over, int width, int height) throws DocumentException {
		ColumnText ct = new ColumnText(over);
		Chunk ck = new Chunk(txt, new Font(bf, size, Font.NORMAL));
		Phrase pk = new Phrase(ck);
		// Leading equals the font size. setSimpleColumn orders the corners, so the text starts at
		// the higher y and flows down toward the lower one.
		ct.setSimpleColumn(pk,x, y, width, height, size, 4);
		// Lays the text out once; text that does not fit the rectangle is not drawn anywhere.
		ct.go();
	}


	public String getPathFilePdfDest() {
		return pathFilePdfDest;
	}


	public void setPathFilePdfDest(String pathFilePdfDest) {
		this.pathFilePdfDest = pathFilePdfDest;
	}


	public String getPathFileRch() {
		return pathFileRch;
	}


	public void setPathFileRch(String pathFileRch) {
		this.pathFileRch = pathFileRch;
	}

	public String[] getClausole() {
		return clausole;
	}


	public void setClausole(String[] clausole) {
		this.clausole = clausole;
	}
	
	/**
	 * Index must be 0–4 for the default array, or the assignment throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setClausola(int i, String cl) {
		this.clausole[i] = cl;
	}

	/**
	 * Returns a font file path or "Courier". It searches the Fonts folder under WINDIR, and if
	 * nothing matches it shows an alert and ends the whole process.
	 */
	public String getPathFont(String font) throws IOException {
		String tmp = "";        	    	
        // WINDIR must name a folder with a Fonts subfolder; otherwise listFiles returns null and
        // the loop throws.
        String path = System.getenv("WINDIR");
        File fontDirectory = new File(path, "Fonts");        
        File[] files = fontDirectory.listFiles();        
        // Courier is not looked up on disk; the name is returned as is, and BaseFont accepts it as
        // a built-in font.
        if (!font.toLowerCase().equals("Courier".toLowerCase())) {        
	        for(int i=0;i<files.length;i++) {
	        	String nm = files[i].getName().toLowerCase();
	        	// Only .ttf names lose their extension, cut at the first dot, so "arial.ttf"
	        	// matches "arial" but "arial.fon" never does.
	        	if (files[i].getName().toLowerCase().indexOf(".")!=-1 && files[i].getName().toLowerCase().endsWith(".ttf")) {
	        		nm = (files[i].getName().toLowerCase()).substring(0, files[i].getName().toLowerCase().indexOf("."));                       		
	        	}
	        	if (nm.equals(font.trim().toLowerCase())) {
	        		tmp = files[i].getCanonicalPath();	        		
	        		break;
	        		
	        	}
	        }
        } else {
        	tmp = "Courier";
        }
        
        // An empty result means no file matched, e.g. getFonttype's "cour" when cour.ttf is
        // absent.
        if (tmp.equals("")) {
        	IBSAppUi.alert("Errore font: " + font + " non trovato");
        	// Exit status 0 ends the program even though the PDF was not produced.
        	System.exit(0);
        	
        }	    	
		return tmp;		       
	}
	
	/**
	 * Case-insensitive mapping from a display font name to a file base name, e.g. "Courier New"
	 * gives "cour"; any unlisted name, including empty, falls back to "arial".
	 */
	public static String getFonttype(String font) {
		if (font.toLowerCase().equals("courier")) {
			font = "Courier";
		} else if (font.toLowerCase().equals("courier new")) {
			font = "cour";
		} else if (font.toLowerCase().equals("microsoft sans serif")) {
			font = "micross";
		} else if (font.toLowerCase().equals("tahoma")) {
			font = "tahoma";
		} else if (font.toLowerCase().equals("verdana")) {
			font = "verdana";
		} else {
			font = "arial";
		}  
		return font;
	}
	
	/**
	 * Copies into an array one slot longer, so names keep their insertion order, which is the
	 * merge order.
	 */
	public void addFile(String filename) throws FileNotFoundException   {    	
    	String[] arr = new String[filesUnion.length + 1];
    	System.arraycopy(filesUnion, 0, arr, 0, filesUnion.length);
    	arr[filesUnion.length] = filename;     	
    	filesUnion = arr;     	
    }


	public String getCCIAA() {
		return CCIAA;
	}


	public void setCCIAA(String cCIAA) {
		CCIAA = cCIAA;
	}


	public String getDateTrasm() {
		return dateTrasm;
	}


	public void setDateTrasm(String dateTrasm) {
		this.dateTrasm = dateTrasm;
	}

	public String getScbolle() {
		return scbolle;
	}

	public void setScbolle(String scbolle) {
		this.scbolle = scbolle;
	}

	public String getScco() {
		return scco;
	}

	public void setScco(String scco) {
		this.scco = scco;
	}

	/**
	 * Same bounds as setClausola; the loop in createPdf stays within clausole.length.
	 */
	private String getClausola(int i) {
		
		return this.clausole[i];
	}

	
	public String getNoteAg() {
		return noteAg;
	}

	public void setNoteAg(String noteAg) {
		this.noteAg = noteAg;
	}	
}
