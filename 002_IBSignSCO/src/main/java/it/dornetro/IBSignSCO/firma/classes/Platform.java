package it.dornetro.IBSignSCO.firma.classes;

import org.apache.commons.lang3.SystemUtils;

/**
 * Cartella di sistema delle librerie (middleware dei dispositivi di firma)
 */
public class Platform {

	public static String getSystemLibDir() {
		if (SystemUtils.IS_OS_WINDOWS)
			return System.getenv("SystemRoot") + "\\System32";
		return "/usr/lib";
	}
}
