/*
 * Reversibly scrambles strings with three schemes, built on string helpers such as Mid, Left, Val,
 * Asc and Chr. CryptProxy and DecryptProxy swap characters through the CryptS table, emit a flag
 * and a character for each input character, and reverse the order. cript/decript and
 * cript2/decript2 shift characters at odd and even positions by two one-digit keys. The keys are
 * written into the output so the decoder can read them back. cript takes its keys from the clock's
 * seconds; cript2 uses fixed keys and can spell its result as three-digit codes. The Mid and Left
 * helpers count positions from 0.
 */
package it.dornetro.ibs.library;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IBSLibCriptoVB6 {

    /**
     * Lookup table for CryptProxy: a character with code c maps to the table character at index
     * c-1.
     */
    public static String CryptS = ";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;m§b&cxzlkjhgf("
            + "sa#oiuytrewq:98-654321QWERTY<IO'ZXCVBN%ASDFGHJ]L£$M+@p=!7_?|>ç"
            + "n[K*°0.^d)vPU";

    public static String CryptS2 = ";mb&cxzlkjhgf(sa#oiuytrewq:98-654321QWERTY"
            + "<IO'ZXCVBN%ASDFGHJ]L£M+@p=!7_?|>n[K*°0.^d)vPU";

    public static String CryptProxy(String input) {
        String u = "";
        int n = 0;
        String x = "";
        int lds = 0;
        lds = Len(CryptS);
        for (n = 0; n < Len(input); n++) {
            // Only codes from 34 up to the table length are substituted; for example a space (code
            // 32) gives 31 < 33, so it is kept and written as "1 ".
            if (Asc(Mid((input + " "), n, 1)) - 1 < lds
                    && (Asc(Mid((input + " "), n, 1))) - 1 >= 33) {
                x = "0" + Mid(CryptS, (Asc(Mid((input + " "), n, 1)) - 1), 1);
            } else {
                x = "1" + Mid(input, n, 1);
            }
            // Prepending reverses the order of the pairs, so the output has twice the input length
            // with the last character first.
            u = x + u;
        }
        return u;

    }

    /**
     * Expects the pair format from CryptProxy; an odd length makes Mid read past the end and
     * throw.
     */
    public static String DecryptProxy(String input) {
        String u = "";
        int n = 0;
        String x = "";
        for (n = 0; n < Len(input); n += 2) {
            x = Mid(input, n, 2);
            String app = Left(x, 1);

            if (app.equals("0")) {
                // Recovers the code as the first index of the character in CryptS plus one, so it
                // matches the input only when that first index is c-1.
                u = (Chr(InStr(CryptS, Mid(x, 1, 1)) + 1))
                        + u;
            }
            if (app.equals("1")) {
                u = Mid(x, 1, 1)
                        + u;
            }
        }
        return u;
    }

    public static String cript(String text) {
        String ee = "";

        SimpleDateFormat format = new SimpleDateFormat("hhmmss");
        Date date = new Date();
        String t = format.format(date);

        int s1 = 0;
        int s2 = 0;
        int n = 0;

        // Index 5 of "hhmmss" is the last digit of the seconds and index 4 is the tens digit; zero
        // is replaced so that each key is one nonzero digit.
        s1 = Val(Mid(t, 5, 1));
        if ((s1 == 0)) {
            s1 = 9;
        }
        s2 = Val(Mid(t, 4, 1));
        if ((s2 == 0)) {
            s2 = 7;
        }
        // A key at or above the text length would make Left fail later, so it drops to 0 and
        // leaves even positions unshifted.
        if ((s1 >= Len(text))) {
            s1 = 0;
        }
        for (n = 1; n <= Len(text); n++) {
            if (n % 2 > 0) {
                ee = ee + (Chr(Asc(Mid(text, n - 1, 1)) - s2));
            } else {
                ee = ee + (Chr(Asc(Mid(text, n - 1, 1)) + s1));

            }
        }

        // Short results are padded to nine characters; decript uses the trimmed input length to
        // remove this padding.
        if ((Len(ee) < 10)) {
            ee = ee + Space(9 - Len(ee));
        }

        // For example, "abc" at 47 seconds gives s1=0 and s2=4, so the shifted text is "]b_" plus
        // padding and the output is "04]b_" followed by six spaces.
        ee = Trim(str(s1)) + Left(ee, s1)
                + Trim(str(s2)) + Mid(ee, s1);

        return ee;

    }

    public static String decript(String text) {

        String ee = "";
        String t = "";
        int s1 = 0;
        int s2 = 0;
        int n = 0;

        ee = "";
        if (!Trim(text).equals("")) {
            t = text;
            // Reads the first key from the leading digit, then takes the second key from the
            // position where cript inserted it after the first s1 characters, and removes both.
            s1 = Val(Mid(t, 0, 1));
            t = Mid(t, 1);
            s2 = Val(Mid(t, s1, 1));
            t = Mid(t, 0, s1) + Mid(t, s1 + 1);
            ee = "";
            for (n = 1; n <= Len(t); n++) {
                if (n % 2 > 0) {
                    ee = ee + (Chr(Asc(Mid(t, n - 1, 1)) + s2));
                } else {
                    ee = ee + (Chr(Asc(Mid(t, n - 1, 1)) - s1));
                }
            }
            if ((Len(ee) < 10)) {
                // Trimmed input length minus the two key digits is the original length; for
                // "04]b_" plus spaces that is 5-2=3, giving back "abc".
                ee = Left(ee, Len(Trim(text)) - 2);
            }

        } else {
            ee = "";
        }

        return ee;

    }

    /**
     * Mode 0 encodes and mode 1 decodes; any other mode returns an empty string.
     */
    public static String IBScript(String text, int mode) {
        String ee = "";

        switch (mode) {
            case 0:
                ee = cript(text);
                break;
            case 1:
                ee = decript(text);
                break;
        }

        return ee;

    }

    public static String cript2(String text, int tu) {
        String ee = "";

        SimpleDateFormat format = new SimpleDateFormat("hhmmss");
        Date date = new Date();
        String t = format.format(date);

        int s1 = 0;
        int s2 = 0;
        int n = 0;

        s1 = 4;
        s2 = 6;
   
        // Loops over the first Len(Trim(text)) characters of the untrimmed text, shifting odd
        // positions down by 6 and even ones up by 4, so 'A' (65) in first place becomes ';' (59).
        for (n = 1; n <= Len(Trim(text)); n++) {
            if (n % 2 > 0) {

                ee = ee + (Chr(Asc(Mid(text, n - 1, 1)) - s2));
            } else {
                ee = ee + (Chr(Asc(Mid(text, n - 1, 1)) + s1));

            }
        }

        // The prefix "46" stores the keys so decript2 can read them from the first two characters.
        ee = str(s1) + str(s2) + ee;
        if (tu > 0) {
            t = ee;
            ee = "";
            // each character becomes its three-digit character code
            for (n = 1; n <= Len(t); n++) {
                // Mid without a count returns the rest, and Asc reads only its first character;
                // Right keeps the last three digits, so 52 becomes "052".
                ee = ee + Right("000" + str(Asc(Mid(t, n - 1))), 3);
            }

        }

        return ee;

    }

    public static String decript2(String text, int tu) {

        String ee = "";
        String t = "";
        int s1 = 0;
        int s2 = 0;
        int n = 0;

        ee = "";
        if (tu > 0) {
            t = text;
            text = "";
            // rebuild the characters from their three-digit codes
            for (n = 1; n <= Len(t); n += 3) {
                text = text + Chr(Val(Mid(t, n - 1, 3)));
            }
        }

        t = text;
        // Keys come from the first two characters, which works because cript2's keys are single
        // digits.
        s1 = Val(Mid(t, 0, 1));
        s2 = Val(Mid(t, 1, 1));
        t = Mid(t, 2);

        ee = "";
        for (n = 1; n <= Len(t); n++) {
            if (n % 2 > 0) {
                ee = ee + (Chr(Asc(Mid(t, n - 1, 1)) + s2));
                
            } else {
                ee = ee + (Chr(Asc(Mid(t, n - 1, 1)) - s1));
            }
        }

        return ee;

    }

    public static String IBScript2(String text, int mode, int tu) {
        String ee = "";

        switch (mode) {
            case 0:
                ee = cript2(text, tu);
                break;
            case 1:
                ee = decript2(text, tu);
                break;
        }
        return ee;

    }

    // utilities
    public static int Val(String text) {
        // Reads a leading number: whitespace is skipped, a sign is allowed before any digit, one
        // dot is kept, and the first other character stops the scan. For example, " 4x" gives 4,
        // "1.9" gives 1 because it truncates, and text with no digit gives 0.
        StringBuilder validStr = new StringBuilder();
        boolean seenDot = false;
        boolean seenDigit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '.') && (!seenDot)) {
                seenDot = true;
                validStr.append(c);
            } else {
                if (((c == '-') || (c == '+')) && (!seenDigit)) {
                    validStr.append(c);
                } else if (Character.isDigit(c)) {
                    seenDigit = true;
                    validStr.append(c);
                } else if (!Character.isWhitespace(c)) {
                    break;
                }
            }
        }
        int val;

        if (!seenDigit) {
            val = 0;
        } else {
            val = (int) Double.parseDouble(validStr.toString());
        }
        return val;

    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    public static String Trim(String text) {
        return text.trim();
    }

    public static String Space(int n) {
        String tmp = "";

        for (int i = 0; i < n; i++) {
            tmp = tmp + " ";
        }

        return tmp;
    }

    public static int Asc(String text) {
        return text.charAt(0);
    }

    public static int Asc(char c) {
        return c;
    }

    public static char Chr(int code) {
        return (char) code;
    }

    public static String Mid(String text, int inizio) {
        return text.substring(inizio);
    }

    /**
     * Positions are 0-based: Mid("abc", 1, 1) is "b"; a range past the end throws.
     */
    public static String Mid(String text, int inizio, int conta) {
        return text.substring(inizio, inizio + conta);
    }

    public static int InStr(String text, String search) {
        return text.indexOf(search);
    }

    public static int Len(String text) {
        return text.length();
    }

    /**
     * Throws if pos is negative or past the end.
     */
    public static String Left(String text, int pos) {
        return text.substring(0, pos);
    }

    /**
     * Clamps the count, so asking for more characters than exist returns the whole text.
     */
    public static String Right(String text, int pos) {
        return text.substring(Math.min(text.length(), Math.max(0, text.length() - pos)));
    }

}
