/*
 * Static helpers that copy Basic-style string functions (1-based Mid, Left, Right, Val, Asc, Chr,
 * and space and repeat builders). They also cover padding, trimming, escaping, wildcard matching,
 * a reversible character-shift encoding and cutting imported XML text. No method keeps state.
 * Several are built from others: substr_replace pads through toLen, and IBScrypt2 is made of Mid,
 * Val, Asc, Chr and CStr.
 */
package it.dornetro.ibs.classes.lib;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IBSString {

	/**
	 * Pads src on the right with spaces up to len. When src already has len or more characters the
	 * loop runs zero times and src comes back unchanged, so nothing is cut. Example: toLen("ab",
	 * 4) gives "ab  ".
	 */
	public static String toLen(String src, int len) {
		// aggiunge spazi in coda
		String dest = "";
		if (src.length() != len) {
			int diff = len - src.length();
			dest = src;
			for (int i = 0; i < diff; i++) {
				dest += " ";
			}
		} else {
			dest = src;
		}

		return dest;
	}

	public static String toStringFromArray(char c[])
			throws UnsupportedEncodingException {

		String temp = new String("".getBytes(), "ASCII");

		for (int i = 0; i < c.length; i++) {
			temp += c[i];
		}

		return temp;
	}

	/**
	 * Each String overload repeats c l times, and a zero or negative l returns "". Example:
	 * String(3, "ab") gives "ababab".
	 */
	public static String String(Long l, char c) {
		String tmp = "";
		for (long i = 0; i < l; i++) {
			tmp += c;
		}

		return tmp;
	}

	public static String String(Long l, String c) {
		String tmp = "";

		for (long i = 0; i < l; i++) {
			tmp += c;
		}

		return tmp;
	}

	public static String String(int l, String c) {
		String tmp = "";

		for (int i = 0; i < l; i++) {
			tmp += c;
		}

		return tmp;
	}

	public static String String(int l, char c) {
		String tmp = "";
		for (int i = 0; i < l; i++) {
			tmp += c;
		}

		return tmp;
	}

	/**
	 * The Long count is turned into an int through its decimal text, so values outside int range
	 * throw NumberFormatException.
	 */
	public static String substr_replace(String src, String replacement, int pos1,
			Long quanto) {
		return substr_replace(src, replacement, pos1, Integer.parseInt("" + quanto));
	}

	/**
	 * pos1 is 1-based. A replacement shorter than quanto is space-padded to quanto, while a longer
	 * one is inserted whole and the result grows. Example: ("abcdef", "X", 2, 3) pads to "X  ",
	 * pos1 becomes 1, and the result is "a" + "X  " + "ef".
	 */
	public static String substr_replace(String src, String replacement, int pos1,
			int quanto) {

		if (replacement.length() < quanto) {
			replacement = toLen(replacement, quanto);
		}

		pos1--;
		
		return src.substring(0, pos1) + replacement + src.substring(pos1 + quanto);
	}

	/**
	 * Reads the leading number in str the way Basic Val does. Whitespace is skipped, a sign is
	 * kept only before the first digit and one dot is kept. Any other character, including a
	 * second dot, ends the scan, and the result is cut toward zero. Example: " 1.2.3x" keeps "1.2"
	 * and returns 1, while "abc" has no digit and returns 0.
	 */
	public static int Val(String str) {
		StringBuilder validStr = new StringBuilder();
		boolean seenDot = false;
		boolean seenDigit = false;
		for(int i=0;i<str.length();i++){
			char c = str.charAt(i);
			if(c=='.' && !seenDot){
				seenDot = true;
				validStr.append(c);
			}else if((c=='-' || c=='+') && !seenDigit){
				validStr.append(c);
			}else if(Character.isDigit(c)){
				seenDigit = true;
				validStr.append(c);
			}else if(Character.isWhitespace(c)){
				continue;
			}else{
				break;
			}
		}

		int val = 0;
		if (!seenDigit) {
			val = 0;
		} else {
			val = (int) Double.parseDouble(validStr.toString());
		}
		return val;

	}

	public static String str(int s) {
		return s + "";
	}

	public static String Trim(String s) {
		return s.trim();
	}

	public static String Space(int n) {
		String tmp = "";
		for (int i = 0; i < n; i++) {
			tmp += " ";
		}
		return tmp;
	}

	/**
	 * Returns the code of the first char, and an empty string throws.
	 */
	public static int Asc(String s) {
		return s.charAt(0);
	}

	public static int Asc(char s) {
		return s;
	}

	public static char Chr(int a) {
		return (char) a;
	}

	public static char Chr(Long a) {
		return (char) Integer.parseInt(a + "");
	}

	/**
	 * The Mid overloads take a 1-based start as Basic does: Mid("hello", 2, 3) turns the start
	 * into index 1 and returns "ell".
	 */
	public static String Mid(String str, int inizio) {
		inizio = inizio - 1;
		return str.substring(inizio);
	}

	public static String Mid(String str, int inizio, int conta) {
		inizio = inizio - 1;
		return str.substring(inizio, inizio + conta);
	}

	/**
	 * Both longs are turned into int through their text, so values beyond int range throw.
	 */
	public static String Mid(String str, long inizio, long conta) {
		inizio = inizio - 1;
		int iniz = Integer.parseInt("" + inizio);
		int fine = Integer.parseInt((inizio + conta) + "");
		return str.substring(iniz, fine);
	}

	/**
	 * Unlike Mid, this returns the 0-based index from indexOf, or -1 when r is absent.
	 */
	public static int InStr(String s, String r) {
		return s.indexOf(r);
	}

	public static int Len(String str) {
		return str.length();
	}

	public static String Left(String str, int len) {
		return str.substring(0, len);
	}

	public static String Left(String str, long len) {
		return str.substring(0, Integer.parseInt("" + len));
	}

	public static String Right(String str, int len) {
		return str.substring(str.length() - len);
	}

	public static String UCase(String str) {
		return str.toUpperCase();
	}

	public static String CStr(Long n) {
		return n + "";
	}

	public static String CStr(int n) {
		return n + "";
	}

	public static String pack(String str) {
		str = str.replace(" ", "");
		str = str.replace(".", "");
		str = str.replace("*", "");
		str = str.replace("(", "");
		str = str.replace(")", "");
		str = str.replace("/", "");
		str = str.replace("\\", "");
		return str;
	}

	/**
	 * Backslashes are doubled first, so the backslashes added by the later steps are not doubled
	 * again.
	 */
	public static String addSlashes(String s) {
		s = s.replaceAll("\\\\", "\\\\\\\\");
		s = s.replaceAll("\\n", "\\\\n");
		s = s.replaceAll("\\r", "\\\\r");
		s = s.replaceAll("\\00", "\\\\0");
		s = s.replaceAll("'", "\\\\'");
		return s;
	}

	/**
	 * Compares two strings of equal length without regard to case, where each '_' in str matches
	 * any character of find. Strings of different length return false. Example: cercastr("Rossi",
	 * "r_ssi") is true.
	 */
	public static boolean cercastr(String find, String str) {

		int i;
		int diverso = 0;
		char[] strs = str.toLowerCase().toCharArray();
		char[] finds = find.toLowerCase().toCharArray();
		// verifico solo righe che presentano la stessa lunghezza nominativa
		if (finds.length == strs.length) {
			for (i = 0; i < finds.length; i++) {
				// il trattino equivale alla possibilit di non utilizzare il
				// carattere
				// diverso da trattino
				if (strs[i] != '_') {
					if (!(finds[i] == strs[i])) {
						diverso++;
					}
				}
			}

			if (diverso == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Left-pads with zeros up to len, and longer input comes back unchanged. Example:
	 * toLenZero("42", 5) gives "00042".
	 */
	public static String toLenZero(String src, int len) {
		String dest = "";

		if (src.length() != len) {
			int diff = len - src.length();

			for (int i = 0; i < diff; i++) {
				dest = "0" + dest;
			}

			dest += src;
		} else {
			dest = src;
		}

		return dest;
	}

	/**
	 * null or empty input returns "". The backslash is replaced first so that the backslashes
	 * added by later replacements stay single.
	 */
	public static String escapeStringMySQL(String str) {
		String data = null;

		if (str != null && str.length() > 0) {
			str = str.replace("\\", "\\\\");
			str = str.replace("'", "\\'");
			str = str.replace("\0", "\\0");
			str = str.replace("\n", "\\n");
			str = str.replace("\r", "\\r");
			str = str.replace("\"", "\\\"");
			str = str.replace("\\x1a", "\\Z");
			data = str;
		} else {
			data = "";
		}

		return data;
	}

	/**
	 * mode 0 encodes and mode 2 decodes, and any other mode returns "". The encoded form is the
	 * two shift digits followed by the text. Odd 1-based positions are lowered by s2 and even ones
	 * are raised by s1. With tu > 0, every character, the digits included, is written as its code
	 * in three digits. Decoding first turns three-digit groups back into characters when tu > 0,
	 * then reads the two digits and reverses the shifts.
	 */
	public static String IBScrypt2(String text, int mode, int tu) {
		String ee = "", t = "";
		int n, s1, s2;
		switch (mode) {
		case 0:
			SimpleDateFormat format = new SimpleDateFormat("HHmmss");
			t = format.format(new Date());
			s1 = Val(Mid(t, 6, 1));
			if (s1 == 0)
				s1 = 9;
			s2 = Val(Mid(t, 5, 1));
			if (s2 == 0)
				s2 = 7;

			// These assignments fix the shifts at 4 and 6 for both the loop and the prefix.
			// Example: "AB" gives 'A'(65)-6=';' and 'B'(66)+4='F', so "46;F". With tu > 0 it gives
			// "052054059070".
			s1 = 4;
			s2 = 6;

			for (n = 1; n <= Len(Trim(text)); n++) {
				if ((n % 2) > 0) {
					ee = ee + Chr(Asc(Mid(text, n, 1)) - s2);
				} else {
					ee = ee + Chr(Asc(Mid(text, n, 1)) + s1);
				}
			}
			ee = CStr(s1) + CStr(s2) + ee;

			if (tu > 0) {
				t = ee;
				ee = "";
				for (n = 1; n <= Len(t); n++) {
					// Right("000" + code, 3) zero-pads each code to three digits, so 59 becomes
					// "059".
					ee += Right("000" + CStr(Asc(Mid(t, n, 1))), 3);
				}
			}
			break;
		case 2:
			if (tu > 0) {
				t = text;
				text = "";
				for (n = 1; n < Len(t); n += 3) {
					text += Chr(Val(Mid(t, n, 3)));
				}
			}

			t = text;
			// The first two characters hold s1 and s2 as mode 0 wrote them, and Val turns each
			// digit back into its number.
			s1 = Val(Mid(t, 1, 1));
			s2 = Val(Mid(t, 2, 1));

			t = Mid(t, 3);
			ee = "";
			for (n = 1; n <= Len(t); n++) {
				if (n % 2 > 0) {
					ee = ee + Chr(Asc(Mid(t, n, 1)) + s2);
				} else {
					ee = ee + Chr(Asc(Mid(t, n, 1)) - s1);
				}
			}
			break;
		}
		return ee;
	}

	/**
	 * Cuts the decoded text just after the first "</xml>" in any letter case, then turns literal
	 * backslash-r-backslash-n text pairs into real line breaks and re-encodes with enc. If the tag
	 * is absent, indexOf gives -1 and only the first five characters are kept.
	 */
	public static byte[] prepareXmlFileToImport(byte[] bytes, String enc)
			throws UnsupportedEncodingException {

		String str = new String(bytes, enc);
		String closeTag = "</xml>";

		str = str.substring(0, str.toLowerCase().indexOf(closeTag)
				+ closeTag.length());
		str = str.replace("\\r\\n", "\r\n");
		str = str.replace("\\n\\r", "\n\r");

		return str.getBytes(enc);
	}
	
	/**
	 * Does the same cutting as the byte overload, but getBytes uses the platform default charset.
	 */
	public static byte[] prepareXmlFileToImport(String str)
			throws UnsupportedEncodingException {

		String closeTag = "</xml>";

		str = str.substring(0, str.toLowerCase().indexOf(closeTag)
				+ closeTag.length());
		str = str.replace("\\r\\n", "\r\n");
		str = str.replace("\\n\\r", "\n\r");

		return str.getBytes();
	}

	/**
	 * Removes only the ' ' character, not tabs or other whitespace. null returns null, and an
	 * all-space string gives "" because the loop ends at -1.
	 */
	public static String rtrim(String str) {
		if (str == null) {
			return str;
		}
		if (str.length() < 1) {
			return "";
		}
		int i;
		for (i = str.length() - 1; i >= 0; i--) {
			if (str.charAt(i) != ' ') {
				break;
			}
		}
		return str.substring(0, i + 1);
	}

	/**
	 * Strips leading ' ' only. An all-space string leaves i equal to the length and returns "".
	 */
	public static String ltrim(String str) {
		if (str == null) {
			return str;
		}
		if (str.length() < 1) {
			return "";
		}
		int i;
		for (i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ' ') {
				break;
			}
		}
		str = str.substring(i);
		return str;

	}

}
