package it.dornetro.mysql;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Copia staccata del risultato di una query: righe di valori per nome colonna
 * (senza distinzione tra maiuscole e minuscole, come MySQL).
 */
public class RecordSet {
	private ArrayList<Map<String, String>> righe = new ArrayList<Map<String, String>>();

	public RecordSet() {
	}

	/**
	 * Aggiunge una riga (nome colonna -> valore)
	 */
	public void addRiga(Map<String, String> riga) {
		TreeMap<String, String> r = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		r.putAll(riga);
		righe.add(r);
	}

	/**
	 * @return il valore della colonna alla riga indicata, "" se manca o e' NULL
	 */
	public String getValue(int row, String columnLabel) {
		if (row < 0 || row >= righe.size())
			return "";
		String v = righe.get(row).get(columnLabel);
		return (v == null) ? "" : v;
	}

	public int size() {
		return righe.size();
	}
}
