/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager (no served artifact holds it):
 * only the members the program calls. Colours, fonts and images are made once and kept.
 */
package org.eclipse.wb.swt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<RGB, Color> colori = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<String, Image> immagini = new HashMap<>();

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return colori.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getCurrent(), rgb));
	}

	public static Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '|' + height + '|' + style,
				k -> new Font(Display.getCurrent(), new FontData(name, height, style)));
	}

	/** The image of the file, or a blank 16x16 image when the file is missing or unreadable. */
	public static Image getImage(String path) {
		return immagini.computeIfAbsent(path, p -> {
			if (new File(p).isFile()) {
				try {
					return new Image(Display.getCurrent(), p);
				} catch (RuntimeException e) {
					// not an image: blank below
				}
			}
			return new Image(Display.getCurrent(), 16, 16);
		});
	}
}
