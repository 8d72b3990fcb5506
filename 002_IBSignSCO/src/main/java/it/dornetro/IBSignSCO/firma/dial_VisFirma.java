/*
 * Verifies a digitally signed file and shows its signatures in an SWT dialog: signers form the top
 * level of a tree, countersignatures sit nested under them, and the details of the selected
 * certificate fill a two-column table. open builds the widgets, then calls loadContent on
 * fileVerifica, and runs the event loop only if loadContent did not close the shell. loadContent
 * stores ver, fileOrig, totFirme and firmatari, which the print, save, open-original and
 * countersign buttons later use. Callers must set fileVerifica and lblBtnEsci before open, because
 * both are read while the dialog is being built.
 */
package it.dornetro.IBSignSCO.firma;

import com.cryptware.jcryptoki.Cryptoki;

import it.dornetro.IBSignLib.classes.Certificato;
import it.dornetro.IBSignLib.classes.IBSFirma;
import it.dornetro.IBSignLib.classes.IBSSmartCard;
import it.dornetro.IBSignLib.classes.IBSVerificaFirma;
import it.dornetro.IBSignLib.classes.TreeNodeCert;
import it.dornetro.IBSignSCO.firma.classes.Platform;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSFile;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.Tools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_VisFirma extends Dialog {

	protected Object result;
	protected Shell shell;
	private Tree tree;
	private Button btnEsci;
	/**
	 * Read once in createContents for the exit button's text, so changing it after open has no
	 * effect.
	 */
	public String lblBtnEsci = "Continua firma";
	/**
	 * Path of the signed file to verify; the countersign handler writes the new signature back to
	 * this same path.
	 */
	public String fileVerifica = "";
	/**
	 * Set by loadContent from the verifier; openFileOrig uses it directly if it exists on disk,
	 * otherwise it only supplies the name for a temp copy.
	 */
	private String fileOrig = "";
	private Table table;
	private Text txtPathFile;
	private CLabel lblFirmeApposteAl;
	/**
	 * Counts every signature node, countersignatures included; loadContent only adds to it, so it
	 * must be reset to zero before any reload.
	 */
	private int totFirme = 0;
	/**
	 * Signer CN values, each followed by "###", collected in tree order only when variables.saveNF
	 * is set.
	 */
	private String firmatari = "";
	/**
	 * Verifier of the last loaded file, used by the save and open-original actions to extract the
	 * signed content.
	 */
	private IBSVerificaFirma ver;
	private Button btnControfirma;

	/**
	 * Create the dialog.
	 */
	public dial_VisFirma(Shell parent, int style) {
		super(parent, style);
		setText(variables.labelversion + " - " + "Verifica firma");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		loadContent(fileVerifica);
		// Direct mode opens the original and ends the JVM without showing the dialog; the
		// isDisposed check keeps this from running after loadContent has rejected the file and
		// closed the shell.
		if(variables.directNoMessage && !shell.isDisposed()) { // not after the message for a file that is not signed
			openFileOrig();
			System.exit(0);
		}
		// loadContent closes the shell when the file is not a valid signed file
		if (shell.isDisposed()) {
			return result;
		}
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

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(861, 553);
		shell.setText(getText());

		CLabel lblFileInAnalisi = new CLabel(shell, SWT.NONE);
		lblFileInAnalisi.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblFileInAnalisi.setBounds(10, 10, 104, 27);
		lblFileInAnalisi.setText("File selezionato");

		txtPathFile = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		txtPathFile.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtPathFile.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		txtPathFile.setEditable(false);
		txtPathFile.setBounds(120, 10, 725, 27);

		tree = new Tree(shell, SWT.BORDER);
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection can be empty, so the table is only refreshed when an item is
				// actually selected.
				if(tree.getSelection().length > 0)
					caricaTableCertificato((TreeNodeCert) tree.getSelection()[0].getData("cert") );
			}
		});
		tree.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		tree.setBounds(10, 76, 274, 406);

		lblFirmeApposteAl = new CLabel(shell, SWT.NONE);
		lblFirmeApposteAl.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblFirmeApposteAl.setText("Firme apposte al file");
		lblFirmeApposteAl.setBounds(10, 43, 174, 27);

		Button btnStampaFirmaSelezionata = new Button(shell, SWT.NONE);
		btnStampaFirmaSelezionata.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if(tree.getSelection().length > 0) {
						TreeNodeCert c = (TreeNodeCert) tree.getSelection()[0].getData("cert");
						// Writes the selected certificate's details to a temp file named after the
						// original plus ".ver", then hands that file to the desktop print action.
						String dest = File.createTempFile("tmp_", new File(fileOrig).getName() + ".ver" ).getCanonicalPath();
						c.getCert().writeCert(dest);
						Desktop.getDesktop().print(new File(dest));
					}
				} catch (IOException | UnsupportedOperationException e1) { // PRINT is not supported by every desktop (Linux)
					e1.printStackTrace();
					IBSLog.writeError(e1);
				}
			}
		});
		btnStampaFirmaSelezionata.setText("Stampa firma selezionata");
		btnStampaFirmaSelezionata.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnStampaFirmaSelezionata.setBounds(10, 488, 174, 27);

		Button btnVisualizzaFileOriginale = new Button(shell, SWT.NONE);
		btnVisualizzaFileOriginale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openFileOrig();
			}
		});
		btnVisualizzaFileOriginale.setText("Visualizza file originale");
		btnVisualizzaFileOriginale.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnVisualizzaFileOriginale.setBounds(473, 488, 163, 27);

		Button btnSalvaFileOriginale = new Button(shell, SWT.NONE);
		btnSalvaFileOriginale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Extraction only runs when the save dialog returns a non-empty destination
					// path.
					String dest = Tools.saveFileInFolder("", new File(fileOrig).getName());
					if(dest != null && !dest.equals(""))
						ver.estraiFile(dest);
				} catch (IOException e1) {
					e1.printStackTrace();
					IBSLog.writeError(e1);
				}
			}
		});
		btnSalvaFileOriginale.setText("Salva file originale");
		btnSalvaFileOriginale.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnSalvaFileOriginale.setBounds(304, 488, 163, 27);

		btnEsci = new Button(shell, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnEsci.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));		
		btnEsci.setBounds(770, 488, 75, 27);
		btnEsci.setText(lblBtnEsci);

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));		
		table.setBounds(304, 76, 541, 406);
		
		// The first column holds field names and the second their values, as filled by
		// caricaTableCertificato.
		TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn.setWidth(182);
		tblclmnNewColumn.setText("New Column");
		
		TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_1.setWidth(355);
		tblclmnNewColumn_1.setText("New Column");
		
		btnControfirma = new Button(shell, SWT.NONE);
		btnControfirma.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(tree.getSelection().length > 0) {
					// The device dialog must return "OK" before the PIN is requested; a null PIN
					// skips the countersignature.
					dial_SelDispositivo sel = new dial_SelDispositivo(new Shell(), SWT.DIALOG_TRIM);
					String retSel = (String) sel.open();
					if(retSel.equals("OK")) {
						dial_pin dialog = new dial_pin(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
						String pin = (String) dialog.open();
						// controfirma la firma selezionata nel file stesso, sul dispositivo scelto (come SigningFile)
						if (pin != null) try {
							IBSSmartCard sm = new IBSSmartCard(variables.dispSelected, new Cryptoki());
							sm.setLibrary(Platform.getSystemLibDir() + IOUtils.DIR_SEPARATOR + "bit4xpki.dll");
							// The slot number is the text after the last "#" in the selected
							// device id, e.g. "...#2" gives slot 2; a non-numeric suffix throws,
							// and the catch below shows it to the user.
							sm.setSlot(Integer.parseInt(StringUtils.substringAfterLast(variables.dispSelected, "#")));
							new IBSFirma(sm, pin).addControfirma(((TreeNodeCert) tree.getSelection()[0].getData("cert")).getValue(), fileVerifica, fileVerifica);
							// Reset before reloading, because loadContent adds to both counters
							// and appends the count to the label; without this the label would
							// read e.g. "Firme apposte al file   2   3".
							totFirme = 0;
							firmatari = "";
							lblFirmeApposteAl.setText("Firme apposte al file");
							loadContent(fileVerifica);
						} catch (Exception e1) {
							IBSAppUi.alert(e1.getMessage());
							IBSLog.writeError(e1);
						}
					}
				}
			}
		});
		btnControfirma.setText("Controfirma");
		btnControfirma.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnControfirma.setBounds(190, 488, 108, 27);
	}

	/**
	 * Clears the table and adds one row per entry of the certificate's map, with keys in blue.
	 * Only the first row's value is coloured: red if it starts with one of the two failure texts,
	 * otherwise dark green. Row order follows the map's iteration order.
	 */
	protected void caricaTableCertificato(TreeNodeCert data) {
		Certificato cc = data.getCert();
		int i=0;
		table.removeAll();
		Iterator<Map.Entry<String, String>> iter = cc.certificatoToHashMap().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			
			TableItem tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(new String[]{entry.getKey(), entry.getValue()});
			tableItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_BLUE));
			if(i == 0) {
				if(entry.getValue().startsWith("Verifica della firma fallita") || entry.getValue().startsWith("Firma non valida"))
					tableItem.setForeground(1, SWTResourceManager.getColor(SWT.COLOR_RED));
				else
					tableItem.setForeground(1, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			}
			i++;
		}
	}

	/**
	 * Rebuilds the tree from the file's signature tree and selects and shows the first signer. If
	 * the file is not intact, it alerts the user and closes the shell, which open then detects. An
	 * IOException is logged and the shell stays open.
	 */
	public void loadContent(String file) {
		tree.removeAll();
		try {
			ver = new IBSVerificaFirma(file);
			if(ver.isIntegro()) {			
				fileOrig = ver.getFileOrig();
				TreeNodeCert treeFirme = ver.readTreeSignature();
  				// The root node is not shown; each of its children is one top-level signature.
  				for (int i = 0; i < treeFirme.getChildrenCount(); i++) {
					TreeItem figlio;
					if(variables.saveNF) {
						this.firmatari += treeFirme.getOneChildren(i).getCert().getValue("CN") + "###";
					} 
					totFirme++;
					figlio = new TreeItem(tree, SWT.NONE);
					figlio.setText( treeFirme.getOneChildren(i).getFirmatario() );
					// Nested children are countersignatures, added recursively under this item.
					if(treeFirme.getOneChildren(i).getChildrenCount() > 0) {
						caricaTreeItem(treeFirme.getOneChildren(i), figlio);
					}
					figlio.setExpanded(true);
					figlio.setData("cert", treeFirme.getOneChildren(i) );
					// The first signer is selected in code, and setting a selection this way does
					// not fire the tree's selection listener, so the table is filled explicitly
					// here.
					if(i == 0) {
						caricaTableCertificato(treeFirme.getOneChildren(i));
						tree.setSelection(figlio);
						tree.forceFocus();
					}
					
				}
				tree.setLinesVisible(true);
				txtPathFile.setText(file);
				// Appends the total, e.g. two signers with one countersignature give "   3".
				lblFirmeApposteAl.setText(lblFirmeApposteAl.getText() + "   " + totFirme);
				// The output file is deleted and then rewritten with the whole list, e.g.
				// "CN1###CN2###", replacing any earlier content.
				if(variables.saveNF) {
					if(new File(variables.pathSaveNF).exists())
						new File(variables.pathSaveNF).delete();
					IBSFile.file_put_contents(variables.pathSaveNF, this.firmatari.getBytes(), false);
				}
			} else {
				IBSAppUi.alert("Il file " + file + " non \u00e8 un file firmato digitalmente oppure \u00e8 danneggiato");
				shell.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			IBSLog.writeError(e);
		}
	}

	/**
	 * Depth-first walk that labels each child "(controfirma)" and counts and records its CN before
	 * its own children, so firmatari ends up in pre-order.
	 */
	private void caricaTreeItem(TreeNodeCert treeFirme, TreeItem treeItem) {
		for (int i = 0; i < treeFirme.getChildrenCount(); i++) {
			TreeItem figlio;
			if(variables.saveNF) {
				this.firmatari += treeFirme.getOneChildren(i).getCert().getValue("CN") + "###";
			} 
			totFirme++;
			figlio = new TreeItem(treeItem, SWT.NONE);
			figlio.setText( treeFirme.getOneChildren(i).getFirmatario() + "   (controfirma)");
			figlio.setExpanded(true);
			if(treeFirme.getOneChildren(i).getChildrenCount() > 0) {
				caricaTreeItem(treeFirme.getOneChildren(i), figlio);
			}
			figlio.setData("cert", treeFirme.getOneChildren(i) );
			
		}
	}

	/**
	 * Opens the original with the desktop's default application. If fileOrig is not on disk, the
	 * signed content is first extracted to a temp file marked for deletion when the JVM exits. Any
	 * failure is shown to the user and logged.
	 */
	public void openFileOrig() {
		try {
			String dest = fileOrig;

			if (!new File(dest).exists()) {
				dest = File.createTempFile("tmp_", new File(dest).getName()).getCanonicalPath();
				ver.estraiFile(dest);
				new File(dest).deleteOnExit();
			}
			Desktop.getDesktop().open(new File(dest));
		} catch (Exception e) {
			IBSAppUi.alert(e.getMessage());
			IBSLog.writeError(e);
		}

	}

}
