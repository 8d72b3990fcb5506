/*
 * Holds the program-wide state as static fields: constants, paths derived from one base folder,
 * licence and company settings, proxy settings and the shared HTTP client. Call setPath before
 * loadProxy, because loadProxy reads pathFileConfProxy. Assign encript before loading a proxy file
 * whose pass is not empty; otherwise the decrypt call throws and the exception is caught.
 */
package it.dornetro.IBSignSCO.library;

import it.dornetro.ibs.classes.lib.IBSHttp;
import it.dornetro.ibs.library.StringEncrypter;
import it.dornetro.ibs.library.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Variabili generali del programma
 */
public class variables {

	/* costanti del programma (usate anche prima di setPath) */
	public static final String PROGRAM_VERSION = "2.1.0";
	public static final String nomeProg = "IBSignSCO.exe";
	public static final String labelversion = "IBSignSCO v" + PROGRAM_VERSION;
	public static final String baseFont = "Segoe UI";
	public static final String ckey = "IBSignSCO#Pin@16";
	public static final String api_url = "https://a1.vendor.example/api/";
	public static final String api_app_name = "ibsignsco";
	public static final String api_chiave_segreta = "9f3c1b7e5a2d4e8f";
	public static final String urlAPISprint = "https://a1.vendor.example/sprint/api.php";
	public static final String file_pin = "pin.dat";

	/* percorsi (impostati da setPath) */
	public static String pathProg;
	public static String pathConfig;
	public static String pathFileConfGenerali;
	public static String pathFileConfProxy;
	public static String pathFileConfArch;
	public static String pathFileUtenti;
	public static String pathFileLog;
	public static String pathImage;
	public static String pathTemp;
	public static String pathData;
	public static String pathSmartCard;
	public static String pathSaveNF;

	/* licenza e ditta */
	public static String typeLicenza = "";
	public static String firmaCO = "S";
	public static String firmaLocale = "S";
	public static String keyLicense = "";
	public static String ragDitta = "";
	public static String ragLicenza = "";
	public static String nameAdmin = "";
	public static String idDitta = "";
	public static String codIBSignServer = "";
	public static String UrlService = "";
	public static String CodiceMetodo = "";
	public static String DataInizContr = "";
	public static String DataFineContr = "";
	public static String labelLicenza = "";
	public static String emailNotifica = "";
	public static String emailNotificaAdmin = "";
	public static String pathFolderPriv = "";
	public static String tariffa = "";
	public static String diritti = "";
	public static String dispSelected = "";
	public static String serialFirma = "";
	public static String pinFirma = "";
	public static String frasepin = "";
	public static String tipoconf = "";
	public static String salvaLog = "S";

	public static boolean isAgenzia = false;
	public static boolean checkSmartCard = false;
	public static boolean usaFirmaDitta = false;
	public static boolean attivoScanSpeedyCO = false;
	public static boolean attFolderPriv = false;
	public static boolean modalitaServer = false;
	public static boolean useCerto = false;
	public static boolean saveNF = false;
	public static boolean directNoMessage = false;
	public static boolean confermaFirma = false;
	public static boolean attivaNotificaAdmin = false;
	public static int secondiRicercaAuto = 0;

	// user, pass, rea, provincia, cf, denominazione, sigla, cciaa, sede, tipoinvio, indirizzo, comune, cap, prov
	public static ArrayList<String> datiCerto = new ArrayList<String>();
	/**
	 * Read by comp_DittaCard to fill its device list after it calls Util.rilevaDispositivi.
	 */
	public static List<String> dispositivirilevati = new ArrayList<String>();

	/* proxy */
	public static boolean usaproxy = false;
	public static String hostproxy = "";
	public static String portproxy = "";
	public static String userproxy = "";
	public static String passproxy = "";

	public static StringEncrypter encript;
	/**
	 * Starts with no proxy. loadProxy replaces it each time it runs.
	 */
	public static IBSHttp httpRequ = new IBSHttp("", "", "", "", false);

	/**
	 * Imposta i percorsi del programma a partire dalla cartella base
	 * e crea le cartelle di lavoro
	 */
	public static void setPath(String baseDir) {
		// Appends the separator only when it is missing, so on Windows "C:\IBS" and "C:\IBS\" both
		// give "C:\IBS\".
		pathProg = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		pathConfig = pathProg + "config" + File.separator;
		pathFileConfGenerali = pathConfig + "impostazioni.dat";
		pathFileConfProxy = pathConfig + "proxy.properties";
		pathFileConfArch = pathConfig + "archiviazione.properties";
		pathFileUtenti = pathConfig + "utenti.dat";
		pathSmartCard = pathConfig + "smartcard" + File.separator;
		pathFileLog = pathProg + "log" + File.separator + "IBSignSCO.log";
		pathImage = pathProg + "img" + File.separator;
		pathTemp = pathProg + "temp" + File.separator;
		pathData = pathProg + "data" + File.separator;
		pathSaveNF = pathTemp + "firmatari.txt";

		// mkdirs also creates missing parents, and an existing folder is left as it is. Its result
		// is ignored, and pathImage is never created here.
		new File(pathConfig).mkdirs();
		new File(pathSmartCard).mkdirs();
		// pathFileLog names a file, so only its parent "log" folder is created.
		new File(pathFileLog).getParentFile().mkdirs();
		new File(pathTemp).mkdirs();
		new File(pathData).mkdirs();
	}

	/**
	 * Carica le impostazioni del proxy e le passa a httpRequ
	 */
	public static void loadProxy() {
		// Resets everything first, so a missing or unreadable file leaves no proxy data from an
		// earlier call.
		usaproxy = false;
		hostproxy = "";
		portproxy = "";
		userproxy = "";
		passproxy = "";
		try {
			if (new File(pathFileConfProxy).exists()) {
				Properties prop = Tools.loadProperty(pathFileConfProxy);
				// Only the exact string "SI" turns the proxy on. "si", "true" or a missing key
				// leave it off.
				usaproxy = "SI".equals(prop.getProperty("usaproxy"));
				hostproxy = prop.getProperty("host", "");
				portproxy = prop.getProperty("port", "");
				userproxy = prop.getProperty("user", "");
				// The password is stored encrypted. An empty value skips decryption and leaves
				// passproxy as "".
				if (!prop.getProperty("pass", "").equals(""))
					passproxy = encript.decrypt(prop.getProperty("pass"));
			}
		} catch (Exception e) {
			// After an exception, the fields read before it keep their values and the rest stay
			// reset. For example, if decryption fails, host, port and user are kept and passproxy
			// stays "".
			e.printStackTrace();
		}
		// Sits outside the try, so httpRequ is rebuilt on every call, even after an exception or
		// when the file is absent.
		httpRequ = new IBSHttp(hostproxy, portproxy, userproxy, passproxy, usaproxy);
	}
}
