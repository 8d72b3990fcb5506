/*
 * Shows a modal SWT dialog that lists detected certificates in a combo and, when one is selected,
 * fills read-only text fields with that certificate's attributes. open builds the widgets, calls
 * loadCert, then runs the event loop until the shell is disposed, normally by the Esci button. The
 * combo listener turns the leading number of the chosen item into an index into certs and passes
 * that Certificato to setCampi. setCampi maps attribute keys to strings and writes them into the
 * fields. The fields are static, so they point to the widgets of the most recently built dialog
 * and are shared by every instance.
 */
package it.dornetro.IBSignSCO.firma;

import it.dornetro.IBSignLib.classes.Certificato;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_cert extends Dialog {

	protected Object result;
	protected Shell shell;
	
	/**
	 * These fields are static, so each createContents call replaces them, and setCampi on any
	 * instance writes into the latest dialog's widgets. Calling setCampi before any dialog has
	 * been built throws NullPointerException.
	 */
	public static Text alg;
	public static Text cn;
	public static Text ente;
	public static Text cf;
	public static Text st;
	public static Text organ;
	public static Text cid;
	public static Text before;
	public static Text after;
	public static Text cqf;
	public static Combo combo;
	public static CLabel lblCertificatoValido;
	public static Text certvalid;
	/**
	 * Holds the eleven display strings and is rebuilt on every setCampi call. The slot order
	 * matches the text fields from alg to certvalid.
	 */
	private String[] cert;
	/**
	 * Holds the certificates, indexed by the number that prefixes each combo item.
	 */
	private Certificato[] certs;

	public dial_cert(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Blocks the caller: the loop dispatches events and sleeps when idle, and returns result only
	 * after the shell is disposed. createContents must run before loadCert and the loop, since
	 * both need the shell and the widgets.
	 */
	public Object open() {
		createContents();
		loadCert();

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void loadCert(){

	}
	/**
	 * Lays out a fixed-size shell in paired rows: a label at x 10 (180 wide) and a value at x 221
	 * (309 wide, ending at 530 inside the 546-pixel shell). Each row sits 30 pixels below the
	 * previous one, from y 33 to 333, and the button is at 373.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(546, 435);
		IBSAppUi.centraShell(shell);
		shell.setText("Lista certificati");
		
		CLabel lblCertificatiRilevati = new CLabel(shell, SWT.NONE);
		lblCertificatiRilevati.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblCertificatiRilevati.setBounds(10, 3, 180, 27);
		lblCertificatiRilevati.setText("Certificati rilevati");
		
		combo = new Combo(shell, SWT.NONE);
		combo.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		// Only the text before the first hyphen is parsed, so descriptions may contain hyphens: "3
		// - A-B" splits to "3 ", trims to "3" and selects certs[3]. A prefix that is not an
		// integer throws NumberFormatException, and a number outside certs throws
		// ArrayIndexOutOfBoundsException.
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// items are "<index> - <description>"
				setCampi(certs[Integer.parseInt(combo.getItem(combo.getSelectionIndex()).split("-")[0].trim())]);
			}
		});
		combo.setBounds(221, 5, 309, 23);
		
		CLabel lblAlgoritmoDigest = new CLabel(shell, SWT.NONE);
		lblAlgoritmoDigest.setText("Algoritmo digest");
		lblAlgoritmoDigest.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblAlgoritmoDigest.setBounds(10, 33, 180, 27);
		
		// READ_ONLY lets the user select and copy the value but not edit it, so only setCampi
		// changes it.
		alg = new Text(shell, SWT.READ_ONLY);
		alg.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		alg.setBounds(221, 33, 309, 27);
		
		CLabel lblCommonName = new CLabel(shell, SWT.NONE);
		lblCommonName.setText("Common name");
		lblCommonName.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblCommonName.setBounds(10, 63, 180, 27);
		
		cn = new Text(shell, SWT.READ_ONLY);
		cn.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		cn.setBounds(221, 63, 309, 27);
		
		CLabel lblEnteCertificatore = new CLabel(shell, SWT.NONE);
		lblEnteCertificatore.setText("Ente certificatore");
		lblEnteCertificatore.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblEnteCertificatore.setBounds(10, 93, 180, 27);
		
		ente = new Text(shell, SWT.READ_ONLY);
		ente.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		ente.setBounds(221, 93, 309, 27);
		
		CLabel label_3 = new CLabel(shell, SWT.NONE);
		label_3.setText("Cod. Fiscale");
		label_3.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		label_3.setBounds(10, 123, 180, 27);
		
		cf = new Text(shell, SWT.READ_ONLY);
		cf.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		cf.setBounds(221, 123, 309, 27);
		
		CLabel label_4 = new CLabel(shell, SWT.NONE);
		label_4.setText("st");
		label_4.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		label_4.setBounds(10, 153, 180, 27);
		
		st = new Text(shell, SWT.READ_ONLY);
		st.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		st.setBounds(221, 153, 309, 27);
		
		CLabel lblOrganizzazione = new CLabel(shell, SWT.NONE);
		lblOrganizzazione.setText("Organizzazione");
		lblOrganizzazione.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblOrganizzazione.setBounds(10, 183, 180, 27);
		
		organ = new Text(shell, SWT.READ_ONLY);
		organ.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		organ.setBounds(221, 183, 309, 27);
		
		CLabel label_6 = new CLabel(shell, SWT.NONE);
		label_6.setText("Cod. Ident.");
		label_6.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		label_6.setBounds(10, 213, 180, 27);
		
		cid = new Text(shell, SWT.READ_ONLY);
		cid.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		cid.setBounds(221, 213, 309, 27);
		
		CLabel label_7 = new CLabel(shell, SWT.NONE);
		label_7.setText("Validità dal");
		label_7.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		label_7.setBounds(10, 243, 180, 27);
		
		before = new Text(shell, SWT.READ_ONLY);
		before.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		before.setBounds(221, 243, 309, 27);
		
		CLabel label_8 = new CLabel(shell, SWT.NONE);
		label_8.setText("al");
		label_8.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		label_8.setBounds(10, 273, 180, 27);
		
		after = new Text(shell, SWT.READ_ONLY);
		after.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		after.setBounds(221, 273, 309, 27);
		
		CLabel lblCertificatoQualificato = new CLabel(shell, SWT.NONE);
		lblCertificatoQualificato.setText("Certificato qualificato");
		lblCertificatoQualificato.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblCertificatoQualificato.setBounds(10, 303, 180, 27);
		
		cqf = new Text(shell, SWT.READ_ONLY);
		cqf.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		cqf.setBounds(221, 303, 309, 27);
		
		lblCertificatoValido = new CLabel(shell, SWT.NONE);
		lblCertificatoValido.setText("Certificato valido");
		lblCertificatoValido.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblCertificatoValido.setBounds(10, 333, 180, 27);
		
		certvalid = new Text(shell, SWT.READ_ONLY);
		certvalid.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		certvalid.setBounds(221, 333, 309, 27);
		
		Button btnEsci = new Button(shell, SWT.NONE);
		// Closing the shell disposes it, which ends the event loop in open.
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnEsci.setBounds(455, 373, 75, 27);
		btnEsci.setText("Esci");

	}
	
	/**
	 * Each missing attribute becomes an empty string, because SWT's setText rejects null.
	 */
	public void setCampi(Certificato c){
		cert= new String[11];
		cert[0]=c.getValue("ALG") != null ? c.getValue("ALG") : "" ;
		cert[1]=c.getValue("CN") != null ? c.getValue("CN") : "";
		cert[2]=c.getValue("CNENTE") != null ? c.getValue("CNENTE") : "";
		// Keeps only element 1 of the colon split: "X:Y" gives "Y", and "X:Y:Z" also gives just
		// "Y". A value such as "X:" splits to a single element and throws
		// ArrayIndexOutOfBoundsException. With no colon, the whole value is used.
		if(c.getValue("SERIALNUMBER") != null)
			if(c.getValue("SERIALNUMBER").indexOf(":") != -1 )
				cert[3]=c.getValue("SERIALNUMBER").split(":")[1];
			else cert[3] = c.getValue("SERIALNUMBER");
		else cert[3] ="";
		cert[4]=c.getValue("C") != null ? c.getValue("C") : "";
		cert[5]=c.getValue("O") != null ? c.getValue("O") : "";
		// DNQ takes priority, DN is shown only when DNQ is absent, and the field is empty when
		// both are missing.
		if(c.getValue("DNQ") != null)
			cert[6]=c.getValue("DNQ") != null ? c.getValue("DNQ") : "";
		else cert[6]=c.getValue("DN") != null ? c.getValue("DN") : "";
		cert[7]=c.getValue("BEFORE") != null ? c.getValue("BEFORE") : "";
		cert[8]=c.getValue("AFTER") != null ? c.getValue("AFTER") : "";
		cert[9]=c.getValue("CONFORME") != null ? c.getValue("CONFORME") : "";
		cert[10]=c.getValue("CERTVALID") != null ? c.getValue("CERTVALID") : "";
		
		// Index i of cert goes to the i-th field in layout order, so reordering either list
		// requires keeping the two aligned.
		alg.setText(cert[0]);
		cn.setText(cert[1]);
		ente.setText(cert[2]);
		cf.setText(cert[3]);
		st.setText(cert[4]);
		organ.setText(cert[5]);
		cid.setText(cert[6]);
		before.setText(cert[7]);
		after.setText(cert[8]);
		cqf.setText(cert[9]);
		certvalid.setText(cert[10]);
		
	}
}
