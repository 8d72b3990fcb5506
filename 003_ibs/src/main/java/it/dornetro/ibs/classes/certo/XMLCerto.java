/*
 * Builds a certificate-of-origin request as an XML DOM from a parsed Richiesta plus company data
 * set through the setters, and saves it to pathSave. The constructor loads the Richiesta, and the
 * four company fields must be set before write is called. write builds a document only for type
 * "CO". writeCO gets the root from headerXML and appends four sections in fixed order: company
 * data, certificate data, additional declaration and invoice summary. It then serialises the tree
 * to the file, re-reads it and rewrites it to adjust the XML declaration.
 */
package it.dornetro.ibs.classes.certo;

import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.rch.Allegato;
import it.dornetro.ibs.classes.rch.FatturaVendita;
import it.dornetro.ibs.classes.rch.Richiesta;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

public class XMLCerto {
	/**
	 * Parsed source request. Every section of writeCO reads its boxes, extra fields, back-side
	 * declarations, invoices and attachments from it.
	 */
	private Richiesta rch;
	/**
	 * Fixed declaration text, written unchanged as the dichiarazioneRichiedente attribute of
	 * DETTAGLIO-ORIG-MERCE. It is public and static, so a change affects every instance.
	 */
	public static String dic445 = "Il sottoscritto rilascia sotto la propria responsabilita' tutte le dichiarazioni contenute nella presente domanda, ai sensi dell'art. 47 DPR 28 dicembre 2000, n. 445, recante il testo unico delle disposizioni legislative e regolamentari in materia di documentazione amministrativa, consapevole delle sanzioni penali previste dall'articolo 76 della medesima legge in caso di falsita' in atti e di dichiarazioni mendaci e che la non veridicita' delle dichiarazioni resecomporta la decadenza dai benefici eventualmente conseguenti al rilascio del certificato ottenuto sulla base delle stesse.";

	public static void main(String[] args) {
	}

	/**
	 * Output file path. writeCO writes the XML to it, then reads it back and overwrites it.
	 */
	private String pathSave;
	/**
	 * Company fields have no value until their setters run. writeCO copies them into DATI-IMPRESA,
	 * so set them before calling write.
	 */
	private String provincia;
	private String rea;
	private String cf;
	private String denominazione;
	
