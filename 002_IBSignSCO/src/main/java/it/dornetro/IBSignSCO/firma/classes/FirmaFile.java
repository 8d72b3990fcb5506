/*
 * Wraps the signing of a batch of files as a task: start reports how many source files there are,
 * and call signs each source into its destination with the given pin. The delete-sources flag is
 * applied to a new SigningFile just before the signing call.
 */
package it.dornetro.IBSignSCO.firma.classes;

import it.dornetro.IBSignSCO.firma.SigningFile;
import it.dornetro.IBSignSCO.firma.dial_attesafirma;
import it.dornetro.ibs.classes.task.CollableExtends;

public class FirmaFile implements CollableExtends<Integer, Void> {

	private String[] fileSrc;
	private String[] fileDest;
	private String pin;
	private boolean cancellasorgenti;
	private dial_attesafirma dial;
	
	public FirmaFile(String[] fileSrc, String[] fileDest, String pin, dial_attesafirma dialFirma, boolean cancellasorgenti) {  
		this.fileSrc = fileSrc; 
		this.fileDest = fileDest;
		this.pin = pin;
		this.cancellasorgenti = cancellasorgenti;
		this.dial = dialFirma;
	}
	
	@Override
	public Void call() throws Exception {
		SigningFile f = new SigningFile();
		// Must be set before firmaFiles runs so the signer knows whether to remove the source
		// files.
		f.cancellasorg = this.cancellasorgenti;
		// The boolean result of firmaFiles is not passed on; call yields null either way.
		f.firmaFiles(fileSrc, fileDest, pin, dial);
		return null;
	}

	@Override
	public Integer start() throws Exception {
		// The count comes from fileSrc alone; fileDest is expected to line up with it index by
		// index.
		return this.fileSrc.length;
	}

	public String[] getFileSrc() {
		return fileSrc;
	}

	public void setFileSrc(String[] fileSrc) {
		this.fileSrc = fileSrc;
	}

	public String[] getFileDest() {
		return fileDest;
	}

	public void setFileDest(String[] fileDest) {
		this.fileDest = fileDest;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

}
