package it.dornetro.IBSignLib.classes;

/**
 * Coppia chiave/valore (un campo di un certificato)
 */
public class coppia {
	private String key;
	public String value;

	public coppia(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
