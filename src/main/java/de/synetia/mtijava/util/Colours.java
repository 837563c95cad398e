package de.synetia.mtijava.util;

import java.awt.Color;

/**
 * Die Farben der Oberfläche.
 */
public abstract class Colours {

	public static final Color DARKRED = new Color(139, 0, 0);
	public static final Color HKBLUE = new Color(0, 70, 140);
	public static final Color MYBLUE = new Color(0, 51, 153);
	public static final Color RUTBLUE = new Color(0, 120, 200);
	public static final Color LINECOLOUR = new Color(200, 200, 200);
	public static final Color BACKGROUND = Color.WHITE;
	public static final Color LIGHTBACKGROUND = new Color(235, 240, 250);
	public static final Color SELECTED = new Color(255, 225, 140);
	public static final Color LIMEGREEN = new Color(50, 205, 50);
	public static final Color GOLD = new Color(255, 215, 0);
	public static final Color BLUE = Color.BLUE;

	/**
	 * getColor picks by index, so reordering changes the colour of every numbered area.
	 */
	private static final Color[] MARKS = { Color.RED, LIMEGREEN, BLUE, GOLD, Color.MAGENTA, Color.CYAN, Color.ORANGE };

	/**
	 * Farbe der Seitenüberschrift: die Mandanten rut, chn und hkg in RUTBLUE, alle anderen in MYBLUE.
	 */
	public static Color getH1Color(String mandant) {
		// mandant must not be null; the comparison is case-sensitive.
		if (mandant.equals("rut") || mandant.equals("chn") || mandant.equals("hkg")) {
			return RUTBLUE;
		}
		return MYBLUE;
	}

	/**
	 * Farbe der Trennlinien, wie die Überschrift des Mandanten.
	 */
	public static Color getSEPColor(String mandant) {
		return getH1Color(mandant);
	}

	/**
	 * Rahmenfarbe zur Nummer eines Bereichs; die Farben wiederholen sich.
	 */
	public static Color getColor(int number) {
		// Seven colours repeat: 3 and 10 both give GOLD, and abs maps -3 to GOLD as well.
		return MARKS[Math.abs(number) % MARKS.length];
	}
}
