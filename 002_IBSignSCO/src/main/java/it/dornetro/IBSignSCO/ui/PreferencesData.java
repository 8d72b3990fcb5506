/*
 * Keeps one static key-value store of preferences that is loaded from a text file and written back
 * as sorted "key=value" lines in UTF-8. init picks the file (the one given, or preferences.txt in
 * the program folder) and creates it empty if missing. It then loads it, forces the two update
 * entries, copies the result into defaults, saves and reloads. save writes nothing until init has
 * set the file, or while doSave is false. The get, set and has methods read and change only the
 * in-memory map, so changes reach disk only on the next save.
 */
package it.dornetro.IBSignSCO.ui;

import it.dornetro.IBSignSCO.library.PreferencesMap;
import it.dornetro.IBSignSCO.library.variables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

/**
 * Stores Preferences for the application.
 */
public class PreferencesData {
	/**
	 * Appended directly to variables.pathProg, so that folder path must already end with a
	 * separator for the file to land inside it.
	 */
	private static final String PREFS_FILE = "preferences.txt";

	static PreferencesMap prefs = new PreferencesMap();
	static File preferencesFile;
	/**
	 * Snapshot of prefs taken in init after loading and after the two update entries are forced.
	 */
	static PreferencesMap defaults;

	// when false, save() does not write the preferences file
	static boolean doSave = true;

	/**
	 * Initialize the preferences from the given file, or from the default
	 * preferences file in the program folder when none is given.
	 */
	public static void init(File file) throws Exception {

		if (file != null)
			preferencesFile = file;
		else
			preferencesFile = new File(variables.pathProg + PREFS_FILE);

		// Creating an empty file on first run gives the load below an existing file to read.
		if (!preferencesFile.exists()) {
			FileUtils.touch(preferencesFile);
		}

		try {
			prefs.load(preferencesFile);
			// These values override whatever the file held, and the save that follows writes them
			// back on every init.
			prefs.putBoolean("update.check", true);
			prefs.put("update.last", "0");
			defaults = new PreferencesMap(prefs);

			// The file is rewritten in sorted order and then reloaded; a failure of the reload is
			// ignored, and prefs keeps the values already in memory.
			save();

			if (preferencesFile.exists()) {

				try {
					prefs.load(preferencesFile);
				} catch (IOException ex) {
				}

			}
		} catch (IOException e) {
			// An IOException from load or reload ends here with a message and is not rethrown; the
			// touch call outside this block can still throw to the caller.
			System.out.println("no file prefs....");
		}
	}

	public static void save() {
		if (!doSave)
			return;
		if (preferencesFile == null)
			return;

		PrintWriter writer = null;
		try {
			writer = createWriter(preferencesFile);
			// Sorting keeps the file order stable: keys "b", "a", "runtime.x" are written as
			// "a=..." then "b=...", and the runtime one is dropped.
			String keys[] = prefs.keySet().toArray(new String[0]);
			Arrays.sort(keys);
			for (final String key : keys) {
				if (!key.startsWith("runtime."))
					writer.println(key + "=" + prefs.get(key));
			}
			writer.flush();
		} catch (final Throwable e) {
			// Catching Throwable means a failed write never reaches the caller; the preferences
			// stay only in memory.
			System.err.println(String.format("Could not write preferences file: %s", e.getMessage()));
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	public static File getPreferencesFile() {
		return preferencesFile;
	}

	public static String get(final String attribute) {
		return prefs.get(attribute);
	}

	public static String get(final String attribute, final String defaultValue) {
		String value = get(attribute);

		return (value == null) ? defaultValue : value;
	}

	public static void set(final String attribute, String value) {
		prefs.put(attribute, value);
	}

	public static void setDoSave(boolean value) {
		doSave = value;
	}

	/**
	 * The has check returns the default for absent keys; only present keys reach
	 * PreferencesMap.getBoolean.
	 */
	public static boolean getBoolean(String attribute, boolean defaultValue) {
		if (has(attribute))
			return getBoolean(attribute);

		return defaultValue;
	}

	public static boolean getBoolean(String attribute) {
		return prefs.getBoolean(attribute);
	}

	public static boolean has(String key) {
		return prefs.containsKey(key);
	}

	static public PrintWriter createWriter(File file) throws IOException {
		createPath(file); // make sure the path exists

		OutputStream output = new FileOutputStream(file);
		try {
			// The test ignores case, so "PREFS.TXT.GZ" is compressed too; if the gzip wrapper
			// fails, the raw file stream is closed before rethrowing.
			if (file.getName().toLowerCase().endsWith(".gz"))
				output = new GZIPOutputStream(output);
		} catch (final IOException e) {
			output.close();
			throw e;
		}
		return createWriter(output);
	}

	/**
	 * Wraps the stream in a PrintWriter that writes UTF-8.
	 */
	static public PrintWriter createWriter(OutputStream output) {

		try {
			OutputStreamWriter osw = new OutputStreamWriter(output, "UTF-8");
			return new PrintWriter(osw);

		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			return null; // not gonna happen
		}
	}

	/**
	 * Creates the parent folders of the given path if they do not exist.
	 */
	static public void createPath(String path) {
		createPath(new File(path));
	}

	/**
	 * Only the parent folders are created; for a bare file name getParent is null and nothing
	 * happens. The result of mkdirs is not checked.
	 */
	static public void createPath(File file) {
		try {
			String parent = file.getParent();
			if (parent != null) {
				File unit = new File(parent);
				if (!unit.exists())
					unit.mkdirs();
			}
		} catch (SecurityException se) {
			System.err.println("You don't have permissions to create " + file.getAbsolutePath());
		}
	}

}
