/*
 * Extracts every entry of a zip file under a destination folder, streaming each file through one
 * shared 8 KB buffer and creating parent folders as needed.
 */
package it.dornetro.ibs.classes.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Estrae un archivio zip in una cartella
 */
public class IBUnzip {

	public void unzip(String zipFile, String destDir) throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(destDir, entry.getName());
				// An entry whose resolved path leaves destDir, such as ../x, stops the whole
				// extraction; the added separator keeps a sibling folder like /out2 from passing
				// as /out.
				if (!f.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator))
					throw new IOException("Voce fuori dalla cartella di destinazione: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					int n;
					while ((n = zin.read(buffer)) != -1)
						out.write(buffer, 0, n);
				}
			}
		}
	}
}
