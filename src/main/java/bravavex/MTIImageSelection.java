package bravavex;

import connection.ConnectionServer;

import de.synetia.mtijava.util.Colours;
import de.synetia.mtijava.util.XML;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import objects.MTIKoordinaten;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Zeigt ein Bild mit Bereichen: den Bereich des Formulars (koord), der sich mit der Maus neu
 * aufziehen lässt, und bei einer FW-Seite die gespeicherten Bereiche ihrer Zeilen mit ihrer
 * Nummer. Für den Druck legt print die Seite mit Titel, Feldern und Bild aus.
 */
public class MTIImageSelection extends JComponent {
	private static final long serialVersionUID = 1L;
	/** Druckbare Breite in Punkt, auf die das Bild beim Drucken skaliert wird. */
	private static final int PRINTWIDTH = 450;
	/**
	 * Height of one printed text line in points; the image starts half a line (7) below the last
	 * line.
	 */
	private static final int LINE = 15;
	private static final Font TITLE = new Font("Helvetica", Font.BOLD, 12);
	private static final Font TEXT = new Font("Helvetica", Font.PLAIN, 10);

	private BufferedImage image;
	private MTIKoordinaten koord;
	private Color col;
	private Element page;
	/**
	 * Solid two-point frame; the second constructor replaces it with a dashed one.
	 */
	private Stroke stroke = new BasicStroke(2);
	private List<MTIKoordinaten> areas = new ArrayList<MTIKoordinaten>();
	private Point start;

	/**
	 * Mit fromPage wird das Bild des PATH-Items der Seite geladen, sonst wird image gezeigt.
	 */
	public MTIImageSelection(BufferedImage image, MTIKoordinaten koord, Color col, boolean fromPage,
			Element page, ConnectionServer cnct) throws IOException {
		this.image = image;
		this.koord = koord;
		this.col = col;
		this.page = page;
		if (page != null) {
			// With several PATH items the last one read decides the image.
			for (Element item : XML.getChildrenElementList(page, "Item")) {
				if (fromPage && "PATH".equals(item.getAttribute("StyleName"))) {
					this.image = ImageIO.read(cnct.getURL(XML.getChildText(item, "C")));
				}
			}
			// Areas are read even when the image is passed in, so a page's stored areas show on
			// any image.
			readAreas();
		}
		init();
	}

