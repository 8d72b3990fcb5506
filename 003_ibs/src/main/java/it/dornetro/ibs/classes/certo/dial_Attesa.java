package it.dornetro.ibs.classes.certo;

import it.dornetro.ibs.classes.lib.IBSAppUi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Finestra di attesa: resta aperta finche' non viene chiamato close()
 */
public class dial_Attesa extends Dialog {

	protected Shell shell;
	private volatile boolean chiuso = false;

	public dial_Attesa(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Apre la finestra e attende la chiusura
	 */
	public Object open() {
		if (chiuso)
			return null;
		shell = new Shell(getParent(), SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setSize(360, 90);
		IBSAppUi.centraShell(shell);
		shell.setText(getText());

		CLabel lblAttesa = new CLabel(shell, SWT.CENTER);
		lblAttesa.setFont(SWTResourceManager.getFont("Tahoma", 11, SWT.NORMAL));
		lblAttesa.setBounds(10, 10, 340, 70);
		lblAttesa.setText(getText() + "...\nAttendere prego");

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return null;
	}

	/**
	 * Chiude la finestra (anche se non ancora aperta, o da un altro thread)
	 */
	public void close() {
		chiuso = true;
		getParent().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (shell != null && !shell.isDisposed())
					shell.dispose();
			}
		});
	}
}
