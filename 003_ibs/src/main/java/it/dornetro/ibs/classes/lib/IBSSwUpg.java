/*
 * Finds which files of an application group need updating by comparing local MD5 hashes with the
 * values stored in the files table. It hands that list to an update dialog. It also writes and
 * starts a Windows batch that installs the fetched files once the program has closed. The
 * constructor runs the query and keeps the row count. checkUpdate reads the result set still held
 * by conn, so no other query may run on conn in between. checkUpdate fills fileagg and md5File,
 * which executeUpdate passes on, so it must run first.
 */
package it.dornetro.ibs.classes.lib;

import it.dornetro.ibs.classes.swUpd.Dial_SwUpg;
import it.dornetro.ibs.classes.task.CallBack3Param;
import it.dornetro.ibs.classes.task.CollableExtends;
import it.dornetro.ibs.library.MD5Checksum;
import it.dornetro.ibs.library.Tools;
import it.dornetro.mysql.RecordSet;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class IBSSwUpg implements
		CollableExtends<Integer, Integer> {
	/**
	 * Holds one map per file to fetch, keyed by column name, with executeFile stored under
	 * "eseguibile". Each checkUpdate call rebuilds it.
	 */
	private ArrayList<HashMap<String, String>> fileagg = new ArrayList<HashMap<String, String>>();
	private IBSConnect conn;
	private String nomeProg;
	private String pathProg;
	private String pathUpg;
	private String gruppo;
	/**
	 * Maps each file name to its local MD5, taken from the cache file or freshly hashed.
	 */
	private HashMap<String, String> md5File;
	private CallBack3Param<Integer, Integer, Integer> clbk;
	private int nRow = 0;
	/**
	 * Name of the MD5 cache file kept in pathProg. Its entries are "name,md5" joined by "&&".
	 */
	public static String nomeFileUpg = "MixUpgMD5.dat";

	public IBSSwUpg(IBSConnect conn, String nomeProg, String pathProg,
			String pathUpg, String gruppo) {
		super();
		this.conn = conn;
		this.nomeProg = nomeProg;
		this.pathProg = pathProg;
		this.setPathUpg(pathUpg);
		this.gruppo = gruppo;

		// gruppo is escaped before it goes into the quoted SQL literal. On SQLException the trace
		// is printed and nRow stays 0, so checkUpdate then checks no rows.
		try {
			conn.query("SELECT ID, NomeFile, MD5Zip, Command, PathDest, MD5str, fileAtBlob,"
					+ " UrlDwl, Zip, LenFileOrig, delFile, executeFile"
					+ " FROM files "
					+ " WHERE Applicazione = '"
					+ IBSString.escapeStringMySQL(gruppo) + "'");
			nRow = conn.getRows();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns how many files must be fetched. Rows whose delFile is anything but "N" are never
	 * fetched. Instead, their existing local file is marked for deletion when the JVM exits.
	 */
	public int checkUpdate() throws SQLException, NoSuchAlgorithmException,
			IOException {
		// Takes the result set of the constructor's query from the connection.
		RecordSet res = conn.getRecordSet();

		fileagg = new ArrayList<HashMap<String, String>>();
		md5File = new HashMap<String, String>();

		// When the cache exists, its hashes are used as they are and local files are not hashed
		// again. Otherwise each existing local file is hashed and the cache is written without the
		// trailing "&&". Keys are the bare NomeFile, so rows with the same name in different
		// PathDest share one entry.
		if (new File(pathProg + File.separator + nomeFileUpg).exists()) {
			String[] md5Files = new String(
					IBSFile.file_get_contents(pathProg + File.separator
							+ nomeFileUpg)).split("&&");
			String[] file;

			for (int i = 0; i < md5Files.length; i++) {
				file = md5Files[i].split(",");
				md5File.put(file[0], file[1]);
			}
		} else {
			String md5s = "";
			String md5Local;

			for (int i = 0; i < nRow; i++) {
				if (new File(pathProg + File.separator
						+ res.getValue(i, "PathDest").trim()
						+ res.getValue(i, "NomeFile")).exists()) {
					md5Local = MD5Checksum.getMD5Checksum(pathProg
							+ File.separator
							+ res.getValue(i, "PathDest").trim()
							+ res.getValue(i, "NomeFile"));

					md5File.put(res.getValue(i, "NomeFile"), md5Local);
					md5s += res.getValue(i, "NomeFile") + "," + md5Local + "&&";
				}
			}

			if (md5s.length() > 0) {
				IBSFile.file_put_contents(pathProg + File.separator
						+ nomeFileUpg,
						md5s.substring(0, md5s.length() - 2).getBytes(), false);
			}
		}

		for (int i = 0; i < nRow; i++) {

			// Progress is 1-based and reaches nRow on the last row, the same total that start
			// returns.
			if (clbk != null) {
				clbk.onProgress(i + 1);
			}

			boolean dwl = false;
			if (res.getValue(i, "delFile").equals("N")) {
				if (new File(pathProg + File.separator
						+ res.getValue(i, "PathDest").trim()
						+ res.getValue(i, "NomeFile")).exists()) {

					// A file with no cached hash compares as "", so it is fetched unless the
					// server value is empty.
					String md5Local = (md5File.get(res.getValue(i, "NomeFile")) != null) ? md5File
							.get(res.getValue(i, "NomeFile")) : "";

					String md5Server = res.getValue(i, "MD5str");

					if (!md5Local.trim().equals(md5Server)) {
						dwl = true;
					}
				} else {
					dwl = true;
				}

				// A copy already in pathUpg that matches the server MD5 cancels the fetch, even
				// when the installed file differs or is missing.
				if (new File(pathUpg + File.separator
						+ res.getValue(i, "PathDest").trim()
						+ res.getValue(i, "NomeFile")).exists()) {
					// controllo md5
					String md5Local = MD5Checksum.getMD5Checksum(pathUpg
							+ File.separator
							+ res.getValue(i, "PathDest").trim()
							+ res.getValue(i, "NomeFile"));

					String md5Server = res.getValue(i, "MD5str");

					if (md5Local.trim().equals(md5Server)) {
						dwl = false;
					}
				}

				if (dwl) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ID", res.getValue(i, "ID"));
					map.put("NomeFile", res.getValue(i, "NomeFile"));
					map.put("Command", res.getValue(i, "Command").trim());
					map.put("PathDest", res.getValue(i, "PathDest").trim());
					map.put("MD5str", res.getValue(i, "MD5str"));
					map.put("UrlDwl", res.getValue(i, "UrlDwl").trim());
					map.put("MD5Zip", res.getValue(i, "MD5Zip").trim());
					map.put("fileAtBlob", res.getValue(i, "fileAtBlob"));
					map.put("Zip", res.getValue(i, "Zip"));
					map.put("LenFileOrig", res.getValue(i, "LenFileOrig"));
					map.put("eseguibile", res.getValue(i, "executeFile"));
					fileagg.add(map);
				}
			} else {
				if (new File(pathProg + File.separator
						+ res.getValue(i, "PathDest").trim()
						+ res.getValue(i, "NomeFile")).exists()) {
					System.out.println("Cancello----"
							+ ">"
							+ pathProg
							+ File.separator
							+ res.getValue(i, "PathDest").trim()
							+ res.getValue(i, "NomeFile"));
					new File(pathProg + File.separator
							+ res.getValue(i, "PathDest").trim()
							+ res.getValue(i, "NomeFile")).deleteOnExit();
				}
			}
		}

		return fileagg.size();
	}

	/**
	 * Does nothing unless checkUpdate found files. The dialog gets the pathUpg argument rather
	 * than the field, and a new Shell as its parent.
	 */
	public void executeUpdate(String pathUpg, String pathTemp,
			String hostproxy, String portproxy, String userproxy,
			String passproxy) {
		if (fileagg.size() > 0) {
			String labelversion = "Aggiornamento " + gruppo;

			Dial_SwUpg du = new Dial_SwUpg(new Shell(), SWT.DIALOG_TRIM
					| SWT.APPLICATION_MODAL);

			du.setParam(fileagg);
			du.setLabelversion(labelversion);
			du.setConn(conn);
			du.setHostproxy(hostproxy);
			du.setNomeProg(nomeProg);
			du.setPassproxy(passproxy);
			du.setPathProg(pathProg);
			du.setPathTemp(pathTemp);
			du.setPathUpg(pathUpg);
			du.setPortproxy(portproxy);
			du.setUserproxy(userproxy);
			du.setGruppo(gruppo);
			du.setMd5File(md5File);
			du.open();
		}
	}

	/**
	 * Writes a batch to pathBatch and starts it through cmd. The batch loops until tasklist no
	 * longer lists nomeProg: find sets errorlevel 1 when the name is missing, and 0 falls through
	 * to the retry. It then copies pathUpg over pathProg and removes pathUpg. It runs the text of
	 * each .ibexe file inline and waits in the same way for its named process to end. Finally it
	 * starts nomeProg with the argument NOUPD. nomeProg must contain ".exe", or substring throws.
	 */
	public static void createBatchAgg(String pathUpg, String pathProg,
			String pathBatch, String nomeProg) throws IOException,
			InterruptedException {
		String txt = "";
		File[] files;
		String fileProg;

		txt += "@echo Attesa chiusura programma in corso..." + "\n";
		txt += "@echo off" + "\n";
		txt += ":RITENTA" + "\n";
		// Names longer than 20 characters are cut to 20 for the find match.
		fileProg = nomeProg.substring(0, nomeProg.indexOf(".exe"));
		fileProg = (fileProg.length() > 20) ? fileProg.substring(0, 20)
				: fileProg;
		txt += "tasklist /FI \"IMAGENAME eq "
				+ nomeProg
				+ "\" | find /i \"" + fileProg + "\">nul" + "\n";
		txt += "IF ERRORLEVEL 2 GOTO OP1" + "\n";
		txt += "IF ERRORLEVEL 1 GOTO OP2" + "\n";
		txt += ":OP1" + "\n";
		txt += "goto RITENTA" + "\n";
		txt += ":OP2" + "\n";
		txt += "cls" + "\n";
		txt += "@echo Copia dei file in corso..." + "\n";
		txt += "xcopy \"" + pathUpg + File.separator + "*.*" + "\" \""
				+ pathProg + "\" /s/e/c/v/q/y" + "\n";
		txt += "rmdir \"" + pathUpg + "\" /s/q" + "\n";

		files = Tools.getFile(pathProg, ".ibexe");

		for (int i = 0; i < files.length; i++) {
			// Drops the six-character ".ibexe" extension to get the process name.
			String filename = files[i].getName().substring(0,
					files[i].getName().length() - 6);

			txt += "@echo Esecuzione file " + filename + " in corso..." + "\n";

			txt += new String(IBSFile.file_get_contents(files[i]
					.getCanonicalPath())) + "\n";

			// The .ibexe file is removed only when this JVM exits, after its text has been copied
			// into the batch.
			files[i].deleteOnExit();

			txt += ":RITENTAEXE" + i + "\n";
			txt += "tasklist /FI \"IMAGENAME eq " + filename
					+ "\" | find /i \""
					+ ((filename.length() > 20) ? filename.substring(0, 20)
							: filename) + "\">nul" + "\n";
			txt += "IF ERRORLEVEL 2 GOTO OPEXEA" + i + "\n";
			txt += "IF ERRORLEVEL 1 GOTO OPEXEB" + i + "\n";
			txt += ":OPEXEA" + i + "\n";
			txt += "goto RITENTAEXE" + i + "\n";
			txt += ":OPEXEB" + i + "\n";
			txt += "cls" + "\n";
		}

		txt += "@echo Avvio del programma " + nomeProg + " in corso..." + "\n";
		// The window title is the name before ".exe" minus four more characters, so "Program1.exe"
		// gives "Prog".
		txt += "START \"" + nomeProg.substring(0, nomeProg.indexOf(".exe") - 4)
				+ "\" \"" + pathProg + File.separator + nomeProg + "\" NOUPD"
				+ "\n";
		txt += "exit";

		IBSFile.file_put_contents(pathBatch, txt.getBytes(), false);
		Runtime.getRuntime().exec(
				"cmd /c START \"UpdateFile\" \"" + pathBatch + "\"");
	}

	public ArrayList<HashMap<String, String>> getFileagg() {
		return fileagg;
	}

	public void setFileagg(ArrayList<HashMap<String, String>> fileagg) {
		this.fileagg = fileagg;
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

	public String getPathProg() {
		return pathProg;
	}

	public void setPathProg(String pathProg) {
		this.pathProg = pathProg;
	}

	public String getPathUpg() {
		return pathUpg;
	}

	public void setPathUpg(String pathUpg) {
		this.pathUpg = pathUpg;
	}

	/**
	 * Gives the row count found by the constructor, which is the total for the progress callback.
	 */
	@Override
	public Integer start() throws Exception {
		return nRow;
	}

	/**
	 * Runs checkUpdate, so the result is the number of files to fetch.
	 */
	@Override
	public Integer call() throws Exception {
		return this.checkUpdate();
	}

	public CallBack3Param<Integer, Integer, Integer> getClbk() {
		return clbk;
	}

	public void setClbk(CallBack3Param<Integer, Integer, Integer> clbk) {
		this.clbk = clbk;
	}
}
