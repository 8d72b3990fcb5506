/*
 * Writes values in PHP's serialize() text format; arrays call back into serializeObj for each
 * index and element, and null or an unsupported type becomes "N;".
 */
package it.dornetro.ibs.library;

import java.nio.charset.StandardCharsets;

public class PHPUtils {
	public static String serializeObj(Object obj) {
		if (obj != null) {
			if (obj instanceof Object[]) {
				return serialize((Object[]) obj);
			} else if (obj instanceof Integer) {
				return serialize((Integer) obj);
			} else if (obj instanceof String) {
				return serialize((String) obj);
			} else if (obj instanceof Boolean) {
				return serialize((Boolean) obj);
			} 
		}
		return "N;";
	}
	
	public static String serialize(Object obj[]) {
		String str = "a:"+obj.length+":{";
		for (int i=0; i < obj.length; i++) {
			// Keys are the array indexes, written as integers before each element.
			str += serializeObj(i);
			str += serializeObj(obj[i]);
		}
		str += "}";
		return str;
	}
	
	public static String serialize(Integer obj) {
		return "i:"+obj+";";
	}
	
	public static String serialize(String obj) {
		// The length counts UTF-8 bytes, not characters, so "é" is written as s:2:"é";.
		return "s:"+obj.getBytes(StandardCharsets.UTF_8).length+":\""+obj+"\";";
	}
	
	public static String serialize(Boolean obj) {
		return "b:"+(obj ? "1" : "0")+";";
	}
}
