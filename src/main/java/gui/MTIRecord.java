/*
 * Builds the Swing panel for one server page held as a DOM element, picking the layout from the
 * page type and turning each Item element into a label plus an input or display component. The
 * constructor works out the page type and the label widths, then hands off to drawRecord,
 * getTopInputPanel or drawImagePanel. drawRecord walks the items and passes each to addToPanel,
 * which calls getComp for the widget and, for items with a D child, innerPanel, which calls
 * drawRecord again for the nested form. The walk and the recursion share the currentEl field, so
 * innerPanel saves and restores it around the nested call. Buttons post the form through
 * FormularAction, and lookForErrorMessage marks fields named in a server reply.
 */
package gui;

import connection.ConnectionServer;

import de.synetia.mtijava.util.Colours;
import de.synetia.mtijava.util.Utility;
import de.synetia.mtijava.util.XML;

import interfaces.Formular;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

import layout.GBC;
import layout.WrapLayout;

import objects.MTIKoordinaten;
import objects.MTIList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import bravavex.MTICheckBox;
import bravavex.MTICheckPanel;
import bravavex.MTIComboBox;
import bravavex.MTIImageSelection;
import bravavex.MTIRadio;
import bravavex.MTITextArea;
import bravavex.MTITextField;

/**
 * One panel per page element; the page type stored in ptype decides which widgets are editable and
 * which buttons appear.
 */
public class MTIRecord extends JPanel {
	private ConnectionServer cnct;
	private Element page; // Pointer auf die derzeitige Transaktion

	/**
	 * Set when the user cancels an error dialog, so the remaining messages of the same reply raise
	 * no further dialogs; lookForErrorMessage clears it before and after each reply.
	 */
	boolean stop = false; // stoppt die Ausgabe weiterer Fehlermeldungen

	/**
	 * When true, layout panels get coloured line borders so their cells can be seen.
	 */
	public boolean debugBorder = false; // Rahmen zum Debuggen anzeigen

	/**
	 * Created only for EC, EI and FW pages; fieldPanel and labelPanel store the X1, X2, Y1, Y2 and
	 * SEQ values in it only when it is non-null.
	 */
	private MTIKoordinaten koord;
	private MTIFrame mti;
	/**
	 * Last item element handled by addToPanel; drawRecord resumes its sibling walk from here, so
	 * nested drawRecord calls must restore it.
	 */
	private Element currentEl;
	/**
	 * Label width from getMaxWidth1 and getMaxWidth2; addLabelToPanel uses the larger of the two
	 * so headings line up across columns.
	 */
	private int max1;
	private int max2;
	/**
	 * Set once in setPageType and read by getComp, hasOkButton, isHead and isTopInput while the
	 * panel is built.
	 */
	private PageType ptype;
	private int yOuter;
	private int xOuter;
	private boolean first;

	private static final long serialVersionUID = 1L;