	public MTIImageSelection(BufferedImage image, int width, float dash, float gap) {
		this.image = image;
		// The dash pattern alternates dash and gap lengths; 10 is the miter limit.
		this.stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
				new float[] { dash, gap }, 0f);
		init();
	}

	private void init() {
		if (image != null) {
			setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		}
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// start is kept for the drag, so the rectangle always spans from the press point
				// to the current point.
				start = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				setArea(start, e.getPoint());
			}

			public void mouseReleased(MouseEvent e) {
				setArea(start, e.getPoint());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * Die Zeilen einer FW-Seite mit X1, Y1, X2, Y2 und SEQ werden als gespeicherte Bereiche gelesen.
	 */
	private void readAreas() {
		// The position of a name among the Items is the index of its cell in every row, e.g. X1 as
		// third Item reads the third C of each R.
		List<String> names = new ArrayList<String>();
		for (Element item : XML.getChildrenElementList(page, "Item")) {
			names.add(item.getAttribute("Name"));
		}
		int x1 = names.indexOf("X1");
		int y1 = names.indexOf("Y1");
		int x2 = names.indexOf("X2");
		int y2 = names.indexOf("Y2");
		int seq = names.indexOf("SEQ");
		// Without all five columns no areas are drawn.
		if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0 || seq < 0) {
			return;
		}
		// getElementsByTagName finds R elements at any depth below the page.
		NodeList rows = page.getElementsByTagName("R");
		for (int i = 0; i < rows.getLength(); i++) {
			List<Element> cells = XML.getChildrenElementList((Element) rows.item(i), "C");
			MTIKoordinaten area = new MTIKoordinaten();
			// A row with too few cells or a non-numeric cell throws and ends the constructor.
			area.setX1(Integer.parseInt(XML.getTextValue(cells.get(x1))));
			area.setY1(Integer.parseInt(XML.getTextValue(cells.get(y1))));
			area.setX2(Integer.parseInt(XML.getTextValue(cells.get(x2))));
			area.setY2(Integer.parseInt(XML.getTextValue(cells.get(y2))));
			area.setSeq(Integer.parseInt(XML.getTextValue(cells.get(seq))));
			areas.add(area);
		}
	}

	/**
	 * Der aufgezogene Bereich wird in koord und in dessen Felder X1..Y2 übernommen.
	 */
	void setArea(Point from, Point to) {
		// Ordering with min and max keeps X1<=X2 and Y1<=Y2 whatever the drag direction: from
		// 130,90 to 30,40 gives 30 40 130 90.
		if (koord == null) {
			koord = new MTIKoordinaten();
		}
		koord.setX1(Math.min(from.x, to.x));
		koord.setY1(Math.min(from.y, to.y));
		koord.setX2(Math.max(from.x, to.x));
		koord.setY2(Math.max(from.y, to.y));
		// Fields are null when the area has no text fields; then only koord changes.
		setFieldText(koord.getX1Field(), koord.getX1());
		setFieldText(koord.getY1Field(), koord.getY1());
		setFieldText(koord.getX2Field(), koord.getX2());
		setFieldText(koord.getY2Field(), koord.getY2());
		repaint();
	}

	private void setFieldText(MTITextField field, int value) {
		if (field != null) {
			field.setText(String.valueOf(value));
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Works on a copy so stroke and colour don't stay on the Graphics Swing passes in.
		Graphics2D g2 = (Graphics2D) g.create();
		if (image != null) {
			g2.drawImage(image, 0, 0, null);
		}
		g2.setStroke(stroke);
		// Stored areas come first so the current selection is drawn on top.
		for (MTIKoordinaten area : areas) {
			// The colour follows the area's number, so a number keeps its colour across pages.
			g2.setColor(Colours.getColor(area.getSeq()));
			drawArea(g2, area);
			// Places the number just inside the area's top-left corner.
			g2.drawString(String.valueOf(area.getSeq()), area.getX1() + 3, area.getY1() + 12);
		}
		if (koord != null) {
			g2.setColor(col != null ? col : Color.RED);
			drawArea(g2, koord);
		}
		g2.dispose();
	}

	private void drawArea(Graphics2D g2, MTIKoordinaten area) {
		// Width and height are only positive while X1<=X2 and Y1<=Y2.
		g2.drawRect(area.getX1(), area.getY1(), area.getX2() - area.getX1(), area.getY2() - area.getY1());
	}

	/**
	 * Druckt die Seite ab y: Titel, je Item eine Zeile "Überschrift: Wert" und das Bild in der
	 * druckbaren Breite.
	 * 
	 * @return das y unter der Seite
	 */
	public int print(Graphics g, int y) {
		return layout(g, y);
	}

	/**
	 * Wie print, ohne zu zeichnen, damit MTIPrint die Seitenumbrüche bestimmen kann.
	 */
	public int countLines(int y) {
		return layout(null, y);
	}

	/**
	 * One routine for drawing and counting, so page breaks use exactly the heights that are drawn;
	 * g null means measure only.
	 */
	private int layout(Graphics g, int y) {
		if (page != null) {
			String title = XML.getChildText(page, "Title");
			// An empty title takes no line.
			if (!title.equals("")) {
				y += LINE;
				if (g != null) {
					g.setFont(TITLE);
					g.drawString(title, 0, y);
				}
			}
			for (Element item : XML.getChildrenElementList(page, "Item")) {
				// The PATH item is the image, printed below and not as a text line.
				if ("PATH".equals(item.getAttribute("StyleName"))) {
					continue;
				}
				y += LINE;
				if (g != null) {
					g.setFont(TEXT);
					g.drawString(XML.getChildText(item, "H") + ": " + XML.getChildText(item, "C"), 0, y);
				}
			}
		}
		if (image != null) {
			// Keeps the aspect ratio at PRINTWIDTH: 800x600 prints 450 wide and 337 high (integer
			// division).
			int height = image.getHeight() * PRINTWIDTH / image.getWidth();
			y += LINE / 2;
			if (g != null) {
				g.drawImage(image, 0, y, PRINTWIDTH, height, null);
			}
			y += height;
		}
		return y;
	}
}
