package de.synetia.mtijava.util;

import java.awt.FontMetrics;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public abstract class Utility {
	
    public enum Link {
    	MENU,
    	SEARCH,
    	AUSWAHL,
    	DEFAULT
    	;
    }	
	
	/**
	 * ImageIcon aus URL erzeugen.
	 * @param urlString
	 * @return ImageIcon
	 */
	public static ImageIcon imageFromServer(String urlString) {
		URL imgURL = null;
		try {
			// An invalid URL is printed and gives an empty icon.
			imgURL = new URL(urlString);
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
			return new ImageIcon();
		}

		return new ImageIcon(imgURL);
	}	
    
	/**
	 * Bestimmung der Pixel-Breite eines Strings.
	 * @param str
	 * @return Anzahl Pixel
	 */
	public static int strWidth(String str) {
	    // A fresh JLabel supplies the default label font, so the width is measured for that font
	    // and not for any font set on another component.
	    JLabel label = new JLabel();
	    FontMetrics fm = label.getFontMetrics(label.getFont());
	    int textWidth = fm.stringWidth(str);
	    return textWidth;
	}	

    /**
     * Bytes des Strings (Standard-Kodierung) als UTF-8 neu interpretieren.
     * @param str
     * @return neu dekodierter String, bei Fehler der Original-String
     */
    public static String toUtf8(String str) {
    	String newStr = str;
	    try {
	        // getBytes() uses the platform default charset, so the result only differs from the
	        // input when that default is not UTF-8.
	        newStr = new String(str.getBytes(), "UTF-8");
	        return newStr;
	    } 
	    catch (UnsupportedEncodingException e) {
	        return str;
	    }    	
    }	
}