	/**
	 * Builds the whole panel at construction time; exceptions from the builders propagate to the
	 * caller.
	 */
	public MTIRecord(Element page, MTIFrame mti, boolean border)
			throws Exception {
		this.page = page;
		this.mti = mti;
		cnct = mti.getCnct();
		// The widths are computed before any drawing, because addLabelToPanel reads them for every
		// heading.
		this.max1 = getMaxWidth1();
		this.max2 = getMaxWidth2();
		// ptype is assigned before setPageType throws for OA, so after the trace is printed an OA
		// page falls through to the default branch below.
		try {
			setPageType();
		} catch (InvalidPageTypeException e) {
			e.printStackTrace();
		}
		// EC and EI get a coordinate holder and a GridBag form; EH and OD become a one-line
		// toolbar; FW shows an image selection; HEAD is a form indented by 10 px.
		switch (ptype) {
		case EC:
		case EI:
			this.koord = new MTIKoordinaten();

			setLayout(new GridBagLayout());

			add(drawRecord(page, false), new GBC(0, 0).setWeight(1.0, 1.0)
					.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.NONE));
			break;
		case EH:
			getTopInputPanel(page);
			break;
		case FW:
			this.koord = new MTIKoordinaten();

			setLayout(new GridBagLayout());
			add(drawImagePanel(page, mti), new GBC(0, 0).setWeight(1.0, 1.0)
					.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.NONE));
			break;
		case HEAD:
			setLayout(new GridBagLayout());
			add(drawRecord(page, false),
					new GBC(0, 0).setWeight(1.0, 1.0).setAnchor(GBC.FIRST_LINE_START)
							.setFill(GBC.NONE).setInsets(0, 10, 0, 0));
			break;
		// The form is wrapped in a plain JPanel, whose FlowLayout keeps it at its preferred size,
		// and placed at the leading edge of the BorderLayout.
		default:
			JPanel recordPanel = drawRecord(page, false);
			JPanel tempPanel = new JPanel();
			tempPanel.add(recordPanel);
			setLayout(new java.awt.BorderLayout());
			add(tempPanel, BorderLayout.BEFORE_LINE_BEGINS);
		}
	}

	/**
	 * Used for EH pages: every item's heading and component go into one wrapping toolbar, and only
	 * the OK button sends the form, with the command *OK.
	 */
	private void getTopInputPanel(Element el) throws Exception {
		// Darstellung der Headerfelder in einer Zeile.
		// Click auf OK löst Aktion aus.

		setLayout(new BorderLayout());

		JToolBar eingabeToolBar = new JToolBar();
		WrapLayout wl = new WrapLayout(FlowLayout.LEFT, 10, 5); // hgap=10,
		// vgap=5;
		eingabeToolBar.setLayout(wl);
		wl.preferredLayoutSize(mti);

		// Only the first Items child is read, and the loop follows the sibling elements of its
		// first Item, so every item gets a component even when it has no heading.
		Element items = XML.getDirectChild(el, "Items");
		Element item = XML.getDirectChild(items, "Item");
		if (item != null) {
			do {
				String heading = XML.getChildText(item, "H");
				if (!"".equals(heading)) {
					heading += ":";
					JLabel label = new JLabel("<html><font size=\"3\" ><b>"
							+ heading + "</b></font></html>");
					eingabeToolBar.add(label, new GBC(0, 0).setInsets(0, 10, 0,
							0));
				}
				eingabeToolBar.add(getComp(item), new GBC(1, 0));
				item = XML.getNextSiblingElement(item);
			} while (item != null);
		}

		// The button is created after the fields, so it ends the wrapped row.
		JButton post = new JButton("OK");
		eingabeToolBar.add(post);

		add(eingabeToolBar, BorderLayout.NORTH);
		FormularAction okAction = new FormularAction("*OK");
		post.addActionListener(okAction);
	}

	/**
	 * Builds the FW page: an optional title row, an image selection bound to koord at row 1, and
	 * the page's list table below it.
	 */
	private JPanel drawImagePanel(Element pageEl, MTIFrame mti)
			throws IOException {

		JPanel outerPanel = new JPanel(new GridBagLayout());

		if (!"".equals(XML.getChildText(pageEl, "Title"))) { // Zeile mit
			// grossem
			// h
			JLabel label = new JLabel(XML.getChildText(pageEl, "Title"));
			// The bullet icon is loaded from the server's /img path on the plain host name, with
			// no port.
			ImageIcon imageIcon = Utility.imageFromServer("http://"
					+ cnct.getServer() + "/img/Bullet0.gif");
			label.setIcon(imageIcon);
			label.setForeground(mti.getCol());
			label.setFont(new Font("Helvetica", Font.BOLD, 12));

			outerPanel.add(
					label,
					new GBC(0, 0, GridBagConstraints.REMAINDER, 1).setWeight(
							1.0, 0.0).setAnchor(GBC.FIRST_LINE_START).setFill(
							GridBagConstraints.HORIZONTAL).setInsets(10, 15, 0,
							5));
		}

		MTIImageSelection comp = new MTIImageSelection(null, koord, mti
				.getCol(), true, pageEl, cnct);

		outerPanel.add(comp, new GBC(0, 1, GridBagConstraints.REMAINDER, 1)
				.setWeight(1.0, 0.0).setAnchor(GBC.FIRST_LINE_START).setFill(GBC.NONE)
				.setInsets(15, 15, 15, 5));

		// The table is placed straight into the GridBag panel, so its header is added as a
		// separate component at row 2 to make it show.
		JTable table = mti.listTable(new MTIList(cnct, pageEl));
		JScrollPane lsp = new JScrollPane(table);
		lsp.setBounds(0, 0, 200, 200);
		// Only pages whose Type attribute is FE get an OK button here.
		if (pageEl.getAttribute("Type").equals("FE")) {
			outerPanel.add(new JButton("OK"), new GBC(0, 2,
					GridBagConstraints.REMAINDER, 1).setWeight(1.0, 0.0)
					.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.NONE).setInsets(15, 15,
							15, 5));
		}

		JTableHeader header = table.getTableHeader();
		outerPanel.add(header, new GBC(0, 2, GridBagConstraints.REMAINDER, 1)
				.setWeight(1.0, 1.0).setAnchor(GBC.FIRST_LINE_START).setFill(
						GridBagConstraints.HORIZONTAL).setInsets(0, 15, 0, 5));
		outerPanel.add(table, new GBC(0, 3, GridBagConstraints.REMAINDER, 1)
				.setWeight(1.0, 1.0).setAnchor(GBC.FIRST_LINE_START).setFill(
						GridBagConstraints.HORIZONTAL).setInsets(0, 15, 5, 5));

		return outerPanel;
	}

	/**
	 * An item counts as hidden only when its Level attribute is exactly Ext; a missing attribute
	 * leaves level empty and the item visible.
	 */
	private boolean isHidden(Element itemEl) {
		boolean hidden = false;
		String level = "";

		if (itemEl.hasAttribute("Level")) {
			level = itemEl.getAttribute("Level");
		}

		if (level.equals("Ext")) {
			hidden = true;
		}

		return hidden;
	}

	// Ausgeblendete Felder (Level "Ext") lassen sich über "Weitere" einblenden
	private JPanel drawRecord(Element pageEl, boolean innerPanel,
			boolean imagePanel) throws Exception {
		// Two grids are in play: outerPanel holds column panels at (xOuter, yOuter), and p
		// collects the items of the current column at rows yInner. The locals shadow the fields of
		// the same name.
		JPanel outerPanel = new JPanel(new GridBagLayout());
		JPanel p = getPanel();
		int yOuter = 0;
		int xOuter = 0;
		int gridWidthOuter = 1;
		int yInner = 0;
		// The title row spans all columns, so the item rows start at yOuter 1 instead of 0.
		if (!"".equals(XML.getChildText(pageEl, "Title"))) { // Zeile mit
			// grossem h
			JLabel label = new JLabel(XML.getChildText(pageEl, "Title"));
			ImageIcon imageIcon = Utility.imageFromServer("http://"
					+ cnct.getServer() + "/img/Bullet0.gif");
			// The icon is fetched over http from the server's host and port, and the heading
			// colour comes from the current Mandant.
			String mnd = cnct.getMandant();
			System.out.println("Mandant: " + mnd);
			if (cnct.getMandant().equals("SV7")) {
				imageIcon = Utility.imageFromServer("http://"
						+ cnct.getServer() + ":" + String.valueOf(cnct.getPort()) + "/res/li0.png");
			}
			imageIcon = Utility.imageFromServer("http://"
					+ cnct.getServer() + ":" + String.valueOf(cnct.getPort()) + "/res/li0.png");
			label.setIcon(imageIcon);
			label.setForeground(Colours.getH1Color(cnct.getMandant()));
			label.setFont(new Font("Helvetica", Font.BOLD, 14));

			outerPanel.add(
					label,
					new GBC(xOuter, yOuter, GridBagConstraints.REMAINDER, 1)
							.setWeight(1.0, 0.0).setAnchor(GBC.FIRST_LINE_START).setFill(
									GridBagConstraints.HORIZONTAL).setInsets(5,
									10, 10, 0));
			yOuter++; // nicht x
		}

		// Nested D elements hold their items directly, so when there is no Items child the page
		// element itself is walked.
		Element itemsEl = XML.getDirectChild(pageEl, "Items");
		if (itemsEl == null) {
			itemsEl = pageEl;
		}

		// Becomes true as soon as one walked item has Level Ext, which later adds the Weitere
		// button.
		boolean hasWeitereButton = false;
		Element itemEl = null;
		NodeList nodeList = itemsEl.getChildNodes();
		// Finds the first child element, skipping text and comment nodes; a page with none returns
		// the panel holding at most the title.
		for (int j = 0; j < nodeList.getLength(); j++) {
			Node childNode = nodeList.item(j);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				itemEl = (Element) childNode;
				break;
			}
		}
		if (itemEl == null) {
			return outerPanel;
		}
		// Each item is added to p. An FC attribute closes p, places it in outerPanel and starts a
		// new p with that item. Without a Title, items A, B, C (FC C), D (FC R), E give: A and B
		// at (0,0), C at (2,0), D and E at (0,1).
		while (itemEl != null) {
			if (isHidden(itemEl)) {
				hasWeitereButton = true;
			}
			// Inside an inner panel, items with Level "Key" are skipped. They are also skipped
			// after each item at the bottom of the loop. If the Key items run to the end, the
			// walk ends here.
			while (innerPanel && itemEl != null
					&& "Key".equals(itemEl.getAttribute("Level"))) {
				if (isHidden(itemEl)) {
					hasWeitereButton = true;
				}
				itemEl = XML.getNextSiblingElement(itemEl);
				if (itemEl != null && isHidden(itemEl)) {
					hasWeitereButton = true;
				}
			}
			if (itemEl == null) {
				break;
			}
			// FC C starts a new column in the same row; xOuter is raised once when the closed
			// panel is placed and once more after the new item, leaving a free column for the head
			// separator.
			if ("C".equals(itemEl.getAttribute("FC"))) {
				if (innerPanel) {
					outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
							new GBC(xOuter++, yOuter, gridWidthOuter, 1)
									.setAnchor(GBC.FIRST_LINE_START).setInsets(0, 0, 0, 0));
				} else {
					outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
							new GBC(xOuter++, yOuter, gridWidthOuter, 1)
									.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.HORIZONTAL)
									.setInsets(0, 0, 0, 0));
				}
				if (debugBorder) {
					p.setBorder(BorderFactory.createLineBorder(Color.red));
				}

				// On head pages the separator spans every row from row 0 at the column left free
				// between two item columns.
				if (isHead()) {
					// vertikale Trennlinie im Kopf

					JSeparator sep = new JSeparator();
					sep.setBackground(Colours.MYBLUE);
					sep.setOpaque(true);
					outerPanel.add(sep, new GBC(xOuter, 0, 1, GBC.REMAINDER).setWeight(0.0, 1.0)
							.setFill(GBC.VERTICAL).setInsets(0, 10, 0, 10));

				}

				// The new column starts from an empty panel, with the current item in its row 0.
				yInner = 0;
				p = getPanel();

				p = addToPanel(p, yInner, itemEl, innerPanel, xOuter);
				xOuter++;
				yInner++;
				gridWidthOuter=1;

			} else if ("R".equals(itemEl.getAttribute("FC"))) {
				// FC R closes the current panel and starts a new row of columns: yOuter moves down
				// and xOuter returns to 0.
				if (innerPanel) {
					outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
							new GBC(xOuter++, yOuter, gridWidthOuter, 1)
									.setAnchor(GBC.FIRST_LINE_START).setInsets(0, 0, 0, 0));
				} else {
					outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
							new GBC(xOuter++, yOuter, gridWidthOuter, 1)
									.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.HORIZONTAL)
									.setInsets(0, 0, 0, 0));
				}
				if (debugBorder) {
					p.setBorder(BorderFactory.createLineBorder(Color.blue));
				}
				yInner = 0;
				p = getPanel();
				p = addToPanel(p, yInner, itemEl, innerPanel, xOuter);
				yInner++;
				yOuter++;
				xOuter=0;
				gridWidthOuter = 1;

			} else if ("S".equals(itemEl.getAttribute("FC"))) {
				// FC S starts a new row in the same way as R.
				if (innerPanel) {
					outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
							new GBC(xOuter++, yOuter, gridWidthOuter, 1)
									.setAnchor(GBC.FIRST_LINE_START).setInsets(0, 0, 0, 0));
				} else {
					outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
							new GBC(xOuter++, yOuter, gridWidthOuter, 1)
									.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.HORIZONTAL)
									.setInsets(0, 0, 0, 0));
				}
				if (debugBorder) {
					p.setBorder(BorderFactory.createLineBorder(Color.blue));
				}
				yInner = 0;
				p = getPanel();
				p = addToPanel(p, yInner, itemEl, innerPanel, xOuter);
				yInner++;
				yOuter++;
				xOuter=0;
				gridWidthOuter = 1;
			} else {
				// An item without FC is stacked below the previous one in the same column panel.
				p = addToPanel(p, yInner, itemEl, innerPanel, xOuter);
				yInner++;
			}
			// addToPanel leaves currentEl on the item it handled, and innerPanel restores it after
			// any nested drawRecord, so the walk goes on from the right sibling.
			itemEl = currentEl;
			itemEl = XML.getNextSiblingElement(itemEl); // +1
			// Key items are skipped after every item, also at the top level, but they still count
			// towards the Weitere button when hidden.
			while (itemEl != null && "Key".equals(itemEl.getAttribute("Level"))) {
				if (isHidden(itemEl)) {
					hasWeitereButton = true;
				}
				itemEl = XML.getNextSiblingElement(itemEl);
			}
		}

		System.out.println(hasWeitereButton);

		// The last open column panel is placed only here, after the walk, so it ends up to the
		// right of or below all earlier panels.
		if (innerPanel) {
			outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
					new GBC(xOuter++, yOuter, gridWidthOuter, 1)
							.setAnchor(GBC.LINE_START).setInsets(0, 0, 0, 0));
		} else {
			outerPanel.add(this.addToMiddlePanel(p, 1, 0, innerPanel),
					new GBC(xOuter++, yOuter, gridWidthOuter, 1)
							.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.HORIZONTAL)
							.setInsets(0, 0, 0, 0));
		}
		if (debugBorder) {
			p.setBorder(BorderFactory.createLineBorder(Color.yellow));
		}

		if (!innerPanel) {
			outerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20,
					20));
		}
		// Holds OK and Weitere; both are added only to the outer form, never to a nested D form.
		JPanel btnPanel = new JPanel();

		if (this.hasOkButton() & !innerPanel) {
			JButton postBtn = new JButton("OK");
			FormularAction okAction = new FormularAction("*OK");
			// Enter in a field of the form posts it like OK.
			outerPanel.registerKeyboardAction(okAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			postBtn.addActionListener(okAction);
			btnPanel.add(postBtn);
		}

		// Weitere makes every component in the form visible, which brings back items hidden as
		// Level Ext, then lays the form out again.
		if (hasWeitereButton & !innerPanel) {
			JButton weitereBtn = new JButton("Weitere");
			btnPanel.add(weitereBtn);
			weitereBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(outerPanel);
					revalidate();
					repaint();
				}

			});

		}
		// The button row has gridwidth REMAINDER, so it spans every column that was created above
		// it.
		if (hasWeitereButton || this.hasOkButton()) {
			// The button row goes below the last item row, one row lower than any placed panel.
			yOuter++;

			outerPanel.add(
					btnPanel,
					new GBC(0, yOuter, GBC.REMAINDER, 1).setWeight(1.0, 1.0).setAnchor(
							GBC.PAGE_START).setFill(GBC.NONE).setInsets(0, 0, 0,
							5));
			yOuter++;
		}

		if (debugBorder) {
			outerPanel.setBorder(BorderFactory.createLineBorder(Color.green));
		}

		return outerPanel;

	}

	// Default, wenn nicht InneresPanel und nicht Bild
	JPanel drawRecord(Element pageEl, boolean innerPanel) throws Exception {
		return drawRecord(pageEl, innerPanel, false);
	}

	/**
	 * Walks the component tree depth first and sets each child visible; when a child is not a
	 * Container, the loop over that container stops there.
	 */
	private void setVisible(Container comp) {
		for (int i = 0; i < comp.getComponentCount(); i++) {
			Component c = comp.getComponent(i);
			c.setVisible(true);
			if (!(c instanceof Container)) {
				return;
			}
			setVisible((Container) c);

		}

	}

	/**
	 * Draws a 1 px separator in the Mandant's separator colour at row y, spanning the remaining
	 * cells to the right and below.
	 */
	private void drawHLine(int y, JPanel p) {

		JSeparator sep = new JSeparator();
		sep.setBackground(Colours.getSEPColor(cnct.getMandant()));
		sep.setOpaque(true);
		sep.setPreferredSize(new Dimension(1, 1)); // ignored by layout
		p.add(sep,
				new GBC(0, y, GBC.REMAINDER, GBC.REMAINDER).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL)
						.setAnchor(GBC.NORTH).setInsets(0, 10, 0, 0));
	}

	/**
	 * Vertical counterpart of drawHLine: a separator at column x that fills vertically.
	 */
	private void drawVLine(int x, JPanel p) {

		JSeparator sep = new JSeparator();
		sep.setBackground(Colours.getSEPColor(cnct.getMandant()));
		sep.setOpaque(true);
		sep.setPreferredSize(new Dimension(1, 1)); // ignored by layout
		p.add(sep, new GBC(x, 0, GBC.REMAINDER, GBC.REMAINDER).setWeight(0.0, 1.0).setFill(GBC.VERTICAL)
				.setAnchor(GBC.WEST));
	}

	/**
	 * Wraps a column panel in its own GridBag cell. Top-level forms get a 5 px bottom border and
	 * 10 px side insets; nested forms are packed tight and anchored west.
	 */
	private JPanel addToMiddlePanel(JPanel panelToAdd, int top, int bottom,
			boolean innerPanel) {
		JPanel xPanel = new JPanel(new GridBagLayout());
		if (!innerPanel) {
			EmptyBorder eB = (EmptyBorder) BorderFactory.createEmptyBorder(0, 0,
					5, 0);
			panelToAdd.setBorder(eB);
			xPanel.add(panelToAdd,
					new GBC(0, 0, 1, 1).setWeight(1.0, 0.0).setAnchor(GBC.FIRST_LINE_START)
							.setFill(GBC.NONE).setInsets(0, 10, 0, 10));
		} else {
			xPanel.add(panelToAdd,
					new GBC(0, 0, 1, 1).setWeight(0.0, 0.0).setAnchor(GBC.WEST)
							.setFill(GBC.NONE));
		}

		return xPanel;

	}

	/**
	 * Puts the item's bold heading into column 0 at row y with a fixed width, so headings line up
	 * across columns. BTN items get an empty heading, because their caption is on the button
	 * itself.
	 */
	private JPanel addLabelToPanel(Element itemEl, JPanel panel, int y,
			int colCount) {
		JPanel p = panel;
		boolean isButton = itemEl.getAttribute("StyleName").equals("BTN");
		String heading = "";
		if (!isButton) // Keine Ueberschrift bei BTN StyleName
			heading = XML.getChildText(itemEl, "H");
		JLabel label = new JLabel("<html><font size=\"3\" ><b>" + heading
				+ "</b></font></html>");
		if (isHidden(itemEl)) {
			label.setVisible(false);
		}

		Dimension d = label.getPreferredSize();

		System.out.println(heading);
		// Only the height follows the text; the width is the widest heading found on the page plus
		// 20 px.
		label.setPreferredSize(new Dimension(Math.max(max1, max2), d.height));
		p.add(label,
				new GBC(0, y).setWeight(1.0, 1.0).setAnchor(GBC.FIRST_LINE_START)
						.setInsets(5, 0, 0, 0));
		if (debugBorder) {
			p.setBorder(BorderFactory.createLineBorder(Color.green));
		}
		return p;
	}

	/**
	 * Adds one item to panel at row y1: the heading in column 0 from addLabelToPanel and a content
	 * panel in column 1 holding the component, a nested D form or a row of group items. Returns
	 * the panel to go on filling.
	 */
	private JPanel addToPanel(JPanel panel, int y1, Element el,
			boolean isInnerPanel, int colCount) throws Exception {

		boolean isGroup = (el.getTagName().equals("Group"));

		JComponent comp = null;

		Element itemEl = el;
		JPanel itemPanel = panel;

		JPanel contentPanel = new JPanel(new GridBagLayout());
		int y = y1;
		// Set at the start as well as at the end, so the value is right even when a group returns
		// early.
		currentEl = itemEl;
		// A Group with no direct Item child is only a section caption: an underlined heading
		// across the row, and nothing else is added.
		if (isGroup) {
			Element tempEl = XML.getDirectChild(el, "Item");
			if ((tempEl == null) && (el != null)) {
				if (!"".equals(XML.getChildText(el, "Caption"))) {
					String txt = XML.getChildText(el, "Caption");
					System.err.println(txt);
					JLabel label = new JLabel("<html><font size=\"4\" ><b><u>"
							+ txt + "</u></b></font></html>"); // Caption=Deutscher
					// Text

					itemPanel
							.add(
									label,
									new GBC(0, y, GBC.REMAINDER, 1).setAnchor(GBC.FIRST_LINE_START).setFill(GBC.HORIZONTAL).setInsets(10, 0, 0, 0));
				}

				return itemPanel;
			}

			itemPanel = this.addLabelToPanel(el, itemPanel, y1, colCount);
		}
		// Nested D forms show no headings; their items take their place under the heading of the
		// parent item.
		if (!isInnerPanel) {
			itemPanel = this.addLabelToPanel(itemEl, itemPanel, y1, colCount);
		}
		comp = getComp(itemEl);

		// Group components are not added here; groups get their content from the D branch or from
		// the item loop further down.
		if (((comp != null) & !isGroup)) {
			if (comp instanceof MTIImageSelection) {
				comp.setBorder(BorderFactory.createLineBorder(Color.black));
				contentPanel.add(
						comp,
						new GBC(0, y+1).setWeight(1.0, 0.0)
								.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.NONE)
								.setInsets(0, 5, 0, 0)); // top, left,
				// bottom, right

			} else if (!isInnerPanel) {
				contentPanel.add(
						comp,
						new GBC(0, y+1).setWeight(1.0, 0.0)
								.setAnchor(GBC.FIRST_LINE_START).setFill(GBC.NONE)
								.setInsets(5, 5, 0, 0)); // top, left,
				// bottom, right
			} else {// innerPanelBereich
				contentPanel.add(
						comp,
						new GBC(0, y+1).setWeight(1.0, 0.0)
								.setAnchor(GBC.LINE_START).setFill(GBC.VERTICAL)
								.setInsets(0, 0, 0, 0)); //
			}

		}

		// An item with a D child gets the nested form to the right of its component, except on
		// head pages. For a group with a heading, a grey title sits above the nested form.
		if (((XML.getDirectChild(itemEl, "D") != null)) & !isHead()) {
			JPanel innerPanel = this.innerPanel(itemEl);

			if (debugBorder) {
				innerPanel
						.setBorder(BorderFactory.createLineBorder(Color.black));
			}

			contentPanel.add(
					innerPanel,
					new GBC(1, y+1).setWeight(1.0, 0.0)
							.setAnchor(GBC.WEST).setFill(GBC.NONE)
							.setInsets(0, 5, 0, 5)); // top, left, bottom, right

			String heading = XML.getChildText(itemEl, "H");
			if (!"".equals(heading) && isGroup) {
				JLabel title = new JLabel(
						"<html><font size=\"3\" ><b>" + heading + "</b></font></html>");
				title.setForeground(Color.white);
				JPanel titlePanel = new JPanel();
				titlePanel.setBackground(Color.GRAY);
				titlePanel.add(title);
				contentPanel.add(titlePanel, new GBC(1, y).setWeight(1.0, 1.0)
						.setAnchor(GBC.CENTER).setFill(GBC.NONE));
			}
		} else {
			// Group items without a D child are laid out left to right in the content panel,
			// starting at column 1.
			if (isGroup) {
				int x = 1;

				// getElementsByTagName also finds Item elements at any depth inside the group, not
				// only its direct children.
				NodeList groupItems = el.getElementsByTagName("Item");

				for (int j = 0; j < groupItems.getLength(); j++) {
					y = y1;
					Node groupNode = groupItems.item(j);

					if (groupNode.getNodeType() == Node.ELEMENT_NODE) {

						itemEl = (Element) groupNode;
						String heading = XML.getChildText(itemEl, "H");
						boolean elems = itemEl.hasAttribute("Elems");

						// With Elems, the heading becomes a grey title above the component, which
						// moves one row down. Without Elems, the heading takes its own column to
						// the left. For H "Qty" without Elems, the heading goes to x 1 and the
						// field to x 2, and the next item starts at x 3.
						if (!"".equals(heading) && elems) {
							JLabel title = new JLabel("<html><font size=\"3\" ><b>" + heading
									+ "</b></font></html>");
							title.setForeground(Color.white);
							JPanel titlePanel = new JPanel();
							titlePanel.setBackground(Color.GRAY);
							titlePanel.add(title);
							contentPanel.add(titlePanel, new GBC(x, y)
									.setWeight(1.0, 1.0).setAnchor(GBC.CENTER)
									.setFill(GBC.NONE));
						}
						if (elems) {
							y++;
						} else if (!"".equals(heading) & !elems) {
							JLabel title = new JLabel("<html><font size=\"3\" ><b>" + heading
									+ "</b></font></html>");
							contentPanel.add(
									title,
									new GBC(x, y).setWeight(1.0, 1.0)
											.setAnchor(GBC.CENTER).setFill(
													GBC.NONE).setInsets(0, 5, 0,
															0)); // top, left, bottom,
							x++;
						}
						comp = getComp(itemEl);
						contentPanel.add(comp, new GBC(x, y).setWeight(1.0, 1.0)
								.setAnchor(GBC.LINE_START).setFill(GBC.VERTICAL)
								.setInsets(0, 5, 0, 0));
						x++;
					}
				}
			}
		}

		// The content panel sits in column 1 next to the heading, with zero weight so it keeps its
		// preferred size. currentEl is then set back to this item for drawRecord's walk.
		itemPanel.add(contentPanel, new GBC(1, y1).setWeight(0.0, 0.0).setAnchor(
				GBC.LINE_START).setFill(GBC.NONE).setInsets(0, 0, 0, 0)); // top,
		// left,
		// bottom,
		// right
		currentEl = el;

		return itemPanel;
	}

	/**
	 * Picks the widget for one item. The first test that matches wins, so the order matters: a V
	 * value list makes a combo box before StyleName is even read.
	 */
	private JComponent getComp(Element itemEl) throws Exception {
		JComponent comp = null;

		// Editable widgets are built only on EA, EB, EH, EI and FW pages; on any other type the
		// same item falls through to read-only display.
		boolean inputPanel = ptype == PageType.EA || ptype == PageType.EB
				|| ptype == PageType.EH || ptype == PageType.EI || ptype == PageType.FW;
		if (!XML.getChildrenElementList(itemEl, "V").isEmpty() && inputPanel) {

			comp = new MTIComboBox(itemEl, cnct, false, true);

		} else if ("TXA".equals(itemEl.getAttribute("StyleName")) && inputPanel) {
			// A Width or Height attribute that is missing or not numeric throws
			// NumberFormatException out of the build.
			int width = Integer.parseInt(itemEl.getAttribute("Width"));
			int height = Integer.parseInt(itemEl.getAttribute("Height"));
			MTITextArea textArea = new MTITextArea(itemEl, height, width, false);
			JScrollPane areaScrollPane = new JScrollPane(textArea);
			areaScrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			areaScrollPane
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			comp = areaScrollPane;
		} else if ("PATH".equals(itemEl.getAttribute("StyleName"))) {
			// PATH loads the image at the URL built from the C text; on an IO failure the trace is
			// printed and the selection gets a null image.
			String link = XML.getChildText(itemEl, "C");
			URL url = cnct.getURL(link);

			BufferedImage image = null;
			try {
				image = ImageIO.read(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			comp = new MTIImageSelection(image, koord, mti
					.getCol(), false, page, null);
		} else if ("OPTL".equals(itemEl.getAttribute("StyleName")) && inputPanel) {
			// OPTL gives a radio group, IMULT a check panel, and BTN a button that posts the form
			// with the item's Name as its command.
			comp = getRadioPanel(itemEl);
		} else if ("IMULT".equals(itemEl.getAttribute("StyleName")) && inputPanel) {
			comp = new MTICheckPanel(itemEl, cnct, false);
		} else if ("BTN".equals(itemEl.getAttribute("StyleName"))) {
			JButton button = new JButton(XML.getChildText(itemEl, "H"));
			FormularAction fAction = new FormularAction(itemEl.getAttribute("Name"));
			button.addActionListener(fAction);
			comp = button;
		} else if (!"".equals(itemEl.getAttribute("CTKey")) && inputPanel) {
			comp = new MTIComboBox(itemEl, cnct, false, false);

		} else if ("boolean".equals(itemEl.getAttribute("DataType"))) {
			if (inputPanel) {
				comp = new MTICheckBox(itemEl);
			} else {
				// Read-only booleans show an icon: true or 1 gives rr.png, false or 0 gives
				// rf.png, and any other text leaves an empty label.
				JLabel imgLabel = new JLabel();
				if ("true".equalsIgnoreCase(XML.getChildText(itemEl, "C"))) {
					imgLabel = new JLabel(Utility.imageFromServer("http://"
							+ cnct.getServer() + "/img/opt/rr.png"));
				} else if ("false".equalsIgnoreCase(XML.getChildText(itemEl, "C"))) {
					imgLabel = new JLabel(Utility.imageFromServer("http://"
							+ cnct.getServer() + "/img/opt/rf.png"));
				} else if ("1".equalsIgnoreCase(XML.getChildText(itemEl, "C"))) {
					imgLabel = new JLabel(Utility.imageFromServer("http://"
							+ cnct.getServer() + "/img/opt/rr.png"));
				} else if ("0".equalsIgnoreCase(XML.getChildText(itemEl, "C"))) {
					imgLabel = new JLabel(Utility.imageFromServer("http://"
							+ cnct.getServer() + "/img/opt/rf.png"));
				}

				comp = imgLabel;
			}
		} else if (inputPanel && itemEl.hasAttribute("Len")) {
			System.out.println(itemEl.getAttribute("Name"));
			comp = fieldPanel(itemEl);
		} else {
			System.out.println(itemEl.getAttribute("Name"));
			comp = labelPanel(itemEl);
		}
		// Hidden items still get their component, invisible until Weitere is clicked.
		if (isHidden(itemEl)) {
			comp.setVisible(false);
			this.repaint();
			this.revalidate();
		}
		return comp;
	}

	/**
	 * Builds the radio group. With AutoSubmit, picking an option posts it to the server at once
	 * and loads the reply.
	 */
	private MTIRadio getRadioPanel(Element itemEl) throws Exception {
		MTIRadio radioPanel = new MTIRadio(itemEl, cnct, false);
		if (itemEl.hasAttribute("AutoSubmit")) {
			ButtonGroup group = radioPanel.getGroup();
			Enumeration<AbstractButton> e = group.getElements();
			while (e.hasMoreElements()) {
				AbstractButton button = e.nextElement();
				if (button instanceof JRadioButton) {
					JRadioButton radioButton = (JRadioButton) button;
					radioButton.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							// Only SELECTED events post, so the button that loses its selection in
							// the same change sends nothing.
							if (e.getStateChange() == ItemEvent.SELECTED) {
								JRadioButton jr;
								try {
									mti.cleanUp();
									jr = (JRadioButton) e.getItem();
									String link = page.getAttribute("Trn");
									Document response = cnct.postRadio(link,
											radioPanel,
											itemEl.getAttribute("Name"));
									// The clicked button is selected again after the post, because
									// cleanUp and the request come before the reply is applied.
									jr.setSelected(true); // Erzwingen

									mti.evalServerResponse(response);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}

						}
					});

				}

			}
		}
		return radioPanel;
	}

	/**
	 * Builds Elems text fields, one per value; Elems 3 gives fields 1 to 3, each filled from the
	 * next C element when there is one. EH pages line them up in row 0; other pages stack them in
	 * column 1.
	 */
	JPanel fieldPanel(Element el) {

		int anzahl = 1;
		// A missing Elems means one field; a value that is not numeric throws
		// NumberFormatException.
		if (el.hasAttribute("Elems")) {
			anzahl = Integer.parseInt(el.getAttribute("Elems"));
		}

		JPanel p = getPanel();

		MTITextField field;

		Element cEl = XML.getDirectChild(el, "C");
		int i = 1;
		for (int j = i; j <= anzahl; j++) {

			if (cEl != null) {
				System.err.println(XML.getTextValue(cEl));
				String txt = XML.getTextValue(cEl);

				field = new MTITextField(el, cEl, i);

				field.setText(txt);
				p.add(field, new GBC(1, i).setWeight(1.0, 0.0).setAnchor(
						GBC.FIRST_LINE_START).setFill(GBC.NONE));
			}

			else {
				field = new MTITextField(el, i);
			}

			// This second add moves the field already added above, so the layout chosen here is
			// the one that counts.
			if (isTopInput()) {
				p.add(field, new GBC(i, 0).setWeight(0.0, 0.0).setAnchor(
						GBC.WEST).setFill(GBC.NONE));
			} else {
				p.add(field, new GBC(1, i).setWeight(1.0, 0.0).setAnchor(
						GBC.FIRST_LINE_START).setFill(GBC.NONE));
			}
			// Each later field takes the text of the next sibling element after the previous
			// value.
			if (cEl != null)
				cEl = XML.getNextSiblingElement(cEl); // nächster Wert wenn es
			// einen gibt.
			i++;
			// On coordinate pages the first C value of X1, X2, Y1, Y2 or SEQ is parsed as an int
			// and stored. The field reference is set on every pass, so with several fields the
			// last one is kept.
			if (koord != null) {
				String cTxt = XML.getChildText(el, "C");
				if (el.getAttribute("Name").equals("X1")) {
					koord.setX1(Integer.parseInt(cTxt));
					koord.setX1Field(field); // kann bei mehreren Werten
					// überschrieben werden.
				} else if (el.getAttribute("Name").equals("X2")) {
					koord.setX2(Integer.parseInt(cTxt));
					koord.setX2Field(field);
				} else if (el.getAttribute("Name").equals("Y1")) {
					koord.setY1(Integer.parseInt(cTxt));
					koord.setY1Field(field);
				} else if (el.getAttribute("Name").equals("Y2")) {
					koord.setY2(Integer.parseInt(cTxt));
					koord.setY2Field(field);
				} else if (el.getAttribute("Name").equals("SEQ")) {
					int seq = Integer.parseInt(cTxt);
					System.out.println("SEQ " + seq);
					koord.setSeq(seq);
				}
			}
			if (debugBorder) {
				field.setBorder(BorderFactory.createLineBorder(Color.red));
			}
			if (debugBorder) {
				p.setBorder(BorderFactory.createLineBorder(Color.green));
			}
		}
		// A D child supplies a unit text shown to the right of the first field.
		Element dEl = XML.getDirectChild(el, "D");
		if (dEl != null) {
			String val = XML.getTextValue(dEl);
			JLabel label = new JLabel(val); // Einheit Text hinten.
			p.add(label,
					new GBC(2, 1).setWeight(1.0, 0.0).setAnchor(GBC.WEST)
							.setFill(GBC.NONE).setInsets(0, 5, 0, 5)); // top,
			// left,
			// bottom,
			// right
			if (debugBorder)
				label.setBorder(BorderFactory.createLineBorder(Color.blue));
		}
		return p;
	}

	/**
	 * Read-only display of an item: the first C text in column 1 of row 0, then each further
	 * sibling element. On EH pages they all go in one row; a D unit sits beside the value; other
	 * values stack below. For C 5 followed by D kg, kg lands at (2,0) next to 5.
	 */
	private JPanel labelPanel(Element col) {
		JPanel p = getPanel();

		if (isTopInput()) {
			String heading = XML.getChildText(col, "H");
			p.add(
					new JLabel("<html><font size=\"3\" ><b>"
							+ heading + ":  " + "</b></font></html>"),
					new GBC(0, 0).setWeight(1.0, 0.0).setAnchor(GBC.WEST)
							.setInsets(0, 10, 0, 0)); // top, left, bottom,
			// right
		}

		// On EH pages column 0 already holds the heading, so the value starts in column 1.
		JLabel label = new JLabel(XML.getChildText(col, "C")); // erster Wert
		Element child = XML.getDirectChild(col, "C");

		p.add(label, new GBC(1, 0).setWeight(1.0, 1.0).setAnchor(GBC.LINE_START));
		int i = 1;
		if (child != null) {

			child = XML.getNextSiblingElement(child);
			while (child != null) {
				String val = child.getTextContent();
				label = new JLabel(val);
				if (isTopInput()) {
					p.add(label, new GBC(i + 1, 0).setWeight(0.0, 0.0)
							.setAnchor(GBC.WEST).setFill(GBC.NONE));
				} else if (child.getTagName().equals("D")) {
					p.add(label, new GBC(i + 1, 0).setWeight(0.0, 0.0)
							.setAnchor(GBC.WEST).setFill(GBC.NONE).setInsets(
									0, 5, 0, 0)); // top, left, bottom, right
				} else {
					p.add(label, new GBC(1, i).setWeight(1.0, 1.0).setAnchor(
							GBC.LINE_START).setFill(GBC.NONE));
				}
				child = XML.getNextSiblingElement(child);
				i++;
			}
		}
		// Coordinates are read here too, so pages that show X1 to Y2 only as text still fill
		// koord; text that is not numeric throws NumberFormatException.
		if (koord != null) {
			String cTxt = XML.getChildText(col, "C");
			if (col.getAttribute("Name").equals("SEQ")) {

				int seq = Integer.parseInt(XML.getChildText(col, "C"));
				System.out.println("SEQ " + seq);

				koord.setSeq(seq);
			}
			if (col.getAttribute("Name").equals("X1")) {
				koord.setX1(Integer.parseInt(cTxt));
			} else if (col.getAttribute("Name").equals("X2")) {
				koord.setX2(Integer.parseInt(cTxt));
			} else if (col.getAttribute("Name").equals("Y1")) {
				koord.setY1(Integer.parseInt(cTxt));
			} else if (col.getAttribute("Name").equals("Y2")) {
				koord.setY2(Integer.parseInt(cTxt));
			}

		}

		if (debugBorder) {
			p.setBorder(BorderFactory.createLineBorder(Color.red));
		}
		return p;
	}

	/**
	 * Width in pixels of the widest H text anywhere on the page, plus 20 px of padding.
	 */
	private int getMaxWidth1() {
		NodeList hNodes = page.getElementsByTagName("H");
		int l = 0;
		int max = 0;
		for (int i = 0; i < hNodes.getLength(); i++) {
			Element el = (Element) hNodes.item(i);
			l = Utility.strWidth(XML.getTextValue(el).trim());
			if (l > max)
				max = l;
		}
		return max + 20;
	}

	/**
	 * Like getMaxWidth1, but counts only headings that come after an FC C item and before the next
	 * FC R or S item.
	 */
	private int getMaxWidth2() {
		NodeList hNodes = page.getElementsByTagName("H");
		int l = 0;
		int max = 0;
		boolean isSecondCol = false;
		for (int i = 0; i < hNodes.getLength(); i++) {
			Element el = (Element) hNodes.item(i);
			Element itemEl = (Element) el.getParentNode();

			// The FC attribute is read from the parent of each H element, which is the item
			// element.
			String fc = XML.getAttribute(itemEl, "FC");
			if (fc.equals("C")) {
				isSecondCol = true;
			} else if (fc.equals("S") || fc.equals("R")) {
				isSecondCol = false;
			}
			if (isSecondCol)
				l = Utility.strWidth(XML.getTextValue(el).trim());
			if (l > max)
				max = l;
		}
		return max + 20;
	}

	private JPanel getPanel() {
		JPanel formularPanel = new JPanel(new GridBagLayout());

		return formularPanel;
	}

	
	/**
	 * OA pages are rejected here, since they belong to another view.
	 */
	private void setPageType() throws InvalidPageTypeException {
		ptype = getPageType(page);
		if (ptype == PageType.OA) {
			throw new InvalidPageTypeException("PageType "
					+ ptype.toString() + " nicht gültig für MTIRecord");
		}

	}

	/**
	 * @return the page
	 */
	public Element getPage() {
		return page;
	}

	/**
	 * Maps the Type attribute to the page type; a Head element counts as HEAD whatever its Type.
	 * EG is treated as EB and OD as EH, and any unknown or missing type becomes ED.
	 */
	public static PageType getPageType(Element page) {
		String type = page.getAttribute("Type");
		if ("Head".equals(page.getNodeName()))
			type = "head"; //
		if (type.equals("EA"))
			return PageType.EA;
		if (type.equals("EG"))
			return PageType.EB;
		if (type.equals("EB"))
			return PageType.EB;
		if (type.equals("EC"))
			return PageType.EC;
		if (type.equals("ED"))
			return PageType.ED;

		if (type.equals("OD"))
			// wird als EH abgearbeitet
			return PageType.EH;

		if (type.equals("EH"))
			return PageType.EH;
		if (type.equals("OA"))
			return PageType.OA;
		if (type.equals("FW"))
			return PageType.FW;
		if (type.equals("FZ"))
			return PageType.FZ;
		if (type.equals("EI"))
			return PageType.EI;
		if (type.equals("head"))
			return PageType.HEAD;
		if (type.equals("MN"))
			return PageType.MN;

		return PageType.ED;
	}

	/**
	 * EA, EB, EC and EI pages get an OK button under the form; EH has its own OK in the toolbar.
	 */
	private boolean hasOkButton() {
		switch (ptype) {
		case EB:
		case EA:
		case EC:
		case EI:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the nested form from the D child with Key items skipped and no headings. currentEl is
	 * saved and restored because the nested walk overwrites it. Returns null when there is no D
	 * child.
	 */
	private JPanel innerPanel(Element el) throws Exception {
		JPanel tempPanel = null;
		Element hEl = XML.getDirectChild(el, "H");
		if (hEl != null)
			System.err.println(hEl.getTextContent());
		Element dEl = XML.getDirectChild(el, "D");
		if (dEl != null) {
			Element saveEl = currentEl;
			tempPanel = this.drawRecord(dEl, true);
			currentEl = saveEl;
		}

		return tempPanel;
	}

	private boolean isHead() {
		switch (ptype) {
		case HEAD:
			return true;
		default:
			return false;
		}
	}

	private boolean isTopInput() {
		switch (ptype) {
		case EH:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns false when the reply has no MsgList; otherwise shows every Msg against the fields it
	 * names and returns true.
	 */
	boolean lookForErrorMessage(Document response) {
		Element msgList = XML.getFirstElementByTagname(response, "MsgList");
		if (msgList == null)
			return false;
		NodeList msges = msgList.getElementsByTagName("Msg");
		if (msges == null)
			return false;

		// Cleared per reply, so a Cancel on an earlier reply does not silence this one.
		stop = false;
		for (int i = 0; i < msges.getLength(); i++) {
			Element msg = (Element) msges.item(i);
			this.printErrorMessages(this, msg);
		}
		stop = false;
		this.repaint();
		this.revalidate();
		return true;
	}

	/**
	 * Searches the component tree for Formular components whose name starts with the message's Fld
	 * attribute: Fld QTY marks QTY1 and QTY2 alike. Each match gets a red border and, unless stop
	 * is set, a dialog.
	 */
	private void printErrorMessages(Container comp, Element msg) {
		for (int i = 0; i < comp.getComponentCount(); i++) {
			Component c = comp.getComponent(i);
			if (c instanceof Formular) {
				Formular formular = (Formular) c;
				// The message text is Seclvl followed by the text of the Msg element's first
				// child.
				if (formular.getName().startsWith(msg.getAttribute("Fld"))) {
					Border redline = BorderFactory
							.createLineBorder(Color.red);

					String txt1 = XML.getChildText(msg, "Seclvl");
					String txt2 = msg.getFirstChild().getTextContent();
					((JComponent) c).setBorder(redline);

					if (stop == false) {
						int returnValue = JOptionPane.showOptionDialog(this,
								txt1 + txt2, "Fehler",

								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.ERROR_MESSAGE, null, null, null);
						// Cancel only stops further dialogs; red borders are still set on the
						// remaining matching fields.
						if (returnValue == JOptionPane.CANCEL_OPTION) {
							stop = true;
						}
					}
				}
			} else if (c instanceof Container) {
				printErrorMessages((Container) c, msg);
			} else {
				return;
			}
		}
	}

	// Klasse für typenunterschiedliche Requests für Formulare im
	// selben
	// Formular
	class FormularAction implements ActionListener, KeyListener {
		/**
		 * Command sent with the form: *OK for OK buttons and Enter, or the item Name for BTN
		 * buttons.
		 */
		String _command;

		public FormularAction(String command) {
			_command = command;
		}

		public void actionPerformed(ActionEvent e) {
			postFormular();
		}

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				postFormular();

		}

		public void keyReleased(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent arg0) {
		}

		/**
		 * Posts the whole record to the page's Trn transaction through the frame, which reads the
		 * field values from this panel.
		 */
		void postFormular() {
			mti.postDaten(page.getAttribute("Trn"), MTIRecord.this, _command);
		}

	}

    public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Inner class, so an instance needs an enclosing MTIRecord; it is thrown only for OA pages.
	 */
	public class InvalidPageTypeException extends Exception {

		private static final long serialVersionUID = 1L;

		public InvalidPageTypeException(String message) {
    		super(message);
    	}
    }

	/**
	 * Page kinds known to the view; getPageType returns every value except FU.
	 */
	public enum PageType {
		EA, EB, EC, ED, EH, EI, OA, FZ, FW, FU, HEAD, MN;
	}

}
