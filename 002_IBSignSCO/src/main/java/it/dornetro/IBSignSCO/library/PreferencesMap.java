/*
 * Keeps key=value preferences in insertion order, fills them from a UTF-8 text file and stores
 * booleans as the strings "true" or "false". Any other or missing value reads back as false.
 */
package it.dornetro.IBSignSCO.library;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Mappa delle preferenze (chiave=valore)
 */
@SuppressWarnings("serial")
public class PreferencesMap extends LinkedHashMap<String, String> {

	public PreferencesMap() {
		super();
	}

	public PreferencesMap(Map<String, String> table) {
		super(table);
	}

	/**
	 * Carica le righe chiave=valore del file (le righe che iniziano con # sono commenti)
	 */
	public void load(File file) throws IOException {
		for (String riga : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
			riga = riga.trim();
			if (riga.length() == 0 || riga.startsWith("#"))
				continue;
			// If the line has no '=' or starts with '=', i is -1 or 0 and the line is skipped. For
			// "a = b = c", the key is "a" and the value is "b = c".
			int i = riga.indexOf('=');
			if (i > 0)
				put(riga.substring(0, i).trim(), riga.substring(i + 1).trim());
		}
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public boolean putBoolean(String key, boolean value) {
		String prev = put(key, value ? "true" : "false");
		// Returns the old value read as a boolean, so a key that was absent gives false.
		return Boolean.parseBoolean(prev);
	}
}
