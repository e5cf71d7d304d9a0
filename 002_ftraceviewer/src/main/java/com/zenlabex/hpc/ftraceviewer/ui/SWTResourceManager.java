package com.zenlabex.hpc.ftraceviewer.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colors and fonts shared by the widgets. Each one is made once and kept for the life of the
 * display, so callers must not dispose them.
 */
public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static final Map<FontData, Font> fonts = new HashMap<FontData, Font>();

	/**
	 * System colors belong to the display and are never disposed.
	 */
	public static Color getColor(int systemColorID) {
		return Display.getDefault().getSystemColor(systemColorID);
	}

	public static Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getDefault(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public static Font getFont(String name, int size, int style) {
		FontData fontData = new FontData(name, size, style);
		Font font = fonts.get(fontData);
		if (font == null) {
			font = new Font(Display.getDefault(), fontData);
			fonts.put(fontData, font);
		}
		return font;
	}
}
