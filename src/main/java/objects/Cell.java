/*
 * Represents one table cell built from XML row and item elements, and turns it into a Swing panel
 * for display. The constructor fixes a width from the type. getCellPanel chooses the component by
 * type, places it by alignment, shades it by row parity and selection, and finally sets borders
 * from the row element. Selection is changed from outside and shows only when getCellPanel is
 * called again.
 */
package objects;

import de.synetia.mtijava.util.Colours;
import de.synetia.mtijava.util.Utility;
import de.synetia.mtijava.util.XML;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import layout.GBC;

import org.w3c.dom.Element;

public class Cell {
	private String value;
	private boolean selected = false;
	private String link;
	private CellType cellType;
	private int zeilenAnzahl;
	private int width;
	private int alignment = LEFT;
	private boolean openFile = false;
	private MTIKoordinaten koord;
	private int row;
	private Element rowEl;
	private Element itemEl;

	/**
	 * Type given by the constructor's caller; getCellPanel may replace it with PT from the row
	 * element.
	 */
	public static enum CellType {
		HYPERLINK, EMAIL, INET, IMAGE, IMAGELINK, IMAGEFILE, BOOLEAN, MENU, KOORD, MENUK, DEFAULT, SEQ, PT, PH, PS;
	}

	/**
	 * Alignment codes compared in getCellPanel; any other value is handled like LEFT.
	 */
	public static int LEFT = 0;
	public static int RIGHT = 1;
	public static int CENTER = 2;
	boolean y2 = false;
	/**
	 * Target image height in pixels, held as text; empty means images keep their size.
	 */
	String height = "";

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * Each constructor starts with one line and sets the width at once from the type and value
	 * given.
	 */
	public Cell(String value, CellType type, int alignment, Element itemEl, Element rowEl) {
		this.value = value;
		this.cellType = type;
		this.zeilenAnzahl = 1;
		this.alignment = alignment;
		this.itemEl = itemEl;
		this.rowEl = rowEl;
		setCellWidth();
	}

	public Cell(String value, MTIKoordinaten koord, CellType type, int alignment, int row, boolean y2,
	        Element itemEl, Element rowEl) {
		this.value = value;
		this.koord = koord;
		this.cellType = type;
		this.zeilenAnzahl = 1;
		this.alignment = alignment;
		this.row = row;
		this.y2 = y2;
		this.itemEl = itemEl;
		this.rowEl = rowEl;
		setCellWidth();

	}

	public Cell(String value, String link, CellType type, int alignment, boolean openFile, Element itemEl,
	        Element rowEl) {
		this.value = value;
		this.link = link;
		this.cellType = type;
		this.zeilenAnzahl = 1;
		this.alignment = alignment;
		this.openFile = openFile;
		this.itemEl = itemEl;
		this.rowEl = rowEl;
		setCellWidth();
	}

