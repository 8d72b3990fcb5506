/*
 * An SWT progress dialog shown while files are digitally signed. threadFirmaFile builds the
 * widgets, opens the shell and runs its own event loop. On the first idle pass it submits a
 * FirmaFile task to a single-thread executor, handing it the dialog given as dialFirma, whose
 * progress bars and labels are public fields. On success the callback runs the optional follow-up
 * on the UI thread and closes the shell, which ends the loop. Call setDaCMD before the contents
 * are built.
 */
package it.dornetro.IBSignSCO.firma;

import it.dornetro.IBSignSCO.firma.classes.FirmaFile;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.classes.task.CallBack;
import it.dornetro.ibs.classes.task.CallableTask;
import it.dornetro.ibs.classes.task.CollableExtends;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_attesafirma extends Dialog {

	protected Object result;
	protected Shell shell;
	public ProgressBar progFile;
	public Label lblFrase;
	public Label lblPercent;
	public ProgressBar progTot;
	public Label lblAvanzamento;
	public Label lblFirmaRichiesta;
	public Label lblFirmaFile;
	/**
	 * Read only in createContents. When true, the overall-progress area is hidden and the shell is
	 * made shorter, so it must be set before open or threadFirmaFile.
	 */
	private boolean daCMD = false;
	private Composite composite;
	/**
	 * Create the dialog.
	 */
	public dial_attesafirma(Shell parent, int style) {
		super(parent, style);
		setText("Firma in corso...");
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
		shell.setSize(556, 228);
		IBSAppUi.centraShell(shell);
		shell.setText(getText());
		
		progFile = new ProgressBar(shell, SWT.NONE);
		progFile.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));		
		progFile.setBounds(10, 73, 437, 34);
		
		lblFrase = new Label(shell, SWT.NONE);
		lblFrase.setFont(SWTResourceManager.getFont(variables.baseFont, 12, SWT.BOLD));		
		lblFrase.setBounds(10, 10, 437, 27);
		lblFrase.setText("Attendere apposizione firma digitale in corso...");
		
		lblPercent = new Label(shell, SWT.NONE);
		lblPercent.setFont(SWTResourceManager.getFont(variables.baseFont, 16, SWT.BOLD));		
		lblPercent.setAlignment(SWT.CENTER);
		lblPercent.setBounds(453, 73, 87, 34);
		
		composite = new Composite(shell, SWT.NONE);
		composite.setBounds(10, 128, 530, 55);
		// With daCMD true the height goes from 228 to 158, cutting off the area where the hidden
		// composite sits.
		composite.setVisible( !daCMD);
		if(daCMD) {
			shell.setSize(shell.getSize().x, shell.getSize().y - 70);
		}
		
		progTot = new ProgressBar(composite, SWT.NONE);
		progTot.setBounds(0, 21, 437, 34);
		progTot.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.NORMAL));
		
		lblAvanzamento = new Label(composite, SWT.NONE);
		lblAvanzamento.setBounds(443, 21, 87, 34);
		lblAvanzamento.setFont(SWTResourceManager.getFont(variables.baseFont, 16, SWT.BOLD));
		lblAvanzamento.setAlignment(SWT.CENTER);
		
		lblFirmaRichiesta = new Label(composite, SWT.NONE);
		lblFirmaRichiesta.setBounds(0, 0, 530, 15);
		lblFirmaRichiesta.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.NORMAL));
		lblFirmaRichiesta.setText("Firma richiesta");

		
		lblFirmaFile = new Label(shell, SWT.NONE);
		lblFirmaFile.setFont(SWTResourceManager.getFont(variables.baseFont, 8, SWT.NORMAL));
		lblFirmaFile.setText("Firma file");
		lblFirmaFile.setBounds(10, 52, 530, 15);
	}

	/**
	 * Blocks the caller until the shell is disposed, and does not start the signing until the
	 * dialog is up. The executor is local, so each call gets its own worker thread.
	 */
	public void threadFirmaFile(String[] src, String[] dst, String pin, Runnable func, dial_attesafirma dialFirma, boolean cancellaSorgenti) throws IOException {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		CollableExtends<Integer, Void> callable = new FirmaFile(src, dst, pin, dialFirma, cancellaSorgenti);
		CallBack<Integer, Void> clbk = new CallBack<Integer, Void>() {
		    @Override
		    public void onStart(Integer ingresso) {
		    }

		    @Override
		    public void onSucces(Void arg) {
				// The callback runs on the executor thread, so the follow-up and the close are
				// queued to the UI thread, where SWT requires widget access.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if(func != null)
							func.run();
			        	dial_attesafirma.this.close();
					}
				});
		        // The pool held only this one task, so it can be shut down once the work is
		        // finished.
		        pool.shutdown();
		    }

		    @Override
		    public void onError(Exception e) {
				IBSLog.writeError(e);
				IBSLog.sendErrorMail(e, variables.ragDitta, variables.nomeProg, variables.httpRequ, "");
				IBSAppUi.alert("[x02H] Errore: " + e.getMessage());
		    }
		};
		CallableTask<Integer, Void> task = new CallableTask<Integer, Void>(callable, clbk);
		// Counts submissions so that the task is queued once and not on every idle pass of the
		// loop.
		int i=0;
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no events are pending, so by the first such pass
			// the opened shell has been laid out and painted.
			if (!display.readAndDispatch()) {
				// start the signing task once, after the dialog has been drawn
				if(i == 0) {
					pool.submit(task);	
					i++;
				}
				display.sleep();
				
			}
		}

	}

	/**
	 * Closing the shell disposes it by default, which ends the while loop in open or
	 * threadFirmaFile.
	 */
	public void close() {
		shell.close();
	}

	public boolean isDaCMD() {
		return daCMD;
	}

	public void setDaCMD(boolean daCMD) {
		this.daCMD = daCMD;
	}
}
