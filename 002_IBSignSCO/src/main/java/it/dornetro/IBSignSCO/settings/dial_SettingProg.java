/*
 * Shows a settings dialog with a white menu column on the left and, on the right, one settings
 * page at a time. open() builds the menu entries from the license type, or from the configuration
 * type when that is set, and then runs the event loop until the shell is disposed. Clicking a menu
 * label offers to save unsaved changes and then calls selMenu, which disposes the current page,
 * creates the new one, loads it and records its state. The current page is held in body and the
 * selected entry name is stored in the menu composite's "Selection" data, so these handlers depend
 * on each other.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.classes.lib.IBSLog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class dial_SettingProg extends Dialog {

	/**
	 * Returned by open(); it becomes "OK" only when Save's finalSave succeeds, and a later failed
	 * save sets it back to "ERRORE".
	 */
	protected Object result = "ERRORE";
	protected Shell shell;
	protected Composite menu;
	/**
	 * The settings page on screen, replaced on each selMenu call; it may be null or disposed, so
	 * every use checks both.
	 */
	private CompositeExtend body;
	/**
	 * Entry opened and highlighted first; open() changes it to "Impostazioni IBSign" when a
	 * configuration type is set.
	 */
	private String defaultTree="Generali";
	private Image imgHover = SWTResourceManager.getImage(variables.pathImage+"button_hover.png");
	private Image imgClicked = SWTResourceManager.getImage(variables.pathImage+"button_clicked.png");
	private Label lblTitolo;
	/**
	 * When true, setInitConfig builds one menu label for defaultTree instead of one per menu
	 * entry.
	 */
	private boolean initConfig=false;
	/**
	 * Stays empty if the license type matches no case, so the menu then gets no labels.
	 */
	private String[] vocimenu=new String[0];

	public dial_SettingProg(Shell parent, int style) {
		super(parent, style);

	}

	public Object open() {
		
		switch (variables.typeLicenza) {
		case "LITE":
			vocimenu = "Generali;Impostazioni postazione;Proxy;Gestione dispositivi;Personalizzazione percorsi;Impostazioni PIN Smart Card".split(";");
			break;
		case "S":
			vocimenu = "Generali;Impostazioni postazione;Proxy;Gestione dispositivi;Personalizzazione percorsi".split(";");
			break;
		case "L":
			vocimenu = "Generali;Impostazioni postazione;Proxy;Gestione dispositivi;Personalizzazione percorsi;Impostazioni PIN Smart Card".split(";");
			break;
		case "N":
			vocimenu = "Generali;Impostazioni postazione;Archiviazione;Proxy;Gestione dispositivi;Impostazioni Server;Impostazioni PIN Smart Card".split(";");
			break;
		}
		
		// A non-empty configuration type replaces the license-based list completely.
		if (!variables.tipoconf.equals("")) {

			switch (variables.tipoconf) {
			case "CONF0":
				vocimenu = "Impostazioni IBSign;Archiviazione;Archiviazione WebCOa".split(";");
				break;
			case "CONF1":
				vocimenu = "Impostazioni IBSign;Archiviazione;Archiviazione WebCOa".split(";");
				break;
			default:
				vocimenu = "Impostazioni IBSign;Archiviazione".split(";");
				break;
			}
			defaultTree = "Impostazioni IBSign";
		}
		
		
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
		shell.setSize(761, 477);
		IBSAppUi.centraShell(shell);
		shell.setText(variables.labelversion + " - Impostazioni");

		Label label = new Label(shell, SWT.SEPARATOR | SWT.VERTICAL);
		label.setBounds(208, 0, 2, 450);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The settings are recorded and reported only if finalSave returns true; otherwise
				// the page stays open and result is "ERRORE".
				try {
					if (body != null && !body.isDisposed()) {
						if (body.finalSave()) {
							body.saveState();
							result = "OK";
							IBSAppUi.alert("Salvataggio delle impostazioni eseguito.");
						} else {
							result = "ERRORE";
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		btnOk.setBounds(493, 408, 123, 30);
		btnOk.setText("Salva");

		Button btnEsci = new Button(shell, SWT.NONE);
		btnEsci.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
		btnEsci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The user is asked only when the page reports changes; if they accept and
				// finalSave fails or throws, the return keeps the dialog open.
				if (body != null && !body.isDisposed() && body.testChange()) {
					if (IBSAppUi.Confirm("Salvare le impostazioni?")) {
						try {
							if (!body.finalSave()) return;
						} catch (Exception e1) {
							e1.printStackTrace();
							return;
						}
					}
				}
				shell.close();
			}
		});
		btnEsci.setBounds(622, 408, 123, 30);
		btnEsci.setText("Esci");

		menu = new Composite(shell, SWT.NONE);
		// INHERIT_FORCE makes the labels inside the menu show the white menu background, leaving
		// only their own hover and selection images.
		menu.setBackgroundMode(SWT.INHERIT_FORCE);
		menu.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		menu.setBounds(0, 50, 209, 400);

		Label label_2 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_2.setBounds(209, 50, 548, 2);

		Label label_3 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_3.setBounds(209, 390, 548, 2);

		lblTitolo = new Label(shell, SWT.NONE);
		lblTitolo.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.ITALIC));
		lblTitolo.setBounds(219, 19, 343, 25);

		setInitConfig();

		// The selection data must be set before the event loop starts, because every label's mouse
		// handlers call equals on it.
		selMenu(getDefaultTree());
		// getLabel returns null when no label shows defaultTree, so defaultTree must be one of the
		// menu entries.
		getLabel(getDefaultTree(), menu).setBackgroundImage(imgClicked);
		menu.setData("Selection", getDefaultTree());
		autoLocationLabel(menu);
	}

	private void setInitConfig() {
		if (!initConfig) {
			for (int i = 0; i < vocimenu.length; i++) {
				CLabel voce = createLabel(menu, SWT.NONE, imgHover, imgClicked);
				voce.setFont(SWTResourceManager.getFont("Tahoma", 12, SWT.NORMAL));
				voce.setText(vocimenu[i]);
			}
		} else {

			CLabel voce = createLabel(menu, SWT.NONE, imgHover, imgClicked);
			voce.setText(defaultTree);
			voce.setBounds(0, 0, 209, 37);

		}
	}

	/**
	 * Every child of comp is cast to CLabel, so comp may hold only CLabels; returns the first
	 * label whose text matches exactly, or null.
	 */
	private CLabel getLabel(String text, Composite comp) {
		for (int i = 0; i < comp.getChildren().length; i++) {
			CLabel lb = (CLabel) comp.getChildren()[i];
			if (lb.getText().equals(text))
				return lb;
		}
		return null;
	}

	/**
	 * Stacks the children from the top with 20-pixel gaps; with three 37-pixel labels the y
	 * positions are 0, 57 and 114.
	 */
	private void autoLocationLabel(Composite comp) {
		Control[] lb = comp.getChildren();
		double interSpace = 20;
		int y = (int) interSpace;
		for (int i = 0; i < lb.length; i++) {
			// This resets y from its starting value of 20 to 0, so the first label touches the top
			// edge.
			if (i == 0) {
				lb[i].setLocation(0, 0);
				y = 0;
			}
			lb[i].setLocation(0, y);
			y += interSpace + lb[i].getBounds().height;
		}

	}

	private CLabel createLabel(Composite comp, int style, Image imgHover, Image imgClicked) {
		CLabel lb = new CLabel(comp, style);
		lb.setBounds(0, 0, 209, 37);
		lb.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				// The hover image is skipped for the selected label, so its clicked image stays.
				if (!comp.getData("Selection").equals(lb.getText()))
					lb.setBackgroundImage(imgHover);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				try {
					if (comp.getData("Selection") != null && comp.getData("Selection").equals(lb.getText())) {
						lb.setBackgroundImage(imgClicked);
					} else
						lb.setBackgroundImage(null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		lb.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				try {
					if (body != null && !body.isDisposed()) {
						System.out.println("entro finalSave");
						if (body.testChange()) {
							// If the user declines, nothing is saved, and testChange still reports
							// changes in the check below.
							if (IBSAppUi.Confirm("Sono state apportate modifiche alle impostazioni, salvare i dati correnti?")) {
								if (!body.finalSave()) return;
							}
						}
					}
					// The page is reloaded if another label was clicked or unsaved changes remain,
					// so clicking the current label after declining to save reloads it and drops
					// the edits.
					if (!comp.getData("Selection").equals(lb.getText()) || (body != null && !body.isDisposed() && body.testChange())) {
						getLabel(comp.getData("Selection").toString(), menu).setBackgroundImage(null);
						comp.setData("Selection", lb.getText());
						selMenu(lb.getText());
						lb.setBackgroundImage(imgClicked);
					}
					System.out.println("no finalSave");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		return lb;
	}

	/**
	 * Names with no branch leave body disposed, so the page area stays empty and the title does
	 * not change.
	 */
	public void selMenu(String text) {
		try {
			System.out.println(text);
			if (body != null && !body.isDisposed())
				body.dispose();
			if (text.equals("Impostazioni postazione")) {
				body = new comp_infoPostazione(shell, SWT.NONE);
			}
			if (text.equals("Archiviazione")) {
				body = new comp_arch(shell, SWT.NONE);
			}
			if (text.equals("Proxy")) {
				body = new comp_proxy(shell, SWT.NONE);
			}
			if (text.equals("Generali")) {
				body = new comp_generali(shell, SWT.NONE);
			}
			if (text.equals("Impostazioni PIN Smart Card")) {
				body = new comp_PIN(shell, SWT.NONE);
			}
			if (text.equals("Gestione dispositivi")) {
				body = new comp_DittaCard(shell, SWT.NONE);
			}
			if (text.equals("Personalizzazione percorsi")) {
				body = new comp_percorsi(shell, SWT.NONE);
			}
			if (text.equals("Impostazioni Server")) {
				body = new comp_impserver(shell, SWT.NONE);
			}
			if (body != null && !body.isDisposed()) {
				body.setBounds(209, 52, 548, 340);
				// saveState comes right after loadContent, as it comes after finalSave in the Save
				// handler, so both paths record state at the same point.
				body.loadContent();
				body.saveState();
				lblTitolo.setText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are logged and also sent through IBSLog.sendErrorMail with the company,
			// program and request values.
			IBSLog.writeError(e);
			IBSLog.sendErrorMail(e,variables.ragDitta,variables.nomeProg,variables.httpRequ,"");
		}
	}

	public String getDefaultTree() {
		return defaultTree;
	}

	public void setDefaultTree(String defaultTree) {
		this.defaultTree = defaultTree;
	}

	public boolean isInitConfig() {
		return initConfig;
	}

	public void setInitConfig(boolean initConfig) {
		this.initConfig = initConfig;
	}


}
