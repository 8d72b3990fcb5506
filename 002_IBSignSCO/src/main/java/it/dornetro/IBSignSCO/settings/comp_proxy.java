/*
 * Edits proxy settings through three radio buttons: no proxy, transparent proxy (host and port)
 * and authenticated proxy (host, port, user and password). Each choice enables only the fields it
 * needs. loadContent restores the choice and fields from the property file at
 * variables.pathFileConfProxy and decrypts the password. finalSave checks the required fields for
 * the chosen type, encrypts the password and rewrites that file. The test button calls finalSave
 * first and runs Util.testProxy only when the save succeeded, so a test always uses the settings
 * just written.
 */
package it.dornetro.IBSignSCO.settings;

import it.dornetro.IBSignSCO.library.CompositeExtend;
import it.dornetro.IBSignSCO.library.Util;
import it.dornetro.IBSignSCO.library.variables;
import it.dornetro.ibs.classes.lib.IBSAppUi;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class comp_proxy extends CompositeExtend {
	/**
	 * The widgets are static, so each new comp_proxy replaces them. Listeners, loadContent and
	 * finalSave of any instance then act on the widgets created last.
	 */
	private static Text host;
	private static Text user;
	private static Text porta;
	private static Text pass;
	public static Button btnNessuno;
	public static Button btnTrasparentProxy;
	public static Button btnProxy;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public comp_proxy(Composite parent, int style) {
		super(parent, style);
		setSize(548, 324);
		
		Button btnTestProxy = new Button(this, SWT.NONE);
		btnTestProxy.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnTestProxy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The busy cursor covers both the save and the test. When finalSave returns false,
				// for example because a required field is missing, no test runs and the cursor is
				// reset.
				parent.getShell().setCursor(new Cursor(parent.getShell().getDisplay(),SWT.CURSOR_APPSTARTING));
				if (finalSave()) Util.testProxy(true);
				parent.getShell().setCursor(new Cursor(parent.getShell().getDisplay(),SWT.CURSOR_ARROW));
			}
		});
		btnTestProxy.setBounds(10, 283, 107, 33);
		btnTestProxy.setText("Test proxy");
		
		// The three radio buttons share one parent, so SWT treats them as a group and selecting
		// one clears the others. "nessuno" disables all four input fields.
		btnNessuno = new Button(this, SWT.RADIO);
		btnNessuno.setBounds(18, 43, 119, 27);
		btnNessuno.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				host.setEnabled(false);
				porta.setEnabled(false);
				user.setEnabled(false);
				pass.setEnabled(false);
			}
		});
		btnNessuno.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnNessuno.setText("nessuno");
		
		// A transparent proxy needs only an address, so only host and port are enabled.
		btnTrasparentProxy = new Button(this, SWT.RADIO);
		btnTrasparentProxy.setBounds(143, 43, 180, 27);
		btnTrasparentProxy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				host.setEnabled(true);
				porta.setEnabled(true);
				user.setEnabled(false);
				pass.setEnabled(false);
			}
		});
		btnTrasparentProxy.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnTrasparentProxy.setText("trasparent proxy");
		
		// An authenticated proxy enables all four fields, and finalSave requires all four to be
		// filled.
		btnProxy = new Button(this, SWT.RADIO);
		btnProxy.setBounds(329, 43, 93, 27);
		btnProxy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				host.setEnabled(true);
				porta.setEnabled(true);
				user.setEnabled(true);
				pass.setEnabled(true);
			}
		});
		btnProxy.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		btnProxy.setText("proxy");
		
		CLabel lblTipologiaProxy = new CLabel(this, SWT.NONE);
		lblTipologiaProxy.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.ITALIC));
		lblTipologiaProxy.setBounds(18, 10, 132, 27);
		lblTipologiaProxy.setText("Tipo Proxy");
		
		CLabel lblServer = new CLabel(this, SWT.NONE);
		lblServer.setBounds(18, 131, 107, 27);
		lblServer.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		lblServer.setText("Server");
		
		host = new Text(this, SWT.BORDER);
		host.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		host.setBounds(131, 131, 168, 27);
		// Each input field starts disabled until loadContent or a radio listener enables it for
		// the selected type.
		host.setEnabled(false);
		
		CLabel lblPorta = new CLabel(this, SWT.NONE);
		lblPorta.setBounds(305, 131, 54, 27);
		lblPorta.setText("Porta");
		lblPorta.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		
		porta = new Text(this, SWT.BORDER);
		porta.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		porta.setBounds(365, 131, 86, 27);
		porta.setEnabled(false);
		
		CLabel lblUsername = new CLabel(this, SWT.NONE);
		lblUsername.setBounds(18, 164, 107, 27);
		lblUsername.setText("Username");
		lblUsername.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		
		user = new Text(this, SWT.BORDER);
		user.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		user.setBounds(131, 164, 168, 27);
		user.setEnabled(false);
		
		CLabel lblPassword = new CLabel(this, SWT.NONE);
		lblPassword.setBounds(18, 197, 107, 27);
		lblPassword.setText("Password");
		lblPassword.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		
		// SWT.PASSWORD masks the typed characters. The plain text stays in the widget, and only
		// finalSave encrypts it.
		pass = new Text(this, SWT.BORDER | SWT.PASSWORD);
		pass.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.NORMAL));
		pass.setBounds(131, 197, 168, 27);
		pass.setEnabled(false);
		
		CLabel lblDatiProxy = new CLabel(this, SWT.NONE);
		lblDatiProxy.setFont(SWTResourceManager.getFont(variables.baseFont, 10, SWT.ITALIC));
		lblDatiProxy.setBounds(18, 98, 209, 27);
		lblDatiProxy.setText("Parametri autenticazione proxy");
		
		Label label = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setBounds(233, 109, 304, 2);
		
		Label label_1 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_1.setBounds(10, 237, 524, 2);
		
		Label label_2 = new Label(this, SWT.SEPARATOR | SWT.VERTICAL);
		label_2.setBounds(10, 109, 5, 128);
		
		Label label_3 = new Label(this, SWT.SEPARATOR);
		label_3.setBounds(533, 109, 5, 128);

	}

	@Override
	public void loadContent() {
		try	{
			// All radios are cleared first, so a missing or unknown "tipo" leaves none selected,
			// which finalSave then reports as an error.
			btnNessuno.setSelection(false);
			btnTrasparentProxy.setSelection(false);
			btnProxy.setSelection(false);
			
			// When the file does not exist, nothing below runs and the fields keep their current
			// state.
			if (new File(variables.pathFileConfProxy).exists()) {
				Properties prop = Tools.loadProperty(variables.pathFileConfProxy);
				
				// The enable and disable calls repeat the radio listeners because SWT's
				// setSelection does not fire a Selection event. Without them, the fields would
				// stay in their initial disabled state.
				if (prop.getProperty("tipo") != null && prop.getProperty("tipo").equals("NESSUNO")) {
					btnNessuno.setSelection(true);
					host.setEnabled(false);
					porta.setEnabled(false);
					user.setEnabled(false);
					pass.setEnabled(false);
				}
				if (prop.getProperty("tipo") != null && prop.getProperty("tipo").equals("TPPROXY")) {
					btnTrasparentProxy.setSelection(true);
					host.setEnabled(true);
					porta.setEnabled(true);
					user.setEnabled(false);
					pass.setEnabled(false);
				}
				if (prop.getProperty("tipo") != null && prop.getProperty("tipo").equals("PROXY")) {
					btnProxy.setSelection(true);
					host.setEnabled(true);
					porta.setEnabled(true);
					user.setEnabled(true);
					pass.setEnabled(true);
				}

				// A missing or empty key leaves the field's existing text rather than clearing it.
				if (prop.getProperty("host")!=null && !prop.getProperty("host").equals(""))
					host.setText(prop.getProperty("host"));
				
				if (prop.getProperty("port")!=null && !prop.getProperty("port").equals(""))
					porta.setText(prop.getProperty("port"));
				
				if (prop.getProperty("user")!=null && !prop.getProperty("user").equals(""))
					user.setText(prop.getProperty("user"));
				
				// The password is stored encrypted, so it is decrypted with variables.encript
				// before being shown.
				if (prop.getProperty("pass")!=null && !prop.getProperty("pass").equals(""))
					pass.setText(variables.encript.decrypt(prop.getProperty("pass")));
			}

		} catch (Exception ex) {
			// Any failure, including a decrypt error, is only printed. Fields set before the
			// failure keep their new values.
			ex.printStackTrace();
		}
	}

	@Override
	public boolean finalSave() {
		
		try {			

			Properties prop;
			if (new File(variables.pathConfig).exists())
				new File(variables.pathConfig).mkdirs();
			
			
			// An existing file is loaded first, so keys this panel does not manage survive the
			// rewrite below.
			if (new File(variables.pathFileConfProxy).exists()) 
				prop = Tools.loadProperty(variables.pathFileConfProxy);
			else
				prop = new Properties();

			// Each missing item adds one line. For example, "proxy" with an empty username and
			// password gives "Username server proxy\nPassword server proxy\n".
			String error = "";
		
			if (btnNessuno.getSelection()) {
				prop.setProperty("tipo", "NESSUNO");
				// "usaproxy" is derived from the type: NO for no proxy, SI for both proxy types.
				prop.setProperty("usaproxy", "NO");
			}
			
			if (btnTrasparentProxy.getSelection()) {
				prop.setProperty("tipo", "TPPROXY");
				prop.setProperty("usaproxy", "SI");		
				// Because of trim, a field holding only spaces counts as missing.
				if (host.getText().trim().equals(""))
					error += "Indirizzo server proxy\n";
				if (porta.getText().trim().equals(""))
					error += "Porta server proxy\n";
			}
			
			if (btnProxy.getSelection()) {
				prop.setProperty("tipo", "PROXY");
				prop.setProperty("usaproxy", "SI");		
				if (host.getText().trim().equals(""))
					error += "Indirizzo server proxy\n";
				if (porta.getText().trim().equals(""))
					error += "Porta server proxy\n";
				if (user.getText().trim().equals(""))
					error += "Username server proxy\n";
				if (pass.getText().trim().equals(""))
					error += "Password server proxy\n";
			}
			
			// No radio selected happens after loading a missing file or an unknown "tipo". It is
			// reported like a missing field.
			if(!btnProxy.getSelection() && !btnTrasparentProxy.getSelection() && !btnNessuno.getSelection()){
				error+="Nessuna tipologia di proxy selezionata " + IOUtils.LINE_SEPARATOR;
			}
			
			// Any error shows one alert listing every missing item and returns false before
			// anything is written.
			if (!error.equals("")) {
				IBSAppUi.alert("Non sono presenti i seguenti dati obbligatori:" + IOUtils.LINE_SEPARATOR + error);
				return false;
			}

			// All four values are written whatever type is selected, including text left in
			// disabled fields, and they are not trimmed.
			String hostp = (!host.getText().equals("")) ? host.getText() : "";
			String portap = (!porta.getText().equals("")) ? porta.getText() : "";
			String userp = (!user.getText().equals("")) ? user.getText() : "";
			// Only a non-empty password is encrypted. An empty one is stored as "", which
			// loadContent skips instead of decrypting.
			String passp = (!pass.getText().equals("")) ? variables.encript.encrypt(pass.getText()) : "";
			
			prop.setProperty("host", hostp);

			prop.setProperty("port", portap);

			prop.setProperty("user", userp);

			prop.setProperty("pass", passp);


			// Makes sure the config directory and file exist before the stream opens on them.
			if (!new File(variables.pathFileConfProxy).exists()) {
				new File(variables.pathConfig).mkdirs();
				new File(variables.pathFileConfProxy).createNewFile();
			}
			
			// store replaces the whole file with the current properties. With a null comment
			// argument, only the timestamp line that Properties.store always writes appears above
			// the entries.
			FileOutputStream out = new FileOutputStream(variables.pathFileConfProxy);
			prop.store(out, null);
			out.close();
			
			// Success means the file now exists with a non-zero length. Otherwise false is
			// returned as for a validation error.
			if (new File(variables.pathFileConfProxy).exists() && new File(variables.pathFileConfProxy).length() > 0)
				return true;
			else
				return false;
			
		} catch (Exception e) {
			// Any I/O or encryption failure is printed and reported as a failed save, which also
			// blocks the proxy test.
			e.printStackTrace();			
			return false;
		}
		
	}

}
