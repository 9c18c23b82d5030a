// The project's own copy of the WindowBuilder-generated helper that its dialogs use (images, fonts, colours).
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Caches the images and fonts the dialogs ask for, so that each is made once.
 * Works on the UI thread.
 */
public class SWTResourceManager {
	/**
	 * Each map holds one resource per key for the life of the class, so repeated lookups return
	 * the same object.
	 */
	private static Map<String, Image> m_classImageMap = new HashMap<String, Image>();
	private static Map<String, Font> m_fontMap = new HashMap<String, Font>();
	private static Image m_missingImage;

	/** the system colour with the given SWT.COLOR_* id */
	public static Color getColor(int systemColorID) {
		// Display.getCurrent is null off the UI thread, so this call throws there.
		Display display = Display.getCurrent();
		return display.getSystemColor(systemColorID);
	}

	/**
	 * The image at path, resolved like Class.getResourceAsStream (relative to the
	 * class's package, or absolute with a leading '/'); a small red square when
	 * there is none.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		// The class name is part of the key because a relative path resolves against that class's
		// package, so the same path can name different images.
		String key = clazz.getName() + '|' + path;
		Image image = m_classImageMap.get(key);
		if (image == null) {
			image = getImage(clazz.getResourceAsStream(path));
			// A failed lookup caches the missing image too, so the resource is not looked up again
			// under this key.
			m_classImageMap.put(key, image);
		}
		return image;
	}

	/**
	 * An absent or undecodable stream gives the missing image; the stream is closed in every case.
	 */
	private static Image getImage(InputStream stream) {
		if (stream == null)
			return getMissingImage();
		try {
			return new Image(Display.getCurrent(), stream);
		} catch (Exception e) {
			return getMissingImage();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	private static Image getMissingImage() {
		if (m_missingImage == null) {
			// Made once, 10 by 10 pixels, and shared by every failed lookup.
			m_missingImage = new Image(Display.getCurrent(), 10, 10);
			GC gc = new GC(m_missingImage);
			gc.setBackground(getColor(SWT.COLOR_RED));
			gc.fillRectangle(0, 0, 10, 10);
			// The GC is freed once the square is painted; the image stays cached.
			gc.dispose();
		}
		return m_missingImage;
	}

	/** a font with the given name, height (points) and SWT style */
	public static Font getFont(String name, int height, int style) {
		// For example "Arial|10|0" for Arial, 10 points, SWT.NORMAL.
		String key = name + '|' + height + '|' + style;
		Font font = m_fontMap.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), new FontData(name, height, style));
			m_fontMap.put(key, font);
		}
		return font;
	}
}
