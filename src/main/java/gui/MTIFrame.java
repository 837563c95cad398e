package gui;

import connection.ConnectionServer;
import connection.LoadMenu;

import de.synetia.mtijava.util.Colours;
import de.synetia.mtijava.util.Utility;
import de.synetia.mtijava.util.XML;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import layout.CellEditor;
import layout.CellRenderer;
import layout.DragFileDemo;
import layout.GBC;

import objects.Cell;
import objects.MIMenu;
import objects.MTIDoc;
import objects.MTIList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import preferences.MTIPreferences;

import print.MTIPrint;

import bravavex.MTIRecordScrollPane;

/**
 * The MTIFrame displays the main application window.
 */
public class MTIFrame extends JFrame implements Printable {

	private static final long serialVersionUID = 1L;
	private JPanel contentPanel = new JPanel(new BorderLayout());
	private JPanel containerPanel = new JPanel(new BorderLayout());
	private JPanel myPanel = new JPanel(new GridBagLayout());
	private JPanel dragDropPanel = new JPanel();
	private JPanel eingabePanel = new JPanel();
	private JMenu neuMenu = new JMenu("Neu");
	private JMenu urlMenu = new JMenu("URL in Zwischenablage kopieren");

	private JMenu bearbeitenMenu = new JMenu("Bearbeiten");
	private JMenu dateiMenu = new JMenu("Datei");
	private JMenu pageMenu = new JMenu();
	private JToolBar toolBar = new JToolBar("MTI Toolbar");
	private ConnectionServer cnct;
	private MTIDoc mtiDoc;
	private String link = "";
	private int count = 0;
	private JMenuBar menuBar;
	private String href;
	private Color col = null;
	private JMenuItem urlItem;
	private static MTIFrame frame;
	private MTIList mtiList;
	private JTable table;
	private Element page;
	private static final long MEGABYTE = 1024L * 1024L;

	/**
	 * Converts a number of byte to Megabyte
	 * 
	 * @param bytes number of byte
	 * @return the converted number in Megabyte
	 */
	public static long bytesToMegabytes(long bytes) {
		// Integer division rounds down, e.g. 1,572,864 bytes gives 1.
		return bytes / MEGABYTE;
	}

	public MTIFrame(Document doc, ConnectionServer cnct, Anmeldung anmeldung) {
		frame = this;
		this.cnct = cnct;
		setLayout(new BorderLayout());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		int width = (int) screenSize.getWidth();
		int height = (int) screenSize.getHeight();

		// Places the window one eighth in from the top-left and 400 by 200 pixels smaller than the
		// screen.
		this.setBounds(width / 8, height / 8, width - 400, height - 200);

		menuBar = new JMenuBar();
		menuBar.add(dateiMenu);
		menuBar.add(bearbeitenMenu);
		bearbeitenMenu.setVisible(true);
		setJMenuBar(menuBar);

		init(doc, cnct, anmeldung);
	}

	public JButton makeNavigationButton(String imageName, String toolTipText, String altText) {
		// Look for the image.
		String imgLocation = "/images/" + imageName + ".gif";
		URL imageURL = getClass().getResource(imgLocation);

		// Create and initialize the button.
		JButton button = new JButton();
		button.setToolTipText(toolTipText);
		if (imageURL != null) { // image found
			button.setIcon(new ImageIcon(imageURL, altText));
		} else { // no image found
			button.setText(altText);
		}

		return button;
	}

	public ImageIcon createImageIcon(String imageName, String altText) {
		// Look for the image.
		String imgLocation = "/images/" + imageName;

		URL imgURL = getClass().getResource(imgLocation);
		// A missing resource gives a null URL, which ImageIcon rejects with an exception.
		ImageIcon ii = new ImageIcon(imgURL);
		return ii;
	}

