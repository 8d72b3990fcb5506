/*
 * Merges the PDF files named in an array, in order, into one output stream, optionally stamping
 * each page with a centred "n di total" footer. A first pass only counts pages so the total is
 * known before the second pass copies and stamps them.
 */
package it.dornetro.ibs.library;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.io.OutputStream;

public class UnireDuePDF {
	public boolean pagenum = true;
	public void unisciDuePDF(String files[],OutputStream out) throws IOException, DocumentException
	{
		 Document document = new Document();
		 PdfCopy copy = new PdfCopy(document,out);
		 document.open();
		 int tot = 0, num = 0;
		 // Files of 3 and 2 pages give tot 5, so footers run "1 di 5" to "5 di 5".
		 for(String f : files) { PdfReader r = new PdfReader(f); tot += r.getNumberOfPages(); r.close(); }
		 
		 for(int i = 0; i < files.length; i++){
			 PdfReader reader = new PdfReader(files[i]);
	         int n = reader.getNumberOfPages();
	         for (int page = 1; page <= n; ) {
	        	 PdfImportedPage ip = copy.getImportedPage(reader, page);
	        	 PdfCopy.PageStamp stamp = copy.createPageStamp(ip);
	        	 if(pagenum){
		        	 PdfContentByte cb = stamp.getOverContent();
		        	 cb.beginText();            
		        	 BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		        	 cb.setFontAndSize(bf, 8);        
		        	 // num keeps counting across files; text sits centred, 10 points above the
		        	 // page bottom.
		        	 cb.showTextAligned(PdfContentByte.ALIGN_CENTER, String.format("%d di %d",++num,tot) , (ip.getWidth() / 2), 10, 0);
		        	 cb.endText();            
	        	 }
	        	 // Applies the stamp's over-content before the page is added.
	        	 stamp.alterContents();
	        	 copy.addPage(ip);
	        	 page++;
	         }
	         copy.freeReader(reader);
		 }
		 document.close();
	}
	public void setPagination(boolean pagination){
		pagenum = pagination;
	}
	
	 
}
