/*
 * Shows a small update-check dialog while an IBSSwUpg task runs on its own one-thread pool, and
 * returns the count it reports. Unless the first argument is NOUPD, the file at pathFileUpd is
 * deleted and the task starts with a callback. That callback sizes the bar on start, moves it on
 * progress, and on success stores the total and closes the shell. With NOUPD the result is 0 and
 * the shell closes at once, so open returns without running the task.
 */
package it.dornetro.ibs.classes.swUpd;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSSwUpg;
import it.dornetro.ibs.classes.task.CallBack3Param;
import it.dornetro.ibs.classes.task.CallableTask3Param;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_NumAggiornamenti extends Dialog {

	/**
	 * Stays 0 when NOUPD is passed or when onSucces never runs.
	 */
	protected Object result=0;
	protected Shell shell;
	private ProgressBar progressBar;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public dial_NumAggiornamenti(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open(String[] args, IBSSwUpg upd, String pathFileUpd,String labelVersion) {
		createContents(labelVersion);
		IBSAppUi.TITLE=labelVersion;
		shell.open();
		shell.layout();
		// Runs after the shell is open, so both the NOUPD close and a quick task close a shell
		// that already exists.
		fasiIniziali(args,upd,pathFileUpd);
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void fasiIniziali(String[] args, IBSSwUpg upd, String pathFileUpd) {
		// The check runs when there are no arguments or the first one is anything but NOUPD.
		if (args.length == 0 || (args.length > 0 && !args[0].equals("NOUPD"))) {
			new File(pathFileUpd).delete();
			ExecutorService pool = Executors.newSingleThreadExecutor();
			CallBack3Param<Integer, Integer, Integer> clbk = new CallBack3Param<Integer, Integer, Integer>() {

				@Override
				public void onStart(Integer ingresso) {
					// syncExec holds the worker until the bar is sized, so no progress is set
					// against the old maximum.
					Display.getDefault().syncExec(new Runnable() { public void run() {
						progressBar.setMinimum(0);
						progressBar.setMaximum(ingresso);
				}});
				}

				@Override
				public void onSucces(Integer totUpg) {
					// Set before the close so that open, which returns once the shell is disposed,
					// reads the total.
					result = totUpg;
					Display.getDefault().syncExec(new Runnable() { public void run() {
							shell.close();
						}});
				}

				@Override
				public void onError(Exception e) {
					e.printStackTrace();
					// Alerts and stops the pool but leaves the shell open.
					IBSAppUi.alert("[x02C] Errore: " + e.getMessage(),true);
					pool.shutdown();
				}

				@Override
				public void onProgress(Integer prog) {
					Display.getDefault().asyncExec(new Runnable() { public void run() {
						progressBar.setSelection(prog);
				}});
				}
			};

			// The task gets the same callback that its wrapper uses.
			upd.setClbk(clbk);

			CallableTask3Param<Integer, Integer, Integer> task = new CallableTask3Param<Integer, Integer, Integer>(upd, clbk);
			pool.submit(task);

		} else {
			result = 0;
			shell.close();
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents(String labelVersion) {
		shell = new Shell(getParent(), SWT.NONE);
		shell.setSize(370, 158);
		IBSAppUi.centraShell(shell);
		shell.setText(labelVersion);
		
		CLabel lblAvvioDelProgramma = new CLabel(shell, SWT.NONE);
		lblAvvioDelProgramma.setAlignment(SWT.CENTER);
		lblAvvioDelProgramma.setFont(SWTResourceManager.getFont("Tahoma", 16, SWT.NORMAL));
		lblAvvioDelProgramma.setBounds(10, 10, 345, 52);
		lblAvvioDelProgramma.setText("Controllo aggiornamenti in corso");
		
		CLabel lblAttenderePrego = new CLabel(shell, SWT.NONE);
		lblAttenderePrego.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		lblAttenderePrego.setAlignment(SWT.CENTER);
		lblAttenderePrego.setBounds(10, 68, 345, 30);
		lblAttenderePrego.setText("Attendere prego...");
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setBounds(10, 104, 345, 30);

	}
}