	/**
	 * Creates the initial GUI
	 * 
	 * @param doc document containing the menu
	 * @param cnct {@link ConnectionServer} object
	 * @param anmeldung
	 */
	public void init(Document doc, ConnectionServer cnct, Anmeldung anmeldung) {

		this.cnct = cnct;

		// read the url of the default mandant

		NodeList nodeList = doc.getElementsByTagName("mtijava");
		Element el = (Element) nodeList.item(0);

		cnct.setMandant(el.getAttribute("path"));

		href = "mnu-" + el.getAttribute("mnu");

		final String link = "/" + el.getAttribute("path") + "/" + "mnu-" + el.getAttribute("mnu") + ".xml";
		// get the menu documents for
		// all mandants
		SwingWorker<Document, String> worker = new SwingWorker<Document, String>() {

			@Override
			protected Document doInBackground() throws Exception {
				// The error message is cleared before each request so a later failure reports only
				// its own text.
				frame.cnct.setErrorMessage("");
				Document doc = frame.cnct.readDoc(link);
				return doc;
			}

			protected void done() {
				try {
					Document doc = get();
					JMenu mandantenMenu = new JMenu("Mandanten");
					ButtonGroup group = new ButtonGroup();
					boolean first = true;
					Preferences prefs = Preferences.userNodeForPackage(MTIPreferences.class);
					String mnd = prefs.get(MTIPreferences.MND, "");
					dateiMenu.setEnabled(false);
					Element mndEl = null;
					JRadioButtonMenuItem radioBtnItemMnd = null;
					/*
					 * the mandant stored in the preferences, or the first one if none matches
					 */

					NodeList descNodes = doc.getElementsByTagName("mnd");
					// create the menus accessible by drop-down menu
					for (int i = 0; i < descNodes.getLength(); i++) {
						Element el = (Element) descNodes.item(i);
						String mandantTxt = XML.getTextValue(el);

						JRadioButtonMenuItem radioBtnItem = new JRadioButtonMenuItem(mandantTxt);
						group.add(radioBtnItem);
						mandantenMenu.add(radioBtnItem);
						// Selects the first mandant, then overrides it with any later one whose
						// path matches the stored preference, so the stored mandant wins and the
						// first one is the fallback; with no "mnd" elements both stay null and
						// setMandant fails.
						if (mnd.equals(el.getAttribute("path")) || first) {
							mndEl = el;
							radioBtnItemMnd = radioBtnItem;
							first = false;
						}
						radioBtnItem.addActionListener(new MandantenAction(el, radioBtnItem));

					}
					dateiMenu.add(mandantenMenu);
					dateiMenu.add(urlMenu);
					urlItem = new JMenuItem();
					urlMenu.add(urlItem);
					URLListener urlListener = new URLListener();
					urlMenu.addMenuListener(urlListener);
					dateiMenu.add(neuMenu);
					neuMenu.setVisible(false);

					dateiMenu.setEnabled(true);

					createToolbar(dateiMenu);
					containerPanel.add(toolBar, BorderLayout.NORTH);
					containerPanel.add(contentPanel, BorderLayout.CENTER);

					add(containerPanel, BorderLayout.CENTER);

					menuBar.revalidate();
					menuBar.repaint();
					frame.repaint();
					// Runs last, after the toolbar and panels are in place, because it rebuilds
					// the menu bar around dateiMenu and bearbeitenMenu.
					setMandant(mndEl, radioBtnItemMnd);
				} catch (Exception ex) {
					System.out.println(frame.cnct.getErrorMessage());
					new Anmeldung("Fehler beim Aufbau der Verbindung.");
					System.out.println(frame.cnct.getErrorMessage());
				} finally {

					frame.setCursor(Cursor.getDefaultCursor());
				}

			}

		};
		worker.execute();

		setVisible(true);
	}

	/**
	 * The menu that copies the URL to the clipboard
	 * 
	 * @return the URL-menu
	 */
	public JMenu getUrlMenu() {
		return urlMenu;
	}

	public void setUrlMenu(JMenu urlMenu) {
		this.urlMenu = urlMenu;
	}

	/**
	 * Loads the menu for the chosen mandant.
	 * 
	 * @param menuBar root menubar
	 */
	private void loadMandantenMenu(JMenuBar menuBar) {

		List<MIMenu> miList = LoadMenu.loadMenu(cnct, href, false);
		for (MIMenu mi : miList) {
			// menu belonging to that mandant
			JMenu newMenu = new JMenu(mi.getInhalt());
			menuBar.add(newMenu);
			List<MIMenu> miList2 = LoadMenu.loadMenu(cnct, "/app-" + mi.getName() + ".xml", false);
			rekursion(miList2, newMenu);
			validate();
		}

	}

	/**
	 * Loads the menu described by the given page element and adds it to the
	 * menubar.
	 * 
	 * @param menuBar root menubar
	 * @param page element describing the menu
	 */
	private void loadMenu(JMenuBar menuBar, Element page) {
		List<MIMenu> miList = LoadMenu.loadMenu(cnct, page);
		Node titleNode = page.getFirstChild();
		pageMenu = new JMenu(titleNode.getTextContent());

		for (MIMenu mi : miList) {
			JMenuItem newMenu = new JMenuItem(mi.getInhalt());

			pageMenu.add(newMenu);
			List<MIMenu> miList2 = LoadMenu.loadMenu(cnct, mi.getName(), false);
			if (miList2 != null)
				rekursion(miList2, pageMenu);

			MenuAction linkAction = new MenuAction(mi.getName(), page.getAttribute("src"));
			newMenu.addActionListener(linkAction);
			validate();
		}
		menuBar.add(pageMenu);

	}

