package it.dornetro.ibs.classes.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.junit.jupiter.api.Test;

/**
 * IBSAppUi.Confirm "async" chiamata da un thread di lavoro mentre l'interfaccia gira
 */
class IBSAppUiTest {

	@Test
	void confermaDaUnAltroThread() throws Exception {
		Display d = Display.getDefault();
		// risponde con Invio, cioe' "No", alla domanda aperta
		Runnable invio = new Runnable() {
			public void run() {
				// Acts only while a MessageBox is the modal dialog. Otherwise the Enter key would
				// go to whatever has focus.
				if (d.getData("org.eclipse.swt.internal.gtk.getModalDialog") instanceof MessageBox) {
					Event e = new Event();
					e.type = SWT.KeyDown;
					e.keyCode = SWT.CR;
					e.character = '\r';
					d.post(e);
					e.type = SWT.KeyUp;
					d.post(e);
				}
				// Reschedules itself every 200 ms until timerExec(-1, invio) cancels it in the
				// finally block.
				d.timerExec(200, this);
			}
		};
		d.timerExec(200, invio);
		try {
			assertEquals(false, risposta(() -> IBSAppUi.Confirm("Procedere?", "Conferma", true)));
			assertEquals(false, risposta(() -> IBSAppUi.Confirm("Procedere?", true)));
		} finally {
			d.timerExec(-1, invio);
		}
	}

	/** the answer that the question, asked from another thread, gives within 10 seconds; null if none */
	static Boolean risposta(Supplier<Boolean> domanda) throws Exception {
		Display d = Display.getDefault();
		// The question runs on a pool thread, not the UI thread. This thread keeps dispatching
		// events meanwhile; without that the dialog could never appear and Confirm would not
		// return.
		CompletableFuture<Boolean> f = CompletableFuture.supplyAsync(domanda);
		long fine = System.currentTimeMillis() + 10000;
		while (!f.isDone() && System.currentTimeMillis() < fine)
			if (!d.readAndDispatch()) d.sleep();
		// Returns null on timeout, so assertEquals(false, ...) fails instead of hanging.
		return f.isDone() ? f.get() : null;
	}
}
