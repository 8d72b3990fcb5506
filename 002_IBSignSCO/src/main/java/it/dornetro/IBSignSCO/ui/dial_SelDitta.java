/*
 * Dialog listing companies with their licence codes, where choosing a row activates that row's
 * licence through comp_InitLicenza.attivaLicenza. Double-clicking a row and clicking Continua
 * behave alike, except that the double click passes a fixed email argument where Continua passes
 * an empty one. A successful activation sets the result to "OK" and closes the dialog. A failed
 * activation shows an alert and exits the application, while an exception is only printed and
 * leaves the dialog open. The table is built with two columns, and popolaTable runs last.
 */
package it.dornetro.IBSignSCO.ui;

import it.dornetro.IBSignSCO.settings.comp_InitLicenza;
import it.dornetro.ibs.classes.lib.IBSAppUi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class dial_SelDitta extends Dialog {

	/**
	 * Stays "ERRORE" when the window is closed without a successful activation.
	 */
	protected String result = "ERRORE";
	protected Shell shell;
	private Table table;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_SelDitta(Shell parent, int style) {
		super(parent, style);
		// createContents reads this text back as the shell title; the shell style comes from
		// getStyle, so whether the dialog is modal depends on the style the caller passes.
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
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
		shell.setSize(770, 436);
		shell.setText(getText());
		
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			 public void mouseDoubleClick(MouseEvent e){
				 try {
					// Index -1 means no row is selected, and the double click then does nothing.
					if (table.getSelectionIndex() != -1) {
						// Column 1 is "Codice Licenza", so the selected row's licence code is what
						// gets activated.
						if (comp_InitLicenza.attivaLicenza(table.getSelection()[0].getText(1), "test@licenza.example", "pc-demo", "")) {
							result = "OK";
							shell.close();
						} else {
							IBSAppUi.alert("Errore creazione licenza in debug");
							System.exit(0);
						}
					}
				} catch (Exception e1) {
					// Only printed: the result stays unchanged and the dialog remains open.
					e1.printStackTrace();
				}
			 }
		});
		table.setBounds(10, 10, 744, 342);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_1.setWidth(353);
		tblclmnNewColumn_1.setText("Nome Ditta");
		
		TableColumn tblclmnNewColumn_2 = new TableColumn(table, SWT.NONE);
		tblclmnNewColumn_2.setWidth(309);
		tblclmnNewColumn_2.setText("Codice Licenza");
		
		Button btnContinua = new Button(shell, SWT.NONE);
		btnContinua.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if (table.getSelectionIndex() != -1) {
						// Same path as the double click, but with an empty email argument.
						if (comp_InitLicenza.attivaLicenza(table.getSelection()[0].getText(1), "", "pc-demo", "")) {
							result = "OK";
							shell.close();
						} else {
							IBSAppUi.alert("Errore creazione licenza in debug");
							System.exit(0);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		btnContinua.setBounds(679, 372, 75, 25);
		btnContinua.setText("Continua");
		
		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				System.exit(0);
			}
		});
		btnEsci.setBounds(598, 372, 75, 25);
		btnEsci.setText("Esci");

		// Runs after the table and its columns exist, so rows added here have both columns to
		// fill.
		popolaTable();
	}

	private void popolaTable() {
		
	}
}