	/**
	 * Creates the toolbar which consists of the navigation buttons and the search
	 * field.
	 * 
	 * @param dateiMenu the file-menu
	 */
	private void createToolbar(JMenu dateiMenu) {

		JButton backBtn = makeNavigationButton("back", "Zur\u00fcck", "Zur\u00fcck");
		toolBar.add(backBtn);

		backBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					MTIFrame.this.loadData("", false, false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		toolBar.setMargin(new Insets(2, 2, 2, 2));
		toolBar.setFloatable(true);

		toolBar.addSeparator();
		// Sizes are computed from the frame width at build time and do not follow later resizing.
		Dimension maxDimension = new Dimension(getWidth() / 6, 30);
		final JTextField searchField = new JTextField();
		searchField.setMaximumSize(maxDimension);
		Dimension minDimension = new Dimension(getWidth() / 3, 30);
		searchField.setMinimumSize(minDimension);
		searchField.setPreferredSize(minDimension);
		toolBar.add(searchField);
		SearchAction searchAction = new SearchAction(searchField);
		searchField.addKeyListener(searchAction);
		JButton searchButton = makeNavigationButton("finden", "Suchen", "Suchen");
		toolBar.add(searchButton);
		searchButton.addActionListener(searchAction);
		toolBar.addSeparator();
	}

	private ImageIcon createImageIcon(String icon) {
		URL imgURL = null;
		String ico = icon;

		if (ico.startsWith("/")) {
			ico = ico.substring(1);
		}
		String txt = "http://" + cnct.getServer() + "/" + ico;
		System.out.println(txt);
		try {
			imgURL = new URL(txt);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// A malformed server address leaves imgURL null and ImageIcon then throws.
		return new ImageIcon(imgURL);
	}

	public void evalServerResponse(Document document) throws Exception {

		Element el = document.getDocumentElement();

		// Type "OP" sends the pages to the printer; "Replace" and "Open" attributes trigger a
		// follow-up load; anything else is displayed as a page document.
		if (el.getAttribute("Type").equals("OP")) {

			MTIDoc mtiDoc = new MTIDoc(document);
			List<Element> pageList = mtiDoc.getPageList();

			PrinterJob pj = PrinterJob.getPrinterJob();

			PageFormat pf = pj.defaultPage();
			MTIPrint pr = new MTIPrint(pf, pageList, cnct);
			// The orientation is set after MTIPrint got the PageFormat, so it takes effect only if
			// MTIPrint reads the format later rather than copying it.
			pf.setOrientation(PageFormat.PORTRAIT);
			pj.setPageable(pr);

			if (pj.printDialog()) {
				pj.print();
			}

			setCursor(Cursor.getDefaultCursor());

		} else if (el.hasAttribute("Replace")) {
			// The "Replace" target gets ".xml" appended and a leading slash stripped, e.g.
			// "/abc/x" becomes "abc/x.xml".
			String link = el.getAttribute("Replace") + ".xml";
			if (link.startsWith("/")) {
				link = link.substring(1);
			}
			loadData(link, false, false, false);
		} else if (el.hasAttribute("Open")) {
			String link = el.getAttribute("Open");
			loadData(link, false, true, false);
		} else {
			mtiDoc = new MTIDoc(document);
			displayDoc(mtiDoc);
		}

	}

	void createNeuMenu(Element page) {
		Element addNew = XML.getDirectChild(page, "AddNew");
		if (addNew != null) {
			String text = addNew.getTextContent();
			JMenuItem menuItem = new JMenuItem(text);
			String link = addNew.getAttribute("src");
			menuItem.setName(link);
			AddNewAction linkAction = new AddNewAction(text, link, null, "test", KeyEvent.VK_L);
			menuItem.addActionListener(linkAction);
			neuMenu.add(menuItem);
			neuMenu.repaint();
			neuMenu.revalidate();
			neuMenu.setVisible(true);

		}
	}

	void createNeuMenu(MTIDoc doc) {
		// Reads the mtiDoc field; the doc parameter is not used.
		List<Element> pageList = mtiDoc.getPageList();

		// create menu entries for every page

		for (Element page : pageList) {

			createNeuMenu(page);

		}

		/*
		 * create menu entry for the currently selected page
		 */
		Element fzEl = mtiDoc.getFzEl();

		if (fzEl != null) {

			// Adds the menu entry of the page last shown in a tab, not of fzEl itself.
			createNeuMenu(page);
		}
		menuBar.revalidate();
		menuBar.repaint();
	}

	/**
	 * Adds a tab to the tabbed pane.
	 * 
	 * @param pageElement document element of a page
	 * @param tabbedPane pane that the tabs are added to
	 * @param border passed on to the created record
	 */
	void addTab(Element pageElement, JTabbedPane tabbedPane, boolean border) {
		/*
		 * Record pages and FW pages are shown as a record, list pages as a table.
		 */
		if (pageElement.getAttribute("Layout").equals("R") || pageElement.getAttribute("Type").equals("FW")) {
			try {
				MTIRecord record = new MTIRecord(pageElement, this, border);

				MTIRecordScrollPane scrollPanel = new MTIRecordScrollPane(record);

				tabbedPane.addTab(XML.getChildText(pageElement, "Title"), null, scrollPanel);

				// remember which page is opened
				if (pageElement.hasAttribute("Pty")) {
					// Only a record page whose Pty equals "1" is selected, while list pages are
					// selected whenever Pty is present at all.
					if (pageElement.getAttribute("Pty").equals("1")) {
						tabbedPane.setSelectedComponent(scrollPanel);
						this.page = pageElement;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		else if (pageElement.getAttribute("Layout").equals("L")) {
			mtiList = new MTIList(cnct, pageElement);
			table = listTable(mtiList);

			ListScrollPanel listScrollPanel = new ListScrollPanel(table, pageElement);
			String title = XML.getChildText(pageElement, "Title");
			tabbedPane.addTab(title, null, listScrollPanel);

			// remember which page is opened
			if (pageElement.hasAttribute("Pty")) {
				tabbedPane.setSelectedComponent(listScrollPanel);
				this.page = pageElement;
			}

		}

	}

	/**
	 * Adds content to the GUI, depending on how many and what kind of pages the
	 * document contains.
	 * 
	 * @param mtiDoc
	 * @throws Exception
	 */
	void displayDoc(MTIDoc mtiDoc) throws Exception {
		JPanel headingPanel;

		try {
			this.mtiDoc = mtiDoc;
			// Clears the previous page, drag panel, menus and tab panel first; otherwise the new
			// components would be stacked on the old ones.
			cleanUp();

			// Uploadlink

			String uploadLink = mtiDoc.getUploadLink();
			boolean hasLink = !uploadLink.equals("");

			if (hasLink) {
				dragDropPanel = new DragFileDemo(uploadLink, this);
				dragDropPanel.setVisible(true);
				toolBar.add(dragDropPanel);
			}

			eingabePanel = new JPanel(new BorderLayout());

			Element mnEl = mtiDoc.getMnEl();
			if (mnEl != null) {
				loadMenu(this.menuBar, mnEl);
			}

			List<Element> pageList = mtiDoc.getPageList();
			// More than one page gives a tabbed view; exactly one page goes through the
			// single-page branch; an empty page list throws on get(0) and is caught below.
			if (pageList.size() > 1) {
				// Tabs are shown, with the opened page selected
				JTabbedPane tabbedPane = new JTabbedPane();

				tabbedPane.addChangeListener(new ChangeListener() {
					// This method is called whenever the selected tab changes
					public void stateChanged(ChangeEvent evt) {

						tabChangerBearbeiten(tabbedPane);
					}
				});

				for (Element pageElement : pageList) {
					addTab(pageElement, tabbedPane, false);
				}
				// read the bearbeiten-menu for the opened page
				tabChangerBearbeiten(tabbedPane);

				eingabePanel.add(tabbedPane, BorderLayout.CENTER);

				myPanel.add(eingabePanel, new GBC(0, 1).setFill(GBC.BOTH).setAnchor(GridBagConstraints.LINE_START)
						.setWeight(1.0, 1));
				containerPanel.add(myPanel, BorderLayout.CENTER);

			}

			else // only one page
			{
				Element pageElem = pageList.get(0);

				MTIRecord.PageType pt = MTIRecord.getPageType(pageElem);
				page = pageElem;

				// Single-page lists are shown as a table unless the page type is FZ; the
				// non-short-circuit & evaluates both sides, which is harmless here.
				if (pageElem.getAttribute("Layout").equals("L") & !pt.equals(MTIRecord.PageType.FZ)) {
					mtiList = new MTIList(cnct, pageElem);
					JTable table = listTable(mtiList);
					ListScrollPanel listScrollPanel = new ListScrollPanel(table, pageElem);
					eingabePanel.add(listScrollPanel, BorderLayout.CENTER);
					listScrollPanel.loadBearbeitenMenu();

					this.contentPanel.add(eingabePanel, BorderLayout.CENTER);
					containerPanel.add(contentPanel, BorderLayout.CENTER);

				} else if (pageElem.getAttribute("Layout").equals("R")) {

					// test for EH-pages
					if (pt.equals(MTIRecord.PageType.EH)) {
						try {
							eingabePanel.add(new MTIRecord(pageElem, this, false), BorderLayout.NORTH);
							this.contentPanel.add(eingabePanel, BorderLayout.CENTER);
							containerPanel.add(contentPanel, BorderLayout.CENTER);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					} else if (!pt.equals(MTIRecord.PageType.OA)) {
						try {
							final MTIRecord record = new MTIRecord(pageElem, this, false);
							final JScrollPane scrollPanel = new JScrollPane(record);
							eingabePanel.add(scrollPanel, BorderLayout.CENTER);
							this.contentPanel.add(eingabePanel, BorderLayout.CENTER);
							containerPanel.add(contentPanel, BorderLayout.CENTER);
							loadBearbeitenMenu(pageElem);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				repaint();
			}

			// The heading goes above the content for a single page, and into row 0 of the grid
			// above the tabs otherwise.
			if (mtiDoc.getHead() != null) {
				// The heading is also shown as an MTIRecord.
				try {
					headingPanel = new MTIRecord(mtiDoc.getHead(), this, false);
					if (pageList.size() == 1) {
						contentPanel.add(headingPanel, BorderLayout.NORTH);
					} else // Tabs
					{
						myPanel.add(headingPanel, new GBC(0, 0).setFill(GBC.HORIZONTAL)
								.setAnchor(GridBagConstraints.FIRST_LINE_START).setWeight(1.0, 0));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			createNeuMenu(mtiDoc);
			repaint();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void tabChangerBearbeiten(JTabbedPane tabbedPane) {
		Component component = tabbedPane.getSelectedComponent();
		MTIRecordScrollPane scrollPanel;
		if (component instanceof MTIRecordScrollPane) {
			scrollPanel = (MTIRecordScrollPane) tabbedPane.getSelectedComponent();
			MTIRecord mtiRecord = scrollPanel.getRecord();

			// remember which page is opened
			page = mtiRecord.getPage();
			loadBearbeitenMenu(mtiRecord.getPage());
		}

		else if (component instanceof ListScrollPanel) {
			component = tabbedPane.getSelectedComponent();
			ListScrollPanel selectedComp = (ListScrollPanel) component;
			selectedComp.loadBearbeitenMenu();

		}

	}

	/**
	 * Creates the table for a result list.
	 * 
	 * @param mtiList the MTIList object used to create the table
	 * @return the table
	 */

	JTable listTable(MTIList mtiList) {
		String frameTitle = mtiList.getTitle();
		MTIFrame.this.setTitle(frameTitle);
		MTITableModel myModel = new MTITableModel(mtiList);
		table = new JTable(myModel);

		/*
		 * Adapts the renderer, editor and mouse-listener
		 */
		table.setDefaultRenderer(Cell.class, new CellRenderer());
		table.setShowGrid(false);
		table.setBackground(Color.LIGHT_GRAY);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		table.setGridColor(Colours.LINECOLOUR);
		table.setCellSelectionEnabled(false);
		MouseAdapter adpt = new MouseAdapter(mtiList.getPage(), table);
		table.addMouseListener(adpt);
		/*
		 * Columns keep their preferred widths; no automatic resizing.
		 */
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn tcol = table.getColumnModel().getColumn(col);

			tcol.setPreferredWidth(myModel.getPreferredWidth(col));
		}

		/*
		 * The row heigt is set to accomodate the cells spanning more than 1 line.
		 */
		HashMap<Integer, Integer> hm = mtiList.getHm();
		// Each entry maps a row index to the height it needs; the row keeps the larger of the
		// current and requested heights.
		for (Map.Entry<Integer, Integer> entry : hm.entrySet()) {
			int currRH = table.getRowHeight(entry.getKey());
			int newRH = entry.getValue();
			int actlRH = Math.max(currRH, newRH);
			table.setRowHeight(entry.getKey(), actlRH);
		}

		// Add table heading
		JTableHeader tableHeader = table.getTableHeader();
		tableHeader.setBorder(new BevelBorder(BevelBorder.RAISED));
		Element el = mtiList.getPage();

		// FE pages get editable cells
		if (el.getAttribute("Type").equals("FE")) {
			table.setDefaultEditor(Cell.class, new CellEditor());
		}
		return table;

	}

	/**
	 * Fills the given menu with the menu entries; entries of type "11" become
	 * submenus loaded from their own menu document.
	 * 
	 * @param oldMIList the menu entries
	 * @param oldMenu the menu to add the entries to
	 */
	private void rekursion(List<MIMenu> oldMIList, JMenu oldMenu) {
		for (MIMenu mi : oldMIList) {
			// Type "11" entries become submenus loaded from "/app-<name>.xml"; all other entries
			// become items that load that page.
			if (mi.getType().equals("11")) {
				JMenu newMenu = new JMenu(mi.getInhalt());
				oldMenu.add(newMenu);
				JMenuItem titleItem = new JMenuItem(mi.getInhalt());
				newMenu.add(titleItem);
				List<MIMenu> miListNew = LoadMenu.loadMenu(cnct, "/app-" + mi.getName() + ".xml", false);
				// count is never changed, so this limit never stops the recursion; only a null list
				// ends a branch.
				if (miListNew != null && count < 2) {
					rekursion(miListNew, newMenu);
				}
			} else {
				JMenuItem item = new JMenuItem(mi.getInhalt());
				oldMenu.add(item);
				item.addActionListener(new MenuAction(mi.getName(), oldMenu));
			}
		}
	}

	void cleanUp() {
		contentPanel.removeAll();
		containerPanel.removeAll();
		containerPanel.add(toolBar, BorderLayout.NORTH);
		toolBar.remove(dragDropPanel);
		neuMenu.removeAll();
		neuMenu.setVisible(false);
		bearbeitenMenu.removeAll();
		bearbeitenMenu.setVisible(false);
		myPanel.removeAll();
		menuBar.remove(pageMenu);
		repaint();
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setCnct(ConnectionServer cnct) {
		this.cnct = cnct;
	}

	public void setMtiDoc(MTIDoc mtiDoc) {
		this.mtiDoc = mtiDoc;
	}

	public ConnectionServer getCnct() {
		return cnct;
	}

	public Color getCol() {
		return col;
	}

	public void setCol(Color col) {
		this.col = col;
	}

	public class ListScrollPanel extends JScrollPane {
		Element _pageElement;

		public ListScrollPanel(JTable table, Element pageEl) {
			super(table);
			setBounds(0, 0, 200, 200);
			this._pageElement = pageEl;
		}

		public void loadBearbeitenMenu() {
			bearbeitenMenu.removeAll();
			if (!_pageElement.getAttribute("Layout").equals("R")) {
				NodeList optionsL = _pageElement.getElementsByTagName("Options");
				// Read the bearbeiten menu of the openend tab
				for (int i = 0; i < optionsL.getLength(); i++) {
					Element optionsE = (Element) optionsL.item(i);
					if (optionsE.getAttribute("Rel").equals("List") && optionsE.getNodeType() == Node.ELEMENT_NODE) {
						NodeList optL = optionsE.getElementsByTagName("Option");

						for (int j = 0; j < optL.getLength(); j++) {
							Element opt = (Element) optL.item(j);
							JMenuItem item = new JMenuItem(opt.getTextContent());
							item.addActionListener(new OptionCodeAction(opt, optionsE.getAttribute("Addr")));
							bearbeitenMenu.add(item);
						}
					}
				}
			} else {
				MTIFrame.this.loadBearbeitenMenu(_pageElement);
			}
			bearbeitenMenu.repaint();
			bearbeitenMenu.setVisible(true);
			revalidate();
			repaint();
		}

	}

	/**
	 * Loads the bearbeitenMenu from the options of the given page.
	 * 
	 * @param page the page (document element) which the edit menu should be loaded
	 * from
	 */
	public void loadBearbeitenMenu(Element page) {
		bearbeitenMenu.removeAll();
		JMenuItem item;
		// Read options code for the referenced option addresses
		NodeList optionsL = page.getElementsByTagName("Options");
		for (int i = 0; i < optionsL.getLength(); i++) {
			Element optionsE = (Element) optionsL.item(i);

			if (optionsE.getNodeType() == Node.ELEMENT_NODE) {
				NodeList optL = optionsE.getElementsByTagName("Option");

				for (int j = 0; j < optL.getLength(); j++) {
					Element opt = (Element) optL.item(j);

					item = new JMenuItem(opt.getTextContent());
					item.addActionListener(new OptionCodeAction(opt));
					bearbeitenMenu.add(item);
					bearbeitenMenu.setVisible(true);
					bearbeitenMenu.repaint();
				}

			}
		}

		repaint();
	}

	/**
	 * Displays the error message via a joptionpane in a pretty-print way
	 * 
	 * @param txt the error message
	 */
	private void handleErrorMessage(String txt) {

		String errorMsg = txt;
		try {
			// Re-decodes the platform-default bytes as UTF-8; on a platform whose default charset
			// is not UTF-8 this changes non-ASCII characters.
			errorMsg = new String(txt.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e2) {
		}

		JPanel p = new JPanel();
		JEditorPane ed1 = new JEditorPane("text/html", errorMsg);

		final JScrollPane sp = new JScrollPane(ed1);
		sp.getViewport().setViewPosition(new Point(0, 0));
		sp.setPreferredSize(new Dimension(800, 400));
		sp.setMaximumSize(new Dimension(800, 400));

		sp.setSize(new Dimension(800, 400));

		// The scroll reset is deferred until after the dialog has laid out the pane, otherwise the
		// HTML view would open scrolled to its end.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sp.getVerticalScrollBar().setValue(0);
			}
		});
		p.add(sp);

		JOptionPane.showConfirmDialog(null, sp, "JOBLOG", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
				null);
	}

	/**
	 * Posts the data of a record to the server
	 * 
	 * @param urlString URL to send data to
	 * @param record containing the fields with data that is to be sent
	 * @param submitField the submit field that needs to be added to the call
	 */
	public void postDaten(final String urlString, JPanel record, String submitField) {
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SwingWorker<Document, Integer> worker = new SwingWorker<Document, Integer>() {
			@Override
			protected Document doInBackground() throws Exception {
				frame.cnct.setErrorMessage("");
				frame.cnct.setMimeType("");
				String link = urlString + ".xml";
				Document response = frame.cnct.postRecord(link, record, submitField);

				return response;
			}

			protected void done() {
				try {
					// Same pattern as loadData: a failed post ends in the catch, which shows the
					// server's error text when there is one.
					Document doc = get();
					// An answer with a MsgList marks the posted form, which keeps the user's input.
					if (record instanceof MTIRecord && ((MTIRecord) record).lookForErrorMessage(doc)) {
						frame.setCursor(Cursor.getDefaultCursor());
					} else {
						frame.evalServerResponse(doc);
					}
				} catch (Exception ex) {

					System.out.println("Fehler abgefangen..." + frame.cnct.getErrorMessage());
					String errorMsg = frame.cnct.getErrorMessage();

					frame.cnct.getMimeType();
					if (!errorMsg.equals("")) {
						frame.handleErrorMessage(errorMsg);
					}

					frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				}
			}

		};
		worker.execute();
	}

	/**
	 * Loads data from given link. This method takes care of search actions.
	 * 
	 * @param link url to post or to read data from
	 * @param search signals if a search is performed
	 * @param openFile signals if a file is to be opened
	 * @param goBack signals if the previous page is to be shown
	 */
	public void loadData(final String link, final boolean search, final boolean openFile, final boolean goBack) {
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SwingWorker<Document, Integer> worker = new SwingWorker<Document, Integer>() {
			@Override
			protected Document doInBackground() throws Exception {
				frame.cnct.setErrorMessage("");
				frame.cnct.setMimeType("");

				Document doc = null;
				if (search) {
					doc = frame.cnct.postSuche(link.trim());
				} else if (openFile) {
					// Opening a file returns no document, so done() gets null and ends in
					// the error path, which shows a dialog only if an error message was set.
					frame.cnct.openFile(link);
				} else if (goBack) {
					// The previous page is only read here; done() shows it on the event thread.
					doc = frame.cnct.goBack();
				} else {

					doc = frame.cnct.readDoc(link);
				}

				return doc;
			}

			protected void done() {
				try {
					// get() rethrows any exception from doInBackground, so server failures are
					// handled in the catch below; the cursor is reset only there or by the
					// response handlers.
					Document doc = get();
					if (goBack) {
						mtiDoc = new MTIDoc(doc);
						displayDoc(mtiDoc);
					} else {
						frame.evalServerResponse(doc);
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Fehler abgefangen..." + frame.cnct.getErrorMessage());

					String errorMsg = frame.cnct.getErrorMessage();
					if (!errorMsg.equals("")) {
						frame.handleErrorMessage(errorMsg);
					}
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				}
			}

		};
		worker.execute();
	}

	class MenuAction implements ActionListener {

		String _name;
		String _url;

		public MenuAction(String name, JMenu menu) {
			this._name = name;
			_url = "/app-" + _name + ".xml";

		}

		public MenuAction(String name, String link) {
			this._name = name;
			_url = link + "/app-" + _name + ".xml";
		}

		// Loads the page of the menu entry for the current mandant
		public void actionPerformed(ActionEvent ae) {

			loadData(cnct.getMandant() + _url, false, false, false);
		}

	}

	class URLListener implements MenuListener {
		public void menuCanceled(MenuEvent event) {

		}

		public void menuDeselected(MenuEvent event) {

		}

		public void menuSelected(MenuEvent event) {

			// Copies the most recent back-stack entry as an absolute http URL, leaving out the
			// port when it is 80.
			String url = cnct.getBackstack().getLast();
			if (url.startsWith("/")) {
				url = url.substring(1);
			}
			if (cnct.getPort() == 80) {
				url = "http://" + cnct.getServer() + "/" + url;
			} else {
				url = "http://" + cnct.getServer() + ":" + String.valueOf(cnct.getPort()) + "/" + url;
			}

			urlItem.setText(url);
			urlItem.revalidate();
			urlItem.repaint();

			// copy the url to clipboard
			StringSelection ss = new StringSelection(url);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);

		}
	}

	class MTITableModel extends AbstractTableModel {
		public List<String> headingStrings;
		private ArrayList<ArrayList<Cell>> rows;

		public MTITableModel(MTIList mtiList) {
			headingStrings = mtiList.getHeadingStrings();
			rows = mtiList.getRows();

		}

		public int getColumnCount() {
			return headingStrings.size();
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getPreferredWidth(int col) {
			int l = Utility.strWidth(headingStrings.get(col));
			for (int row = 0; row < rows.size(); row++) {
				if (rows.get(row).get(col) instanceof Cell) {
					Cell cell = rows.get(row).get(col);
					int len = cell.getMaxWidth();

					if (len > l) {
						l = len;
					}
				}
			}

			// Width is the widest of heading and cell content plus 20 pixels of padding, e.g.
			// heading 50 and widest cell 80 give 100.
			return l + 20;

		}

		public String getColumnName(int col) {
			return headingStrings.get(col);
		}

		public Object getValueAt(int row, int col) {
			return rows.get(row).get(col);
		}

		public Class<? extends Object> getColumnClass(int c) {
			// Takes the class from row 0, so an empty table throws here; Cell-class columns then
			// get the Cell renderer and, for FE pages, the Cell editor.
			return getValueAt(0, c).getClass();
		}

		public boolean isCellEditable(int row, int col) {
			return true;
		}

		/**
		 * If the cell is edited, the new value stored in the model must be<br/>
		 * updated with the new Cell-value.
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			// Assumes the editor always returns a Cell; any other value throws ClassCastException.
			rows.get(row).set(col, (Cell) value);
		}
	}

	class SearchAction implements KeyListener, ActionListener {
		JTextField _searchField;

		public SearchAction(JTextField searchField) {
			_searchField = searchField;
		}

		public void keyPressed(KeyEvent e) {

		}

		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				doSearch();
			}
		}

		public void keyTyped(KeyEvent e) {

		}

		public void actionPerformed(ActionEvent event) {
			doSearch();
		}

		private void doSearch() {

			loadData(_searchField.getText(), true, false, false);
			_searchField.setText("");
		}

	}

	/**
	 * Refreshes the view for the chosen mandant and stores it in the preferences.
	 * 
	 * @param el Mandant that is now loaded
	 * @param radioBtnMenuItem pressed button (JRadioButtonMenuItem)
	 */
	void setMandant(Element el, JRadioButtonMenuItem radioBtnMenuItem) {
		ImageIcon img = createImageIcon(el.getAttribute("icon"));
		setIconImage(img.getImage());
		String mndTxt = XML.getTextValue(el);
		setTitle(mndTxt);
		menuBar.removeAll();
		menuBar.add(dateiMenu);
		menuBar.add(bearbeitenMenu);
		bearbeitenMenu.setVisible(false);
		radioBtnMenuItem.setSelected(true);
		String mnd = el.getAttribute("path");
		// Benutzerpreferenzen sichern mit Mandant Info
		Preferences prefs = Preferences.userNodeForPackage(MTIPreferences.class);
		// The chosen mandant is saved so the next start preselects it in init.
		prefs.put(MTIPreferences.MND, mnd);
		cnct.setMandant(mnd);
		loadMandantenMenu(menuBar);
		// These mandant paths use a different accent colour than all others.
		if (mnd.equals("rut") || mnd.equals("chn") || mnd.equals("hkg")) {
			col = Colours.RUTBLUE;
		} else {
			col = Colours.MYBLUE;
		}
		repaint();
	}

	static class MandantenAction implements ActionListener {
		JRadioButtonMenuItem radioBtnMenuItem;
		Element el;

		public MandantenAction(Element el, JRadioButtonMenuItem radioBtnItem) {
			this.radioBtnMenuItem = radioBtnItem;
			this.el = el;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {

				// Called on the event thread, so the menu documents load synchronously during the
				// click.
				frame.setMandant(this.el, this.radioBtnMenuItem);
			} finally {
				frame.setCursor(Cursor.getDefaultCursor());
			}
		}

	}

	class AddNewAction extends AbstractAction implements ActionListener {
		private static final long serialVersionUID = 1L;
		private String _link;

		public AddNewAction(String link) {
			_link = link;
		}

		public AddNewAction(String text, String link, ImageIcon icon, String desc, Integer mnemonic) {
			super(text, icon);
			_link = link;
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
		}

		public void actionPerformed(ActionEvent ae) {

			// The leading slash is stripped once and kept stripped for later clicks.
			if (_link.startsWith("/")) {
				_link = _link.substring(1);
			}

			loadData(_link + ".xml", false, false, false);
		}

	}

	/**
	 * Creates the link for an option code. If the link already contains 'UID-',
	 * the three characters following it are replaced by the option code.
	 * Otherwise 'UID-' and the option code are inserted after the mandant.
	 * 
	 * @param url URL to get the file from
	 * @param optCode the code with that an option address is referenced
	 * @return the complete link for invoking the readDoc command
	 */
	public static String createUIDLink(String url, String optCode) {

		String link = url;

		// The optional code replaces exactly the three characters after "UID-", e.g.
		// "abc/UID-123/x" with code "999" gives "abc/UID-999/x.xml"; a different-length code
		// shifts or swallows the following text, and fewer than three characters after "UID-"
		// throws StringIndexOutOfBoundsException.
		if (link.contains("UID-")) {
			int index = link.indexOf("UID-");
			String begStr = link.substring(0, index + 4);
			String endStr = link.substring(index + 7);
			link = begStr + optCode + endStr;

		} else { // insert UID-... after the mandant

			// Without "UID-", the first path segment after an optional leading slash is the
			// mandant, e.g. "/abc/list" with code "12" gives "abc/UID-12/list.xml"; a link with no
			// further "/" throws because indexOf returns -1.
			if (link.startsWith("/")) {
				link = link.substring(1);
			}
			int index = link.indexOf("/");
			String mandant = link.substring(0, index);
			String txt = link.substring(index);

			link = mandant + "/" + "UID-" + optCode + txt;

		}
		// The ".xml" suffix is appended only once, so links that already carry it stay unchanged.
		if (!link.endsWith(".xml")) {
			link += ".xml";
		}

		return link;
	}

	/**
	 * Loads the link for the code of an option.
	 */
	class OptionCodeAction implements ActionListener {

		private String optionCode = "";
		private String url;

		public OptionCodeAction(Cell cell, Element option) {
			// Stores into the frame-wide link field rather than a per-action field; the last
			// constructed action decides the link used by any action that reads it.
			link = cell.getLink();
			if (option != null) {
				this.optionCode = option.getAttribute("Code");
			}
		}

		/**
		 * Uses whatever the frame-wide link holds when the item is clicked, not when it was
		 * created.
		 */
		public OptionCodeAction(Element option) {
			if (option != null) {
				this.optionCode = option.getAttribute("Code");
			}
		}

		public OptionCodeAction(Element option, String url) {
			link = url;
			this.url = url;
			if (option != null) {
				optionCode = option.getAttribute("Code");
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// A list option (Addr) starts from its own address, not from a row link set since.
			if (url != null) {
				link = url;
			}

			// This overwrites the frame-wide link field, so a second click on the same item
			// rewrites the already rewritten link, and other actions sharing that field see the
			// new value.
			link = MTIFrame.createUIDLink(link, optionCode);

			loadData(link, false, false, false);
		}

	}

	/**
	 * Helper-class for mouse adaptions of the result table.
	 *
	 */
	public class MouseAdapter implements MouseListener {

		Element _pageElement;
		JTable _table;

		public MouseAdapter(Element pageElement, JTable table) {
			_pageElement = pageElement;
			_table = table;

		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		public void mouseEntered(MouseEvent event) {
		}

		public void mouseExited(MouseEvent event) {
		}

		public void mouseReleased(MouseEvent event) {
		}

		public void mousePressed(MouseEvent e) {

			Point p = e.getPoint();
			int row = _table.rowAtPoint(p);
			int col = _table.columnAtPoint(p);
			// A click outside any row gives -1 and makes getValueAt throw.
			Object obj = _table.getValueAt(row, col);

			if (obj instanceof Cell) {
				Cell cell = (Cell) obj;
				Cell.CellType cellType = cell.getType();
				System.out.println(cellType.toString());

				// Menu cells open a popup built from the page's "Item" options; entries with empty
				// text fall back to their Code attribute.
				if (cellType == Cell.CellType.MENU || cellType == Cell.CellType.MENUK) {
					JPopupMenu popupMenu = new JPopupMenu();
					Element optionsE;
					JMenuItem popUpItem;
					// Load all menues
					NodeList optionsL = _pageElement.getElementsByTagName("Options");
					for (int i = 0; i < optionsL.getLength(); i++) {
						optionsE = (Element) optionsL.item(i);
						if (optionsE.getAttribute("Rel").equals("Item")) {
							NodeList optL = optionsE.getElementsByTagName("Option");
							String txt;
							Element opt;
							for (int j = 0; j < optL.getLength(); j++) {
								opt = (Element) optL.item(j);
								txt = opt.getTextContent();
								if (txt.equals("")) {
									txt = XML.getAttribute(opt, "Code");
								}
								popUpItem = new JMenuItem(txt);
								popUpItem.addActionListener(new OptionCodeAction(cell, opt));
								popupMenu.add(popUpItem);
							}

						}

					}

					popupMenu.show(e.getComponent(), p.x, p.y);
					return;

				}

				if (cellType == Cell.CellType.HYPERLINK || cellType == Cell.CellType.IMAGELINK) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						link = cell.getLink();

						if (cell.openFile()) {
							if (!link.equals("")) {
								loadData(link, false, true, false);
							}
						} else {
							if (!link.equals("")) {
								loadData(link, false, false, false);
							}
						}

					}
				} else if (cellType == Cell.CellType.EMAIL || cellType == Cell.CellType.INET) {

					String value = cell.getValue();

					boolean isDesktopSupported = Desktop.isDesktopSupported();
					Desktop desktop = null;
					// Desktop.getDesktop is only asked when the desktop is supported, since it throws otherwise.
					boolean isMailSupported = isDesktopSupported && (desktop = Desktop.getDesktop()).isSupported(Desktop.Action.MAIL);
					boolean isBrowseSupported = isDesktopSupported && Desktop
							.getDesktop()
							.isSupported(Desktop.Action.BROWSE);

					// open a new mail
					if (cellType == Cell.CellType.EMAIL) {

						if (isDesktopSupported && isMailSupported) {
							try {
								URI mailto = new URI("mailto:" + value);
								desktop.mail(mailto);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} else if (cellType == Cell.CellType.INET) {

						if (isDesktopSupported && isBrowseSupported) {
							try {
								URI uri = new URI(value);
								desktop.browse(uri);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}

	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// Only page 0 exists; every later index returns NO_SUCH_PAGE so printing stops after one
		// page.
		if (pageIndex > 0) /* We have only one page, and 'pageIndex' is 0-based */
		{
			return (NO_SUCH_PAGE);
		} else {
			/*
			 * User (0,0) is typically outside the imageable area, so we must translate by
			 * the X and Y values in the PageFormat to avoid clipping
			 */

			Graphics2D g2d = (Graphics2D) g;

			// Moves the origin into the printable area so drawing at (0,0) is not clipped.
			g2d.translate(pf.getImageableX(), pf.getImageableY());

			/* Now we perform our rendering */

			if (this.page.getAttribute("Type").equals("FW")) {
				Element headEl = XML.getFirstElementByTagname(this.page, "Title");
				String titel = XML.getTextValue(headEl);
				g2d.drawString("Test", 100, 100);
			}
		}

		/* tell the caller that this page is part of the printed document */
		return (PAGE_EXISTS);
	}

}