	/**
	 * Parses the request file at once, so a bad file fails here. The exception is printed and
	 * rethrown unchanged.
	 */
	public XMLCerto(String pathRCH, String pathSave) throws Exception{
		try {
			this.rch = new Richiesta(pathRCH);
			this.pathSave = pathSave;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Dispatches on the practice type. Only "CO" builds and saves a document. Any other value
	 * creates an empty DOM and writes nothing, and a null type throws from the String switch.
	 */
	public void write(String tipoPratica) throws Exception{

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		
		Document doc = docBuilder.newDocument();
		
		switch(tipoPratica){
		case "CO":
			writeCO(doc);
			break;
		}
		
	}
	
	private void writeCO(Document doc) throws Exception{

		//root element
		Element domanda = headerXML(doc, "CO");

		// Provincia goes in as an attribute, and the other three company fields go in as text
		// content.
		Element DATI_IMPRESA = doc.createElement("DATI-IMPRESA");
		domanda.appendChild(DATI_IMPRESA);

		Element Provincia = doc.createElement("Provincia");
		Provincia.setAttribute("siglaProv", provincia);
		DATI_IMPRESA.appendChild(Provincia);

		Element numero = doc.createElement("Numero");
		numero.appendChild(doc.createTextNode(rea));
		DATI_IMPRESA.appendChild(numero);

		Element codiceFiscale = doc.createElement("CodiceFiscale");
		codiceFiscale.appendChild(doc.createTextNode(cf));
		DATI_IMPRESA.appendChild(codiceFiscale);

		Element Denominazione = doc.createElement("Denominazione");
		Denominazione.appendChild(doc.createTextNode(denominazione));
		DATI_IMPRESA.appendChild(Denominazione);

		/********************************************************************************************/

		Element datiCertificato = doc.createElement("DATI-CERTIFICATO");
		domanda.appendChild(datiCertificato);

		Element speditore = doc.createElement("Speditore");
		// Request boxes map by index: 0 sender, 1 consignee, 2 origin countries, 3 transport, 4
		// remarks, 5 goods detail, 6 quantity.
		speditore.appendChild(doc.createTextNode(rch.getRiquadro(0).getContent()));
		datiCertificato.appendChild(speditore);

		Element destinatario = doc.createElement("Destinatario");
		destinatario.appendChild(doc.createTextNode(rch.getRiquadro(1).getContent()));
		datiCertificato.appendChild(destinatario);

		Element paesiDestinazione = doc.createElement("PaesiDestinazione");
		datiCertificato.appendChild(paesiDestinazione);
		
		Element PDest = doc.createElement("PaeseDestinazione");
		// Only one destination country is written, trimmed and upper-cased.
		PDest.setAttribute("nomePaeseDestinazione", rch.getVarie().getPaeseDest().trim().toUpperCase());
		paesiDestinazione.appendChild(PDest);

		Element paesiOrigine = doc.createElement("PaesiOrigine");
		datiCertificato.appendChild(paesiOrigine);
		// Box 2 holds a comma-separated list, so "Italia, Francia" becomes two Paese elements,
		// ITALIA and FRANCIA. An empty box still yields one empty Paese element, since split
		// returns a one-element array.
		String POrigs[] = rch.getRiquadro(2).getContent().split(",");
		for (int i = 0; i < POrigs.length; i++){
			Element POrig = doc.createElement("Paese");
			POrig.appendChild(doc.createTextNode(POrigs[i].trim().toUpperCase()));
			paesiOrigine.appendChild(POrig);
		}
		
		Element FatturatoTotale = doc.createElement("FatturatoTotale");
		FatturatoTotale.appendChild(doc.createTextNode(rch.getVarie().getValMerce()));
		datiCertificato.appendChild(FatturatoTotale);

		Element Trasporto = doc.createElement("Trasporto");
		Trasporto.appendChild(doc.createTextNode(rch.getRiquadro(3).getContent()));
		datiCertificato.appendChild(Trasporto);

		Element Osservazioni = doc.createElement("Osservazioni");
		Osservazioni.appendChild(doc.createTextNode(rch.getRiquadro(4).getContent()));
		datiCertificato.appendChild(Osservazioni);
		
		Element DettaglioMerci = doc.createElement("DettaglioMerci");
		DettaglioMerci.appendChild(doc.createTextNode(rch.getRiquadro(5).getContent()));
		datiCertificato.appendChild(DettaglioMerci);
		
		Element Quantita = doc.createElement("Quantita");
		Quantita.appendChild(doc.createTextNode(rch.getRiquadro(6).getContent()));
		datiCertificato.appendChild(Quantita);

		/********************************************************************************************/

		Element dichiarazioneAggiuntiva = doc.createElement("DICHIARAZIONE-AGGIUNTIVA");
		domanda.appendChild(dichiarazioneAggiuntiva);

		String origMerce = "";
		// Picks the goods-origin code by checking the three back-side groups in order, and the
		// first group with any non-empty field wins. If groups a and c are both filled, the code
		// is ORCOM. With every field empty, ORIGINEMERCE gets empty text.
		if((rch.getRetroRCH().getDica1().length() + rch.getRetroRCH().getDica2().length() + rch.getRetroRCH().getDica3().length()) > 0)	origMerce = "ORCOM";
		else if((rch.getRetroRCH().getDicb1().length() + rch.getRetroRCH().getDicb2().length()) > 0) origMerce = "MDCOM";
		else if((rch.getRetroRCH().getDicc1().length() + rch.getRetroRCH().getDicc2().length()) > 0) origMerce = "OREST";

		Element origineMerce = doc.createElement("ORIGINEMERCE");
		origineMerce.appendChild(doc.createTextNode(origMerce));
		dichiarazioneAggiuntiva.appendChild(origineMerce);

		Element dettaglioOrigMerce = doc.createElement("DETTAGLIO-ORIG-MERCE");
		dettaglioOrigMerce.setAttribute("dichiarazioneRichiedente", dic445);
		dichiarazioneAggiuntiva.appendChild(dettaglioOrigMerce);

		// All seven detail fields are written whatever origin code was chosen, so fields outside
		// the chosen group carry their raw, possibly empty, values.
		Element paeseComunitario = doc.createElement("PaeseComunitario");
		paeseComunitario.appendChild(doc.createTextNode(rch.getRetroRCH().getDica1().trim().toUpperCase()));
		dettaglioOrigMerce.appendChild(paeseComunitario);

		Element modalitaProduzione = doc.createElement("ModalitaProduzione");
		modalitaProduzione.appendChild(doc.createTextNode(rch.getRetroRCH().getDica2()));
		dettaglioOrigMerce.appendChild(modalitaProduzione);

		Element aziendaProduttrice = doc.createElement("AziendaProduttrice");
		aziendaProduttrice.appendChild(doc.createTextNode(rch.getRetroRCH().getDica3()));
		dettaglioOrigMerce.appendChild(aziendaProduttrice);

		Element modificheSubite = doc.createElement("ModificheSubite");
		// Maps the code in dicb1: "tr" gives "trasformazione", "la" gives "lavorazione
		// sostanziale", and anything else gives an empty string.
		modificheSubite.appendChild(doc.createTextNode(rch.getRetroRCH().getDicb1().trim().equals("tr") ? "trasformazione" : rch.getRetroRCH().getDicb1().trim().equals("la") ? "lavorazione sostanziale" : ""));
		dettaglioOrigMerce.appendChild(modificheSubite);

		Element aziendaModifiche = doc.createElement("AziendaModifiche");
		aziendaModifiche.appendChild(doc.createTextNode(rch.getRetroRCH().getDicb2()));
		dettaglioOrigMerce.appendChild(aziendaModifiche);

		Element paeseExtraComunitario = doc.createElement("PaeseExtraComunitario");
		paeseExtraComunitario.appendChild(doc.createTextNode(rch.getRetroRCH().getDicc1().trim().toUpperCase()));
		dettaglioOrigMerce.appendChild(paeseExtraComunitario);

		Element documentazioneAllegata = doc.createElement("DocumentazioneAllegata");
		documentazioneAllegata.appendChild(doc.createTextNode(rch.getRetroRCH().getDicc2()));
		dettaglioOrigMerce.appendChild(documentazioneAllegata);

		/********************************************************************************************/

		Element riepilogoFatture = doc.createElement("RIEPILOGO-FATTURE");
		domanda.appendChild(riepilogoFatture);
		
		// Sales invoices are written first, then purchase invoices taken from the attachments, all
		// as Fattura elements under the same parent.
		ArrayList <FatturaVendita> fatts = rch.getFattureVendita();
		for (int i = 0; i < fatts.size(); i++){
			Element fattura = doc.createElement("Fattura");
			fattura.setAttribute("numero", fatts.get(i).getNFatt());
			// Converts the dd/MM/yyyy text to yyyy-MM-dd followed by the default time zone's
			// offset, where XXX prints Z for UTC and otherwise a form like +01:00. An unparsable
			// date throws ParseException out of write before anything is saved.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddXXX");
	        
	        SimpleDateFormat sdfIni = new SimpleDateFormat("dd/MM/yyyy");
	        Date dt = sdfIni.parse(fatts.get(i).getData());
			
			fattura.setAttribute("data", sdf.format(dt));
			
			riepilogoFatture.appendChild(fattura);
		}
		
		ArrayList <Allegato> al = rch.getAllegati();
		for (int i = 0; i < al.size(); i++){
			// Only attachments whose type, lower-cased, equals this exact label count as purchase
			// invoices.
			if (al.get(i).getTipo().toLowerCase().equals("faa - fattura di acquisto")){
				Element allegato = doc.createElement("Fattura");
				// The description must contain "Data:". The text after it is the date, and the
				// text before it, minus its first two characters and trimmed, is the number, so
				// "N.45 Data: ..." gives numero "45". A description without "Data:" throws
				// ArrayIndexOutOfBoundsException here.
				String data = al.get(i).getDescr().split("Data:")[1].trim();
				allegato.setAttribute("numero", al.get(i).getDescr().split("Data:")[0].substring(2).trim());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddXXX");
				
				SimpleDateFormat sdfIni = new SimpleDateFormat("dd/MM/yyyy");
				Date dt = sdfIni.parse(data);
				
				allegato.setAttribute("data", sdf.format(dt));
				
				riepilogoFatture.appendChild(allegato);
			}
		}

		/********************************************************************************************/

		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		// Output is indented and declared as US-ASCII.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");

		transformer.transform(source, new StreamResult(new File(pathSave)));

		// Re-reads the file just written and rewrites it after a literal replacement that appends
		// standalone="yes" to a declaration reading version 1.0 with encoding UTF-8. Any other
		// declaration passes through unchanged, and the bytes are written with the platform
		// default charset.
		String file = new String(IBSFile.file_get_contents(pathSave));
		file = file.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\""); 
		IBSFile.file_put_contents(pathSave, file.getBytes(), false);

	}

	/**
	 * Creates the root Domanda with its schema-instance attributes, appends it to the document and
	 * inserts the stylesheet processing instruction before it. It then adds TIPOPRATICA as the
	 * root's first element child, and the caller appends the remaining sections after it.
	 */
	private Element headerXML(Document doc, String tipoPratica) {
		doc.setXmlVersion("1.0");
		doc.setXmlStandalone(true);
		Element domanda = doc.createElement("Domanda");
		domanda.appendChild(doc.createTextNode(""));
		domanda.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		domanda.setAttribute("xsi:noNamespaceSchemaLocation", "http://praticacdor.infocamere.it/ptco/res/xsd/ptco.xsd");

		doc.appendChild(domanda);

		ProcessingInstruction styleSheet = doc.createProcessingInstruction("xml-stylesheet", "type='text/xsl' href='http://praticacdor.infocamere.it/ptco/res/xsl/mob_ptco_CO.xsl'");
	    // insertBefore needs domanda already attached to the document, hence the order of these
	    // steps.
	    doc.insertBefore(styleSheet, domanda);

		Element TIPO_PRATICA = doc.createElement("TIPOPRATICA");
		TIPO_PRATICA.appendChild(doc.createTextNode(tipoPratica));
		domanda.appendChild(TIPO_PRATICA);

		return domanda;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getRea() {
		return rea;
	}

	public void setRea(String rea) {
		this.rea = rea;
	}

	public String getDenominazione() {
		return denominazione;
	}

	public void setDenominazione(String denominazione) {
		this.denominazione = denominazione;
	}

	public String getCf() {
		return cf;
	}

	public void setCf(String cf) {
		this.cf = cf;
	}

}
