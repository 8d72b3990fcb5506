/*
 * Shows a progress dialog while DwlFileUpg downloads and checks update files on a one-thread pool,
 * and keeps the SWT event loop running until the shell is gone. The caller fills the file list and
 * the path, proxy, connection, group and MD5-map fields through the setters, then calls open.
 * Those values are copied onto the DwlFileUpg before it is submitted. Its callback uses asyncExec
 * to move the bar and labels on the UI thread, then either closes the shell on an empty error text
 * or shows the errors and ends the process.
 */
package it.dornetro.ibs.classes.swUpd;

import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.ibs.classes.task.CallBack3Param;
import it.dornetro.ibs.classes.task.CallableTask3Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class Dial_SwUpg extends Dialog {
		
	protected Object result; 
	/**
	 * Static, so every instance shares one shell and one set of widgets; each createContents
	 * replaces them, and closeShell and aggiornaProg act on whichever was created last.
	 */
	public  static Shell shell;
	public static CLabel lbdim;
	public static ProgressBar progressBar;
	
	/**
	 * One map per file to fetch; its size becomes the bar maximum in open, so setParam must be
	 * called before open.
	 */
	private ArrayList<HashMap<String, String>> fileagg;
	/**
	 * A single worker thread runs the download off the UI thread, so the event loop in open stays
	 * responsive.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	public static CLabel lblAgg;
	
	private String labelversion;
	private String pathProg; // E' la cartella dove fisicamente sono i file del programma
	private String pathTemp;
	private String pathUpg;
	private String hostproxy;
	private String portproxy;
	private String userproxy;
	private String passproxy;
	private IBSConnect conn;
	private String nomeProg;
	private String gruppo;
	/**
	 * Handed by reference to the worker, which adds name-to-MD5 entries, so the caller's map holds
	 * them after the run.
	 */
	private HashMap<String, String> md5File;


	public Dial_SwUpg(Shell parent, int style) {
		super(parent, style);
	}
	
	public void setParam(ArrayList<HashMap<String, String>> fileagg) {
		this.fileagg = fileagg;
	}

	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Set before the task is submitted because aggiornaProg reads this maximum to scale the
		// selection.
		progressBar.setMaximum(fileagg.size()); // Imposta la barra di avanzamento al numero di file da scaricare
		downloadCMixAgg();
		// Exits only once closeShell or the process exit ends the dialog; result is never assigned
		// in this class, so open yields null.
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
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
		shell.setSize(653, 117);
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds();
	    Rectangle rect = shell.getBounds();
	    // Centres on the primary monitor: for a 1920-pixel-wide monitor at x 0, x = (1920 - 653) /
	    // 2 = 633.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    shell.setLocation(x, y);
		// labelversion becomes the title, so setLabelversion has to be called before open.
		shell.setText(labelversion);
		
		lblAgg = new CLabel(shell, SWT.NONE);
		lblAgg.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		lblAgg.setBounds(10, 10, 497, 31);
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setBounds(10, 47, 627, 31);
		progressBar.setMinimum(0);
		
		lbdim = new CLabel(shell, SWT.NONE);
		lbdim.setBackgroundMode(SWT.INHERIT_FORCE);
		lbdim.setText("");
		lbdim.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		lbdim.setAlignment(SWT.RIGHT);
		lbdim.setBounds(513, 10, 124, 31);

	}
	
	private void closeShell() {
		// Posted with asyncExec because the callback runs on the pool thread, and SWT widgets may
		// only be touched on the UI thread.
		Display.getDefault().asyncExec(new Runnable() { public void run() {
			shell.close();
		}});
	}
	
	private void aggiornaProg(String txt, int n, int tot)  {
		Display.getDefault().asyncExec(new Runnable() { public void run() {
			// Integer step per file: with the maximum and tot both 5, p is 1 and the third file
			// sets the selection to 3.
			int p = progressBar.getMaximum()/tot;
			progressBar.setSelection(n * p);
			progressBar.update();
			lbdim.setText(n+"/"+ tot);
			lblAgg.setText(txt);
		}});
	}
	
	public void downloadCMixAgg() {
		try {
			CallBack3Param<Integer, String, Object> clbk = new CallBack3Param<Integer, String, Object>() {
			   
				@Override
				public void onStart(Integer ingresso) { }
				
				@Override
				public void onSucces(final String error) {
					// Una volta finito il download chiude la shell
					try {
						// An empty error text means every file passed; any other text holds one
						// line per failed file and ends the process after the alert.
						if (error.equals("")) {
							closeShell();
						} else {
							Display.getDefault().asyncExec(new Runnable() { public void run() {
								IBSAppUi.alert(error);
								System.exit(0);
							}});
						}		
					} catch (Exception e) { 
						e.printStackTrace(); 
					}
				}

				@Override
				public void onError(final Exception e) {
					e.printStackTrace();
					Display.getDefault().asyncExec(new Runnable() { public void run() {
						IBSAppUi.alert(e.toString());
						System.exit(0);
					}});
				}

				@Override
				public void onProgress(Object prog) {
					// The worker sends an array of text, current file number and total, for
					// example {"Download file a.jar in corso...", 2, 5}.
					Object[] p = (Object[]) prog;
					aggiornaProg((String) p[0], (Integer)  p[1], (Integer)  p[2]);
				}

			};
			
			// Copies each setting onto the worker; a field left unset reaches it as null.
			DwlFileUpg callable = new DwlFileUpg(fileagg, clbk);
			callable.setConn(conn);
			callable.setHostproxy(hostproxy);
			callable.setNomeProg(nomeProg);
			callable.setPassproxy(passproxy);
			callable.setPathProg(pathProg);
			callable.setPathTemp(pathTemp);
			callable.setPathUpg(pathUpg);
			callable.setPortproxy(portproxy);
			callable.setUserproxy(userproxy);
			callable.setGruppo(gruppo);
			callable.setMd5File(md5File);
				
			CallableTask3Param<Integer,String,Object> task = new CallableTask3Param<Integer,String,Object>(callable, clbk);
			pool.submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getLabelversion() {
		return labelversion;
	}
	public void setLabelversion(String labelversion) {
		this.labelversion = labelversion;
	}
	public String getPathProg() {
		return pathProg;
	}
	public void setPathProg(String pathProg) {
		this.pathProg = pathProg;
	}
	public String getPathTemp() {
		return pathTemp;
	}
	public void setPathTemp(String pathTemp) {
		this.pathTemp = pathTemp;
	}
	public String getPathUpg() {
		return pathUpg;
	}
	public void setPathUpg(String pathUpg) {
		this.pathUpg = pathUpg;
	}
	public String getHostproxy() {
		return hostproxy;
	}
	public void setHostproxy(String hostproxy) {
		this.hostproxy = hostproxy;
	}
	public String getPortproxy() {
		return portproxy;
	}
	public void setPortproxy(String portproxy) {
		this.portproxy = portproxy;
	}
	public String getUserproxy() {
		return userproxy;
	}
	public void setUserproxy(String userproxy) {
		this.userproxy = userproxy;
	}
	public String getPassproxy() {
		return passproxy;
	}
	public void setPassproxy(String passproxy) {
		this.passproxy = passproxy;
	}
	
	public IBSConnect getConn() {
		return conn;
	}

	public void setConn(IBSConnect conn) {
		this.conn = conn;
	}

	public String getNomeProg() {
		return nomeProg;
	}

	public void setNomeProg(String nomeProg) {
		this.nomeProg = nomeProg;
	}


	public String getGruppo() {
		return gruppo;
	}

	public void setGruppo(String gruppo) {
		this.gruppo = gruppo;
	}

	public HashMap<String, String> getMd5File() {
		return md5File;
	}

	public void setMd5File(HashMap<String, String> md5File) {
		this.md5File = md5File;
	}

}