	/**
	 * Builds a new panel on every call; row only picks the stripe colour, and rowEl must be set
	 * because its Type attribute is read first.
	 */
	public JPanel getCellPanel(int row) {

		JComponent comp = new JLabel();
		JPanel panel = new JPanel(new GridBagLayout());
		JLabel label = null;
		// Changing the field makes PT stick for later calls and for getType.
		if (rowEl.getAttribute("Type").equals("PT")) {
			cellType = CellType.PT;
		}

		if (cellType == CellType.HYPERLINK || cellType == CellType.EMAIL || cellType == CellType.INET) {

			label = new JLabel("<html><font size=\"3\" color=\"#0B0B61\"><u>" + getValue() + "</u></font></html>");
		} else if (cellType == CellType.IMAGE || cellType == CellType.IMAGELINK || cellType == CellType.MENU
		        || cellType == CellType.MENUK) {
			System.err.println(getValue() + " Wert " + cellType);
			// Image-like types load their icon using the cell's value.
			ImageIcon imageIcon = Utility.imageFromServer(getValue());
			String height = getHeight();
			// Scales to the given height and keeps the aspect ratio, e.g. height "40" on an icon
			// 20 wide and 80 high gives factor 0.5 and a 10 by 40 image.
			if (!"".equals(height)) {
				float newH = Integer.parseInt(height);
				Image img = imageIcon.getImage();
				float w = imageIcon.getIconWidth();
				float h = imageIcon.getIconHeight();
				float factor = newH / h;
				w = factor * w;
				h = factor * h;
				Image newimg = img.getScaledInstance((int) w, (int) h, Image.SCALE_SMOOTH);
				imageIcon = new ImageIcon(newimg);
			}
			label = new JLabel(imageIcon);
		} else if (cellType.equals(CellType.BOOLEAN)) {
			JCheckBox box = new JCheckBox();
			// Ticked when the cell is selected or its trimmed value is exactly true.
			if (selected || "true".equals(getValue())) {
				box.setSelected(true);
			}
			comp = box;
		} else if (cellType.equals(CellType.PT)) {
			label = new JLabel();
			Border b = BorderFactory.createLineBorder(Colours.MYBLUE, 1);
			label.setBorder(b);

		} else if (cellType.equals(CellType.PH)) {
			// Right alignment adds a trailing space inside the text; centre and left give the same
			// markup and differ only in how the panel places the label.
			if (getAlignment() == RIGHT) {
				label = new JLabel("<html><font size=\"3\"><b>" + getValue() + " " + "</b></font></html>");
			} else if (getAlignment() == CENTER) {
				label = new JLabel("<html><font size=\"3\"><b>" + getValue() + "</b></font></html>");
			} else {
				label = new JLabel("<html><font size=\"3\"><b>" + getValue() + "</b></font></html>");
			}

		} else {
			if (getAlignment() == RIGHT) {
				label = new JLabel("<html><font size=\"3\">" + getValue() + " " + "</font></html>");
			} else if (getAlignment() == CENTER) {
				label = new JLabel("<html><font size=\"3\">" + getValue() + "</font></html>");
			} else {
				label = new JLabel("<html><font size=\"3\">" + getValue() + "</font></html>");
			}
		}
		// For BOOLEAN no label is made, so the check box stays as the component.
		if (label != null) {
			comp = label;
		}
		// With zero horizontal weight GridBagLayout centres the grid, so the WEST anchor does not
		// push the component left; right uses EAST with full weight, and left stretches it across
		// the width.
		if (getAlignment() == CENTER) {
			panel.add(comp, new GBC(0, 0).setAnchor(GBC.WEST).setWeight(0.0, 1.0).setFill(GBC.VERTICAL));
		} else if (getAlignment() == RIGHT) {
			panel.add(comp, new GBC(0, 0).setAnchor(GBC.EAST).setWeight(1.0, 1.0).setFill(GBC.VERTICAL));
			// PH header text gets no 10 pixel right gap, unlike other right-aligned cells.
			if (!cellType.equals(CellType.PH))
				comp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		} else {
			panel.add(comp, new GBC(0, 0).setAnchor(GBC.WEST).setWeight(1.0, 1.0).setFill(GBC.HORIZONTAL));
		}
		// Even rows get the light stripe; selection overrides either colour.
		if (row % 2 == 0) {
			panel.setBackground(Colours.LIGHTBACKGROUND);
		} else {
			panel.setBackground(Colours.BACKGROUND);
		}
		if (selected) {
			panel.setBackground(Colours.SELECTED);
		}

		// The row's first C element holds an integer colour code, and its 2 pixel border replaces
		// any earlier border.
		if (cellType == CellType.MENUK) {
			Element rEl = getRowEl();
			Element cEl = XML.getFirstElementByTagname(rEl, "C");
			String txt = XML.getTextValue(cEl);
			comp.setBorder(new LineBorder(Colours.getColor(Integer.parseInt(txt)), 2));
		}

		// Borders set here replace the MENUK or right-gap borders; a missing row element or attr
		// attribute leaves the border unchanged.
		String attrTxt = "";
		Element rowEl = getRowEl();
		if (rowEl != null && rowEl.hasAttribute("attr")) {
			attrTxt = rowEl.getAttribute("attr");
		}
		if (attrTxt.equals("G")) {
			comp.setBorder(new LineBorder(Colours.LIMEGREEN));
		} else if (attrTxt.equals("Y")) {
			comp.setBorder(new LineBorder(Colours.GOLD));
		}
		if (attrTxt.equals("B")) {
			comp.setBorder(new LineBorder(Colours.BLUE));
		} else if (attrTxt.equals("R")) {
			comp.setBorder(new LineBorder(Color.RED));
		}

		return panel;
	}

	public boolean isY2() {
		return y2;
	}

	public void setY2(boolean y2) {
		this.y2 = y2;
	}

	public MTIKoordinaten getKoord() {
		return koord;
	}

	public void setKoord(MTIKoordinaten koord) {
		this.koord = koord;
	}

	public int getMaxWidth() {
		return width;
	}

	public void setMaxWidth(int width) {
		this.width = width;
	}

	public String getLink() {
		return link;
	}

	public CellType getType() {
		return cellType;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getAlignment() {
		return alignment;
	}

	public Element getRowEl() {
		return rowEl;
	}

	public void setRowEl(Element rowEl) {
		this.rowEl = rowEl;
	}

	public Element getItemEl() {
		return itemEl;
	}

	public void setItemEl(Element itemEl) {
		this.itemEl = itemEl;
	}

	/**
	 * Trims on every call, so the stored value must not be null; setValue stores the raw string.
	 */
	public String getValue() {
		return value.trim();
	}

	public int getZeilenAnzahl() {
		return zeilenAnzahl;
	}

	public void setZeilenAnzahl(int zeilenAnzahl) {
		this.zeilenAnzahl = zeilenAnzahl;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Width is set only here, at construction, so later setValue or setCellType calls leave it
	 * unchanged.
	 */
	private void setCellWidth() {
		switch (this.cellType) {

			case IMAGE:
			case IMAGELINK:
			case IMAGEFILE:

			case MENU:
			case MENUK:
				this.width = 20;
				break;
			default:
				this.width = Utility.strWidth(value);
				break;
		}

	}

	public boolean openFile() {
		return openFile;
	}

	public void setCellType(CellType type) {
		cellType = type;
	}

	public void setValue(String value) {
		this.value = value;

	}

}
