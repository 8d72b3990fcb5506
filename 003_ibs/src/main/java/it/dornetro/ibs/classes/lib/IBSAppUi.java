/*
 * Static SWT helpers for message boxes: alerts shown directly or posted to the UI thread, yes/no
 * confirmations, and centering a shell on the primary monitor. The confirmation variants that take
 * an async flag run the box through syncExec and read the answer from the shared static
 * esitoConfirm.
 */
package it.dornetro.ibs.classes.lib;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class IBSAppUi {

	public static String TITLE="Application Message";
	
	private static Integer esitoConfirm=-1;
	
	public static void version(){
		IBSAppUi.alert("v 1.6 a");
	}

	/**
	 * Posts the alert with asyncExec, so this returns before the box appears and the box runs on
	 * the UI thread.
	 */
	public static void alert(final String msg, final String title, boolean async) {
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					
					alert(msg, title);
				}
			});
	}
	public static void alert(final String msg, boolean async) {
		
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				alert(msg,TITLE);
			}
		});
	}

	public static void alert(String msg) {
		
		alert(msg,TITLE);
		
	}
	
	public static void alert(String msg, String title) {
		// Each box gets its own new Shell; open blocks until the user dismisses it.
		MessageBox mb = new MessageBox(new Shell(), SWT.OK);
		mb.setText(title);
		mb.setMessage(msg);
		mb.open();
	}
	
	public static boolean Confirm(String msg, final String title, boolean async) {

			 // Reset to -1 before showing the box, so that the wait loop below ends only once an
			 // answer has been stored; every call shares this static.
			 esitoConfirm=-1;
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						MessageBox mb = new MessageBox(new Shell(), SWT.YES|SWT.NO);
						mb.setText(title);
						mb.setMessage(msg);
						// Only SWT.YES makes the method return true; any other result returns
						// false.
						esitoConfirm=mb.open();
					}
				});
				
				while(esitoConfirm == -1); //TODO mettere un alert infinito nel caso?
				if(esitoConfirm == SWT.YES){
					return true;
				}
				return false;
	}
	
	public static boolean Confirm(String msg, boolean async) {

			 esitoConfirm=-1;
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						MessageBox mb = new MessageBox(new Shell(), SWT.YES|SWT.NO);
						mb.setText(TITLE);
						mb.setMessage(msg);
						esitoConfirm=mb.open();
					}
				});
				
				while(esitoConfirm == -1); //TODO mettere un alert infinito nel caso?
				if(esitoConfirm == SWT.YES){
					return true;
				}
				return false;
	}
	
	public static boolean Confirm(String msg) {
		return Confirm(msg, TITLE);
		
	}
	
	/**
	 * Runs the box directly, so it must be called on the UI thread.
	 */
	public static boolean Confirm(String msg, String title) {
		MessageBox mb = new MessageBox(new Shell(), SWT.YES|SWT.NO);
		mb.setText(title);
		mb.setMessage(msg);
		int reply = mb.open();
		if (reply == SWT.YES) {
			return true;
		} else {
			return false;
		}
	}

	public static void centraShell(Shell shell) {
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the shell on the primary monitor; with a monitor 1920 wide at x 0 and a shell
		// 800 wide, x = (1920 - 800) / 2 = 560.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
	}
}
