/*
 * Builds a fixed-layout settings panel for document archiving and moves its state to and from the
 * properties file at variables.pathFileConfArch. A master checkbox enables every other control.
 * Three radio buttons pick one of three path modes, and each mode owns a composite holding a path
 * field and a Browse button. A group adds an optional prefix or suffix for archived file names.
 * The expected flow is loadContent first, then edits handled by the listeners, then finalSave,
 * which validates, writes SI/NO flags and texts, and stores the file; both methods share the
 * properties field, so loadContent has to run before finalSave.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class comp_arch extends CompositeExtend {
	/**
	 * Path fields for the three archiving modes, each placed inside its own composite so that
	 * disabling the composite blocks it.
	 */
	private Text txtpathall;
	private Text txtpathbase;
	/**
	 * Prefix or suffix text; its key listener rejects every character listed in wrongChar.
	 */
	private Text txtpresuf;
	
	private Button btnArchiviaDocumentiFirmati;
	private Button btnsempre;
	private Button btnpathsempre;
	private Button btnall;
	private Button btnSfoglia;
	private Button btnsfoglia2;
	private Button btnPrefisso;
	private Button btnSuffisso;
	private Button btnArchiviaFileCon;
	private Button btnArchiviaAncheFile;
	private Button btnarcfileaut;
	private Text txtpathbases;
	private Button btnsfoglia3;
	private Group group;
	/**
	 * Containers for the three path modes; the radio listeners switch them on and off as a whole,
	 * separately from the per-widget enabled flags set by the master checkbox.
	 */
	private Composite comp_arch1;
	private Composite comp_arch2;
	private Composite comp_arch3;
	/**
	 * Map backing the settings file, filled by loadContent and written by finalSave; because the
	 * same object is reused, keys this panel does not handle are kept on save.
	 */
	private Properties properties;
	// characters not allowed in the file name prefix/suffix
	private String wrongChar = "? \\ / : * < > | ";

	/**
	 * Every widget starts disabled except the master checkbox; loadContent later enables them from
	 * the saved state.
	 */
	public comp_arch(Composite parent, int style) {
		super(parent, style);
		// Positions are fixed pixel bounds with no layout manager, so moving a control means
		// editing its setBounds values.
		setSize(548, 340);
		
		btnArchiviaDocumentiFirmati = new Button(this, SWT.CHECK);
		btnArchiviaDocumentiFirmati.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnArchiviaDocumentiFirmati.setBounds(251, 10, 157, 27);
		btnArchiviaDocumentiFirmati.setEnabled(false);
		btnArchiviaDocumentiFirmati.setText("Firmati digitalmente");
		
		btnArchiviaAncheFile = new Button(this, SWT.CHECK);
		btnArchiviaAncheFile.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		// Enables the archive options when source-file archiving is ticked; on untick it disables
		// them only if the signed-documents box is also unticked, so either box alone keeps the
		// options usable.
		btnArchiviaAncheFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnArchiviaAncheFile.getSelection()){
					btnall.setEnabled(true);
					btnpathsempre.setEnabled(true);
					btnsempre.setEnabled(true);
					txtpathall.setEnabled(true);
					txtpathbase.setEnabled(true);
					txtpathbases.setEnabled(true);
					btnSfoglia.setEnabled(true);
					btnsfoglia2.setEnabled(true);
					btnsfoglia3.setEnabled(true);
					btnArchiviaFileCon.setEnabled(true);
					btnPrefisso.setEnabled(true);
					btnSuffisso.setEnabled(true);
					txtpresuf.setEnabled(true);
				} else {					
					if (!btnArchiviaDocumentiFirmati.getSelection()){
						btnall.setEnabled(false);
						btnpathsempre.setEnabled(false);
						btnsempre.setEnabled(false);
						txtpathall.setEnabled(false);
						txtpathbase.setEnabled(false);
						txtpathbases.setEnabled(false);
						btnSfoglia.setEnabled(false);
						btnsfoglia2.setEnabled(false);
						btnsfoglia3.setEnabled(false);
						btnArchiviaFileCon.setEnabled(false);
						btnPrefisso.setEnabled(false);
						btnSuffisso.setEnabled(false);
						txtpresuf.setEnabled(false);
					}
				}
			}
		});
		btnArchiviaAncheFile.setBounds(428, 10, 115, 27);
		btnArchiviaAncheFile.setEnabled(false);
		btnArchiviaAncheFile.setText("File sorgenti");
		
		btnall = new Button(this, SWT.RADIO);
		// SWT radios that share a parent form one group, so btnall, btnpathsempre and btnsempre
		// exclude each other, and a Selection event reaches a radio both when it is chosen and
		// when it is cleared. Each listener therefore reads its own state and sets all three
		// composites; choosing this one leaves only comp_arch1 enabled.
		btnall.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comp_arch1.setEnabled(((Button) e.widget).getSelection());
				comp_arch2.setEnabled(!((Button) e.widget).getSelection());
				comp_arch3.setEnabled(!((Button) e.widget).getSelection());
			}
		});
		btnall.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnall.setBounds(10, 45, 362, 27);
		btnall.setEnabled(false);
		btnall.setText("Archivia tutti i documenti automaticamente nella cartella:");
		
		// Disabling a composite blocks input to its children without changing their own enabled
		// flags, so the field keeps the state set by the master checkbox.
		comp_arch1 = new Composite(this, SWT.NONE);
		comp_arch1.setBounds(20, 76, 491, 29);
		
		txtpathall = new Text(comp_arch1, SWT.BORDER);
		txtpathall.setBounds(0, 1, 402, 27);
		txtpathall.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtpathall.setEnabled(false);
		
		btnSfoglia = new Button(comp_arch1, SWT.NONE);
		btnSfoglia.setBounds(405, 0, 86, 29);
		btnSfoglia.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnSfoglia.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the current text as the starting point and shows whatever
				// Tools.cercaCartella returns.
				String path = Tools.cercaCartella(txtpathall.getText());
				txtpathall.setText(path);
			}
		});
		btnSfoglia.setEnabled(false);
		btnSfoglia.setText("Sfoglia");
		
		btnpathsempre = new Button(this, SWT.RADIO);
		btnpathsempre.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Chosen: only comp_arch2 is enabled. Cleared: comp_arch1 and comp_arch3 are
				// enabled and comp_arch2 is disabled.
				comp_arch1.setEnabled(!((Button) e.widget).getSelection());
				comp_arch2.setEnabled(((Button) e.widget).getSelection());
				comp_arch3.setEnabled(!((Button) e.widget).getSelection());
			}
		});
		btnpathsempre.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnpathsempre.setBounds(10, 117, 510, 27);
		btnpathsempre.setEnabled(false);
		btnpathsempre.setText("Chiedi il percorso di archiviazione all'avvio del programma con percorso base:");
		
		comp_arch2 = new Composite(this, SWT.NONE);
		comp_arch2.setBounds(20, 149, 491, 29);
		
		txtpathbase = new Text(comp_arch2, SWT.BORDER);
		txtpathbase.setBounds(0, 1, 402, 27);
		txtpathbase.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtpathbase.setEnabled(false);
		
		btnsfoglia2 = new Button(comp_arch2, SWT.NONE);
		btnsfoglia2.setBounds(405, 0, 86, 29);
		btnsfoglia2.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnsfoglia2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String path = Tools.cercaCartella(txtpathbase.getText());
				txtpathbase.setText(path);
			}
		});
		btnsfoglia2.setEnabled(false);
		btnsfoglia2.setText("Sfoglia");
		
		btnsempre = new Button(this, SWT.RADIO);
		btnsempre.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads btnsempre directly instead of the event widget; since the event comes from
				// this button, the result is the same as in the other two listeners.
				comp_arch1.setEnabled(!btnsempre.getSelection());
				comp_arch2.setEnabled(!btnsempre.getSelection());
				comp_arch3.setEnabled(btnsempre.getSelection());
			}
		});
		btnsempre.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnsempre.setBounds(7, 189, 531, 27);
		btnsempre.setEnabled(false);
		btnsempre.setText("Chiedi il percorso di archiviazione per ogni documento con percorso base:");
		
		btnarcfileaut = new Button(this, SWT.CHECK);
		btnarcfileaut.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Master switch: ticking enables every archive control and unticking disables
				// every one, whatever the state of the two type checkboxes.
				if (btnarcfileaut.getSelection()){
					btnArchiviaDocumentiFirmati.setEnabled(true);
					btnArchiviaAncheFile.setEnabled(true);
					btnall.setEnabled(true);
					btnpathsempre.setEnabled(true);
					btnsempre.setEnabled(true);
					txtpathall.setEnabled(true);
					txtpathbase.setEnabled(true);
					txtpathbases.setEnabled(true);
					btnSfoglia.setEnabled(true);
					btnsfoglia2.setEnabled(true);
					btnsfoglia3.setEnabled(true);
					btnArchiviaFileCon.setEnabled(true);
					btnPrefisso.setEnabled(true);
					btnSuffisso.setEnabled(true);
					txtpresuf.setEnabled(true);
				} else {					
					btnArchiviaDocumentiFirmati.setEnabled(false);
					btnArchiviaAncheFile.setEnabled(false);
					btnall.setEnabled(false);
					btnpathsempre.setEnabled(false);
					btnsempre.setEnabled(false);
					txtpathall.setEnabled(false);
					txtpathbase.setEnabled(false);
					txtpathbases.setEnabled(false);
					btnSfoglia.setEnabled(false);
					btnsfoglia2.setEnabled(false);
					btnsfoglia3.setEnabled(false);
					btnArchiviaFileCon.setEnabled(false);
					btnPrefisso.setEnabled(false);
					btnSuffisso.setEnabled(false);
					txtpresuf.setEnabled(false);
				}
			}
		});
		btnarcfileaut.setFont(SWTResourceManager.getFont(variables.baseFont, 9, SWT.BOLD));
		btnarcfileaut.setText("Abilita archiviazione documenti");
		btnarcfileaut.setBounds(10, 9, 235, 27);
		
		comp_arch3 = new Composite(this, SWT.NONE);
		comp_arch3.setBounds(20, 221, 491, 29);
		
		txtpathbases = new Text(comp_arch3, SWT.BORDER);
		txtpathbases.setBounds(0, 1, 402, 27);
		txtpathbases.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtpathbases.setEnabled(false);
		
		btnsfoglia3 = new Button(comp_arch3, SWT.NONE);
		btnsfoglia3.setBounds(405, 0, 86, 29);
		btnsfoglia3.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnsfoglia3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String path = Tools.cercaCartella(txtpathbases.getText());
				txtpathbases.setText(path);
			}
		});
		btnsfoglia3.setText("Sfoglia");
		btnsfoglia3.setEnabled(false);
		
		group = new Group(this, SWT.NONE);
		group.setBounds(10, 268, 503, 51);
		
		btnArchiviaFileCon = new Button(group, SWT.CHECK);
		btnArchiviaFileCon.setBounds(3, 15, 111, 27);
		btnArchiviaFileCon.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnArchiviaFileCon.setEnabled(false);
		btnArchiviaFileCon.setText("Archivia con:");
		
		txtpresuf = new Text(group, SWT.BORDER);
		txtpresuf.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e){
				// e.character is 0 for keys that produce no character, such as arrows, and that
				// value is not in wrongChar, so those keys pass; setting doit to false drops the
				// keystroke before it reaches the field.
				if (wrongChar.indexOf(e.character) != -1) {
					IBSAppUi.alert("Non sono ammessi i seguenti caratteri:\t" + wrongChar);
					e.doit = false;
				}
			}
		});
		txtpresuf.setBounds(120, 15, 219, 27);
		txtpresuf.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		txtpresuf.setEnabled(false);
		
		// btnPrefisso and btnSuffisso are children of group, so they form a radio group of their
		// own, apart from the three path modes.
		btnPrefisso = new Button(group, SWT.RADIO);
		btnPrefisso.setBounds(356, 15, 69, 27);
		btnPrefisso.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnPrefisso.setEnabled(false);
		btnPrefisso.setText("Prefisso");
		
		btnSuffisso = new Button(group, SWT.RADIO);
		btnSuffisso.setBounds(431, 15, 69, 27);
		btnSuffisso.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnSuffisso.setEnabled(false);
		btnSuffisso.setText("Suffisso");
		
	}

	/**
	 * Empty body, so SWT runs no check on subclassing.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Validates the form, and if it passes, writes the state of every control into properties as
	 * SI/NO flags or raw text and saves them to variables.pathFileConfArch; returns true only
	 * after a successful save.
	 */
	@Override
	public boolean finalSave() {
		try{
			
			// With tipoconf equal to CONF0 nothing is validated or saved and the result is false.
			if (variables.tipoconf.equals("CONF0"))
				return false;
			
			// Messages accumulate so that one alert lists every problem. Example: archiving on,
			// signed ticked, btnall chosen with a blank path, and Archivia con ticked with neither
			// prefix nor suffix chosen yields two lines.
			String error="";
			// Checks run only when archiving is enabled, so with archiving off the fields are
			// saved as they are.
			if (btnarcfileaut.getSelection()){
				if (!btnArchiviaDocumentiFirmati.getSelection() && !btnArchiviaAncheFile.getSelection()){
					error += "Non hai scelto se archiviare i documenti firmati digitalmente " +
							"e/o i documenti sorgenti.\n";
				} else {
					// A path is checked only for the selected mode, and trim makes a path of only
					// blanks count as empty.
					if (btnall.getSelection() && txtpathall.getText().trim().equals(""))
						error += "Non hai selezionato il percorso di archiviazione automatica.\n";
					if (btnpathsempre.getSelection() && txtpathbase.getText().trim().equals(""))
						error += "Non hai selezionato il percorso base di archiviazione.\n";
					if (btnsempre.getSelection() && txtpathbases.getText().trim().equals(""))
						error += "Non hai selezionato il percorso base di archiviazione.\n";
					
					// The prefix and suffix checks are reached only when some mode is selected.
					if (!btnall.getSelection() && !btnpathsempre.getSelection() && !btnsempre.getSelection()){
						error += "Non hai selezionato alcun metodo di archiviazione.\n";
					} else {
						if (btnArchiviaFileCon.getSelection()){
							if (!btnPrefisso.getSelection() && !btnSuffisso.getSelection())
								error += "Non hai selezionato prefisso o suffisso.\n";
							else if (txtpresuf.getText().trim().equals(""))
								error += "Non hai inserito alcun prefisso/suffisso.\n";
						}
					}
				}
			}
			
			if (!error.equals("")){
				IBSAppUi.alert("Sono stati trovati i seguenti errori:\n\n" + error);
				return false;
			}
			
			// properties is assigned by loadContent, which must have run before this point. From
			// here each checkbox and radio becomes SI or NO under keys that must match those read
			// in loadContent.
			if (btnarcfileaut.getSelection())
				properties.setProperty("abilitaarchaut", "SI");
			else properties.setProperty("abilitaarchaut", "NO");
			
			if (btnArchiviaDocumentiFirmati.getSelection())
				properties.setProperty("abilitaarch", "SI");
			else properties.setProperty("abilitaarch", "NO");
			
			if (btnArchiviaAncheFile.getSelection())
				properties.setProperty("abilitaarchsorg", "SI");
			else properties.setProperty("abilitaarchsorg", "NO");
			
			if (btnall.getSelection())
				properties.setProperty("archautomatica", "SI");
			else properties.setProperty("archautomatica", "NO");
			
			if (btnpathsempre.getSelection())
				properties.setProperty("archpathsempre", "SI");
			else properties.setProperty("archpathsempre", "NO");
			
			if (btnsempre.getSelection())
				properties.setProperty("archsempre", "SI");
			else properties.setProperty("archsempre", "NO");
			
			// All three paths are stored whatever mode is selected, so switching modes later keeps
			// earlier entries.
			properties.setProperty("txtpathall", txtpathall.getText());
			properties.setProperty("txtpathbase", txtpathbase.getText());
			properties.setProperty("txtpathbases", txtpathbases.getText());
			
			if (btnArchiviaFileCon.getSelection())
				properties.setProperty("archcon", "SI");
			else properties.setProperty("archcon", "NO");
			
			if (btnPrefisso.getSelection())
				properties.setProperty("archconpre", "SI");
			else properties.setProperty("archconpre", "NO");
			
			if (btnSuffisso.getSelection())
				properties.setProperty("archconsuf", "SI");
			else properties.setProperty("archconsuf", "NO");
			
			properties.setProperty("txtpresuf", txtpresuf.getText());
			
			Tools.saveProperty(properties, variables.pathFileConfArch);
			return true;
			
		}catch(IOException e){
			// Only IOException is caught here; the error is printed, logged and shown, and the
			// method reports failure.
			e.printStackTrace();
			IBSLog.writeError(e);
			IBSAppUi.alert("[x44A] Errore nel salvataggio impostazioni. " +
					"Contattare il servizio di assistenza di Nordalia");
			return false;
		}
	}

	/**
	 * Reads the settings file, if present, into the controls and then sets enabled states.
	 * Programmatic setSelection fires no Selection events, so the enabling done by the listeners
	 * is repeated here by hand.
	 */
	@Override
	public void loadContent() {
		try {
			
			// Without the file a fresh empty Properties is used and the controls keep their
			// constructor defaults.
			if (new File(variables.pathFileConfArch).exists()){
				properties = Tools.loadProperty(variables.pathFileConfArch);
				
				// Each flag is compared with equals on the result of getProperty, so a file
				// lacking a key throws NullPointerException; the catch below turns it into an
				// alert and later controls stay unset.
				if (properties.getProperty("abilitaarchaut").equals("SI"))
					btnarcfileaut.setSelection(true);
				else btnarcfileaut.setSelection(false);
				
				if (properties.getProperty("abilitaarch").equals("SI"))
					btnArchiviaDocumentiFirmati.setSelection(true);
				else btnArchiviaDocumentiFirmati.setSelection(false);
				
				if (properties.getProperty("abilitaarchsorg").equals("SI"))
					btnArchiviaAncheFile.setSelection(true);
				else btnArchiviaAncheFile.setSelection(false);
				
				// The three mode blocks run in order, so if more than one mode is SI in the file,
				// the last of them decides the composite states.
				if (properties.getProperty("archautomatica").equals("SI")){
					btnall.setSelection(true);
					comp_arch1.setEnabled(btnall.getSelection());
					comp_arch2.setEnabled(!btnall.getSelection());
					comp_arch3.setEnabled(!btnall.getSelection());
				} else btnall.setSelection(false);
					
				if (properties.getProperty("archpathsempre").equals("SI")){
					btnpathsempre.setSelection(true);
					comp_arch1.setEnabled(!btnpathsempre.getSelection());
					comp_arch2.setEnabled(btnpathsempre.getSelection());
					comp_arch3.setEnabled(!btnpathsempre.getSelection());
				} else btnpathsempre.setSelection(false);
				
				if (properties.getProperty("archsempre").equals("SI")){
					btnsempre.setSelection(true);
					comp_arch1.setEnabled(!btnsempre.getSelection());
					comp_arch2.setEnabled(!btnsempre.getSelection());
					comp_arch3.setEnabled(btnsempre.getSelection());
				} else btnsempre.setSelection(false);
				
				// Text.setText rejects null, so a missing path key also ends in the catch.
				txtpathall.setText(properties.getProperty("txtpathall"));
				txtpathbase.setText(properties.getProperty("txtpathbase"));
				txtpathbases.setText(properties.getProperty("txtpathbases"));
				
				if (properties.getProperty("archcon").equals("SI"))
					btnArchiviaFileCon.setSelection(true);
				else btnArchiviaFileCon.setSelection(false);
				
				if (properties.getProperty("archconpre").equals("SI"))
					btnPrefisso.setSelection(true);
				else btnPrefisso.setSelection(false);
				
				if (properties.getProperty("archconsuf").equals("SI"))
					btnSuffisso.setSelection(true);
				else btnSuffisso.setSelection(false);
				
				txtpresuf.setText(properties.getProperty("txtpresuf"));
				
			}
			else properties = new Properties();
			
			// With CONF0 the master checkbox is locked, so archiving cannot be switched on.
			// Otherwise the controls are enabled only when the saved master flag is on; an
			// unticked master leaves the disabled state set by the constructor.
			if (variables.tipoconf.equals("CONF0")){
				btnarcfileaut.setEnabled(false);
			} else 
			if (btnarcfileaut.getSelection()){
				// This checkbox has no listener of its own; it is enabled only here and by the
				// master listener.
				btnArchiviaDocumentiFirmati.setEnabled(true);
				btnArchiviaAncheFile.setEnabled(true);
				btnall.setEnabled(true);
				btnpathsempre.setEnabled(true);
				btnsempre.setEnabled(true);
				txtpathall.setEnabled(true);
				txtpathbase.setEnabled(true);
				txtpathbases.setEnabled(true);
				btnSfoglia.setEnabled(true);
				btnsfoglia2.setEnabled(true);
				btnsfoglia3.setEnabled(true);
				btnArchiviaFileCon.setEnabled(true);
				btnPrefisso.setEnabled(true);
				btnSuffisso.setEnabled(true);
				txtpresuf.setEnabled(true);
			}
			
		} catch (Exception e) {
			// Any exception while loading is printed, shown and logged, and the panel may stay
			// partly filled.
			e.printStackTrace();
			IBSAppUi.alert("[x01B] Errore: " + e.getMessage());
			IBSLog.writeError(e);
		}
	}
}
