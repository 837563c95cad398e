/*
 * End-to-end GUI tests that log in through Anmeldung against a local PageServer and then work in
 * the real MTIFrame as a user would: menus, list rows, pop-up options, forms, search, back,
 * clipboard, printing, upload, image areas and row selection. Tests run in name order and share
 * one logged-in frame, which login creates on first use. The server's request log is the main
 * evidence: mark takes its length, and since returns later entries without image fetches. Swing
 * access goes through run or edt, and waitFor polls until the window shows the expected state.
 */
package gui;

import static gui.TestHelper.closeDialog;
import static gui.TestHelper.edt;
import static gui.TestHelper.element;
import static gui.TestHelper.find;
import static gui.TestHelper.findAll;
import static gui.TestHelper.inWindows;
import static gui.TestHelper.menu;
import static gui.TestHelper.run;
import static gui.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravavex.MTIComboBox;
import bravavex.MTIImageSelection;
import bravavex.MTIRadio;
import bravavex.MTITextField;

import connection.ConnectionServer;
import connection.LoadMenu;

import de.synetia.mtijava.util.Colours;

import interfaces.Formular;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.border.LineBorder;

import layout.DragFileDemo;

import objects.Cell;
import objects.MTIDoc;
import objects.MTIList;
import objects.Mandant;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import preferences.MTIPreferences;

import print.MTIPrint;

import stubs.PageServer;

/**
 * Die Aufgaben des Clients, wie ein Benutzer sie erledigt: angemeldet über gui.Anmeldung am
 * Seitenserver-Stand-in, im echten MTIFrame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientJobsTest {
	static PageServer server;
	static MTIFrame frame;
	/**
	 * The node the application writes to. It is cleared in start, so a server, user or mandant
	 * saved by earlier runs does not prefill the login.
	 */
	static Preferences prefs = Preferences.userNodeForPackage(MTIPreferences.class);

	@BeforeClass
	public static void start() throws Exception {
		server = new PageServer(0, "demo", "demo", Path.of("stubs/daten.xml"));
		prefs.clear();
		// main opens the login window asynchronously, so start waits until the frame exists and
		// shows.
		Anmeldung.main(new String[0]);
		waitFor("Anmeldung", () -> Anmeldung.anmeldeFrame != null && Anmeldung.anmeldeFrame.isShowing());
	}

	static void logIn(String user, String password) throws Exception {
		// Filling server, user and password and clicking Anmelden happen in one event-thread task,
		// so the click sees the new texts.
		run(() -> {
			AnmeldePanel p = Anmeldung.anmeldeFrame.anmeldePanel;
			p.getField(AnmeldePanel.FieldTitle.SERVER).setText("127.0.0.1:" + server.getPort());
			p.getField(AnmeldePanel.FieldTitle.BENUTZERNAME).setText(user);
			p.getField(AnmeldePanel.FieldTitle.PASSWORT).setText(password);
			find(p, JButton.class, b -> b.getText().equals("Anmelden")).doClick();
		});
	}

	/** Meldet sich einmal an und wartet auf das Hauptfenster mit den Menüs des Mandanten. */
	static MTIFrame login() throws Exception {
		// Only the first call logs in, and later tests reuse frame. The wait ends when the menu
		// bar has Stammdaten, which shows that the mandant's menus are loaded.
		if (frame == null) {
			logIn("demo", "demo");
			waitFor("Hauptfenster", () -> Anmeldung.mtiFrame != null && menu(Anmeldung.mtiFrame.getJMenuBar(), "Stammdaten") != null);
			frame = Anmeldung.mtiFrame;
		}
		return frame;
	}

	static void click(String... path) throws Exception {
		run(() -> menu(frame.getJMenuBar(), path).doClick());
	}

	static int mark() {
		// Index into the request log. since(mark) returns the entries from here on.
		return server.requests.size();
	}

	/** Die Anfragen seit der Marke, ohne Bilder. */
	static List<String> since(int mark) {
		// The tail is copied while holding the list's monitor, so the snapshot and the size it was
		// cut at belong together.
		synchronized (server.requests) {
			List<String> sent = new ArrayList<String>(server.requests.subList(mark, server.requests.size()));
			// GIF and PNG fetches are removed, for example 'GET /res/ktkT.gif', so assertions by
			// index see only pages and posts.
			sent.removeIf(r -> r.matches("GET .*\\.(png|gif)"));
			return sent;
		}
	}

	static String post(int mark) throws Exception {
		// Waits for the first POST after the mark and returns it whole, with method, path and
		// body.
		waitFor("Post", () -> since(mark).stream().anyMatch(r -> r.startsWith("POST")));
		return since(mark).stream().filter(r -> r.startsWith("POST")).findFirst().get();
	}

	static JTable currentTable() throws Exception {
		return edt(() -> find(frame.getContentPane(), JTable.class, t -> t.isShowing()));
	}

	/** Führt die Handlung aus und wartet auf die neue Liste mit diesem Titel. */
	static JTable afterwards(String title, TestHelper.Action action) throws Exception {
		// The old table is taken first, so a reload with the same title is still detected as a
		// different table instance.
		JTable old = currentTable();
		action.run();
		waitFor("Liste " + title, () -> frame.getTitle().equals(title) && currentTable() != null && currentTable() != old);
		return currentTable();
	}

	static JTable customers() throws Exception {
		login();
		return afterwards("Kunden", () -> click("Stammdaten", "Kunden"));
	}

	static int row(JTable table, String nr) throws Exception {
		return edt(() -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				// Column 1 holds the number, such as 1001. -1 means the row is not listed, as
				// after a delete.
				if (((Cell) table.getValueAt(r, 1)).getValue().equals(nr)) {
					return r;
				}
			}
			return -1;
		});
	}

	static void press(Component c, int x, int y) throws Exception {
		// A left-button press dispatched straight to the component runs its press handlers without
		// a real mouse.
		run(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
				false, MouseEvent.BUTTON1)));
	}

	static void pressCell(JTable table, int row, int col) throws Exception {
		Rectangle r = edt(() -> table.getCellRect(row, col, true));
		// Presses 5 pixels inside the cell's top-left corner so the point lies within the cell.
		press(table, r.x + 5, r.y + 5);
	}

	/** Wählt im Menü einer Zeile die Option mit diesem Text. */
	static void option(JTable table, String nr, String text) throws Exception {
		// Column 0 is the menu cell, and pressing it opens the row's pop-up.
		pressCell(table, row(table, nr), 0);
		waitFor("Popup", () -> inWindows(JPopupMenu.class, JPopupMenu::isShowing) != null);
		run(() -> {
			JPopupMenu popup = inWindows(JPopupMenu.class, JPopupMenu::isShowing);
			JMenuItem item = find(popup, JMenuItem.class, i -> i.getText().equals(text));
			// The pop-up is hidden first and the item's action runs after.
			popup.setVisible(false);
			item.doClick();
		});
	}

	static <T extends Component> T shown(Class<T> type, String name) throws Exception {
		// Matches by component name, the item name plus index such as NAME_1, and only components
		// that are showing.
		waitFor(name, () -> find(frame.getContentPane(), type, c -> name.equals(c.getName()) && c.isShowing()) != null);
		return edt(() -> find(frame.getContentPane(), type, c -> name.equals(c.getName()) && c.isShowing()));
	}

	static JLabel label(String text) throws Exception {
		waitFor(text, () -> find(frame.getContentPane(), JLabel.class, l -> text.equals(l.getText()) && l.isShowing()) != null);
		return edt(() -> find(frame.getContentPane(), JLabel.class, l -> text.equals(l.getText()) && l.isShowing()));
	}

	static JButton button(String text) throws Exception {
		// Unlike label and shown, this does not wait and returns null when no such button shows.
		return edt(() -> find(frame.getContentPane(), JButton.class, b -> text.equals(b.getText()) && b.isShowing()));
	}

	static List<String> texts(JMenu menu) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			texts.add(menu.getItem(i).getText());
		}
		return texts;
	}

	@Test
	public void job01LogIn() throws Exception {
		// A blank user sends no request and clears the password. A wrong password shows the
		// connection error and clears it again. The real login hides the login window and stores
		// server and user.
		int before = server.requests.size();
		// Die Anmeldung noch einmal gezeigt: ihr neues Feld ist das einzige und bekommt die Meldungen.
		run(() -> Anmeldung.anmeldeDialog(""));
		assertEquals(List.of(Anmeldung.anmeldeFrame.anmeldePanel), edt(() -> findAll(Anmeldung.anmeldeFrame, AnmeldePanel.class, p -> true)));
		logIn("", "demo");
		AnmeldePanel panel = Anmeldung.anmeldeFrame.anmeldePanel;
		assertEquals("", edt(() -> panel.getFieldText(AnmeldePanel.FieldTitle.PASSWORT)));
		// An unchanged request count proves the blank user was refused before anything reached the
		// server.
		assertEquals(before, server.requests.size());

		logIn("demo", "falsch");
		assertEquals("Fehler beim Aufbau der Verbindung", edt(() -> panel.getErrorLabel().getText()));
		assertEquals("", edt(() -> panel.getFieldText(AnmeldePanel.FieldTitle.PASSWORT)));

		login();
		assertFalse(edt(() -> Anmeldung.anmeldeFrame.isVisible()));
		assertEquals("127.0.0.1:" + server.getPort(), prefs.get("server", ""));
		assertEquals("demo", prefs.get("user", ""));
	}

	@Test
	public void job02MainWindowAndMandants() throws Exception {
		login();
		// The first mandant's name is the window title. Switching mandant under Datei > Mandanten
		// changes title, menus and the stored mandant key, from mti to rut and back.
		assertEquals("Muster GmbH", edt(() -> frame.getTitle()));
		assertNotNull(menu(frame.getJMenuBar(), "Datei", "Mandanten", "Rutz Handel AG"));
		assertNotNull(menu(frame.getJMenuBar(), "Datei", "URL in Zwischenablage kopieren"));
		assertNotNull(menu(frame.getJMenuBar(), "Bearbeiten"));
		assertNotNull(button("Zurück"));
		assertNotNull(button("Suchen"));
		// Weitere Listen must be a submenu, a JMenu, not a plain item.
		assertTrue(menu(frame.getJMenuBar(), "Stammdaten", "Weitere Listen") instanceof JMenu);
		assertNotNull(menu(frame.getJMenuBar(), "Stammdaten", "Weitere Listen", "Dokumente"));

		click("Datei", "Mandanten", "Rutz Handel AG");
		assertEquals("Rutz Handel AG", edt(() -> frame.getTitle()));
		assertNotNull(menu(frame.getJMenuBar(), "Vertrieb", "Auswertungen", "Kunden auswählen"));
		assertNull(menu(frame.getJMenuBar(), "Stammdaten"));
		assertEquals("rut", prefs.get("mandant", ""));

		click("Datei", "Mandanten", "Muster GmbH");
		assertNotNull(menu(frame.getJMenuBar(), "Stammdaten", "Kunden"));
		assertEquals("mti", prefs.get("mandant", ""));
	}

	@Test
	public void job03OpenPages() throws Exception {
		// On the event thread this checks column headings, cell types, alignment, the HTML line
		// break in the address, the checked Aktiv box, icon and image URLs, a row height of 32 and
		// a LIMEGREEN border on the number cell.
		JTable table = customers();
		edt(() -> {
			List<String> headings = new ArrayList<String>();
			for (int c = 0; c < table.getColumnCount(); c++) {
				headings.add(table.getColumnName(c));
			}
			assertEquals(List.of("Menü", "Nr.", "Name", "Anschrift", "Umsatz (EUR)", "Aktiv", "Kontakt", "Bild"), headings);
			int r = row(table, "1001");
			assertEquals(Cell.CellType.MENU, ((Cell) table.getValueAt(r, 0)).getType());
			assertEquals(Cell.RIGHT, ((Cell) table.getValueAt(r, 1)).getAlignment());
			assertEquals(Cell.CellType.HYPERLINK, ((Cell) table.getValueAt(r, 2)).getType());
			assertEquals("Hauptstraße 5<br>80331 München", ((Cell) table.getValueAt(r, 3)).getValue());
			JPanel aktiv = ((Cell) table.getValueAt(r, 5)).getCellPanel(r);
			assertTrue(((JCheckBox) aktiv.getComponent(0)).isSelected());
			assertTrue(((Cell) table.getValueAt(r, 6)).getValue().endsWith("/res/ktkT.gif"));
			assertTrue(((Cell) table.getValueAt(r, 7)).getValue().endsWith("/img/kunde/1001.png"));
			assertEquals(32, table.getRowHeight(r));
			JComponent nr = (JComponent) ((Cell) table.getValueAt(r, 1)).getCellPanel(r).getComponent(0);
			assertEquals(Colours.LIMEGREEN, ((LineBorder) nr.getBorder()).getLineColor());
			// The default renderer for Cell returns the cell's own panel, as CellRenderer does.
			assertTrue(table.getDefaultRenderer(Cell.class).getTableCellRendererComponent(table, table.getValueAt(r, 2), false, false, r, 2)
					.toString().contains("JPanel"));
			return null;
		});
		label("Muster GmbH");
		assertNotNull(menu(frame.getJMenuBar(), "Kunden", "Alle Kunden"));

		// Pressing the name column, a hyperlink cell, opens the record as tabs with the first tab
		// selected.
		pressCell(table, row(table, "1001"), 2);
		waitFor("Tabs", () -> find(frame.getContentPane(), JTabbedPane.class, t -> t.isShowing()) != null);
		JTabbedPane tabs = edt(() -> find(frame.getContentPane(), JTabbedPane.class, t -> t.isShowing()));
		assertEquals("Kunde 1001: Bäckerei Huber", edt(() -> tabs.getTitleAt(0)));
		assertEquals("Notizen", edt(() -> tabs.getTitleAt(1)));
		assertEquals(0, (int) edt(() -> tabs.getSelectedIndex()));
		label("1001");
	}

	@Test
	public void job04Options() throws Exception {
		JTable list = customers();
		JMenu bearbeiten = (JMenu) menu(frame.getJMenuBar(), "Bearbeiten");
		assertEquals(List.of("Neuer Kunde", "Exportieren"), edt(() -> texts(bearbeiten)));
		pressCell(list, row(list, "1001"), 0);
		waitFor("Popup", () -> inWindows(JPopupMenu.class, JPopupMenu::isShowing) != null);
		List<String> items = edt(() -> {
			List<String> texts = new ArrayList<String>();
			for (JMenuItem i : findAll(inWindows(JPopupMenu.class, JPopupMenu::isShowing), JMenuItem.class, i -> true)) {
				texts.add(i.getText());
			}
			return texts;
		});
		assertEquals(List.of("Ändern", "Anzeigen", "Löschen", "Drucken"), items);
		// Abgebrochenes Zeilenmenü: die Listenoption geht an ihre eigene Adresse (Addr)
		run(() -> inWindows(JPopupMenu.class, JPopupMenu::isShowing).setVisible(false));
		// With the row pop-up closed, the list option Neuer Kunde requests UID-NEW on KUNDEN, not
		// a row address.
		int mark = mark();
		click("Bearbeiten", "Neuer Kunde");
		label("Neuer Kunde");
		assertEquals("GET /mti/UID-NEW/KUNDEN.xml", since(mark).get(0));

		JTable again = customers();
		mark = mark();
		option(again, "1001", "Anzeigen");
		waitFor("Tabs", () -> find(frame.getContentPane(), JTabbedPane.class, t -> t.isShowing()) != null);
		// Anzeigen on row 1001 requests UID-DSP with the row's key K1001.
		assertEquals("GET /mti/UID-DSP/K1001.xml", since(mark).get(0));
		// The Bearbeiten menu follows the page shown: three options for the record, none on the
		// second tab, and three again back on the first tab.
		assertEquals(List.of("Ändern", "Löschen", "Drucken"), edt(() -> texts(bearbeiten)));
		JTabbedPane tabs = edt(() -> find(frame.getContentPane(), JTabbedPane.class, t -> t.isShowing()));
		run(() -> tabs.setSelectedIndex(1));
		assertEquals(List.of(), edt(() -> texts(bearbeiten)));
		run(() -> tabs.setSelectedIndex(0));
		assertEquals(3, (int) edt(() -> bearbeiten.getItemCount()));
	}

	@Test
	public void job05NeuMenu() throws Exception {
		// The Datei > Neu submenu reaches the same new-customer page as the list option.
		customers();
		int mark = mark();
		click("Datei", "Neu", "Kunde");
		label("Neuer Kunde");
		assertEquals("GET /mti/UID-NEW/KUNDEN.xml", since(mark).get(0));
	}

	@Test
	public void job06LinksAndFiles() throws Exception {
		// Downloads and exports land in MTIJava under the temp directory. Old copies are deleted
		// first, so the waits see only fresh files.
		File dir = new File(System.getProperty("java.io.tmpdir"), "MTIJava");
		File preisliste = new File(dir, "Preisliste.txt");
		File csv = new File(dir, "kunden.csv");
		preisliste.delete();
		csv.delete();
		login();
		JTable table = afterwards("Dokumente", () -> click("Stammdaten", "Weitere Listen", "Dokumente"));
		// Pressing the first cell of the document list downloads the price list.
		pressCell(table, 0, 0);
		waitFor("Download", () -> preisliste.exists() && Files.readString(preisliste.toPath()).startsWith("Preisliste 2026"));

		customers();
		click("Bearbeiten", "Exportieren");
		waitFor("Export", () -> csv.exists() && Files.readString(csv.toPath()).contains("1003;Maria Gruber;"));

		JTable list = customers();
		int mark = mark();
		JTable after = afterwards("Kunden", () -> option(list, "1003", "Löschen"));
		// Löschen requests UID-DLT for K1003 and then reloads the customer list, in which 1003 no
		// longer appears.
		assertEquals(List.of("GET /mti/UID-DLT/K1003.xml", "GET /mti/app-KUNDEN.xml"), since(mark).subList(0, 2));
		assertEquals(-1, row(after, "1003"));
	}

	@Test
	public void job07FillInAndPostForm() throws Exception {
		option(customers(), "1004", "Ändern");
		MTITextField name = shown(MTITextField.class, "NAME_1");
		// Spalten, Gruppe, geschachtelter Datensatz und Einheit
		MTIComboBox land = shown(MTIComboBox.class, "LAND_1");
		// LAND lies to the right of NAME, which shows the column layout of the form.
		assertTrue(edt(() -> land.getLocationOnScreen().x > name.getLocationOnScreen().x + name.getWidth()));
		label("<html><font size=\"4\" ><b><u>Zahlungsdaten</u></b></font></html>");
		shown(MTITextField.class, "ANSPNAME_1");
		label("EUR");
		// The third ZAHLUNG entry shows key and text, '60 60 Tage netto'.
		assertEquals("60 60 Tage netto", edt(() -> shown(MTIComboBox.class, "ZAHLUNG_1").getItemAt(2).toString()));

		// AutoSubmit: Privat baut das Formular mit anderen Feldern neu
		MTIRadio art = shown(MTIRadio.class, "ART_1");
		int mark = mark();
		// Selecting Privat posts at once with SUBMIT_FIELD=ART. The answer rebuilds the form with
		// GEBDAT and without UST.
		run(() -> find(art, JRadioButton.class, b -> b.getText().equals("Privat")).setSelected(true));
		assertEquals("POST /mti/TRN/K1004.xml SUBMIT_FIELD=ART&ART_1=P", post(mark));
		MTITextField gebdat = shown(MTITextField.class, "GEBDAT_1");
		assertNull(edt(() -> find(frame.getContentPane(), MTITextField.class, f -> "UST_1".equals(f.getName()))));

		// Ein geschachtelter Datensatz nur aus Schlüsselfeldern bleibt leer.
		assertNotNull(edt(() -> new MTIRecord(element("<Page Type='EB' Layout='R'><Items><Item Name='ANSP' Len='10'><H>Ansprechpartner</H>"
				+ "<C>Urs</C><D><Item Name='ID' Level='Key' Len='4'><C>7</C></Item></D></Item></Items></Page>"), frame, false)));

		// KURZ exists in the form but stays hidden until Weitere is clicked.
		MTITextField kurz = edt(() -> find(frame.getContentPane(), MTITextField.class, f -> "KURZ_1".equals(f.getName())));
		assertFalse(edt(() -> kurz.isShowing()));
		run(() -> button("Weitere").doClick());
		assertTrue(edt(() -> kurz.isShowing()));

		// All edits run in one event-thread task before Prüfen posts them.
		run(() -> {
			find(frame.getContentPane(), MTITextField.class, f -> "NAME_1".equals(f.getName())).setText("Alpen Software GmbH");
			find(frame.getContentPane(), MTITextField.class, f -> "ADR_2".equals(f.getName())).setText("8002 Zürich");
			gebdat.setText("01.01.1970");
			kurz.setText("ALPSOFT");
			find(frame.getContentPane(), MTIComboBox.class, c -> "KTK_1".equals(c.getName())).setSelectedIndex(0);
			find(frame.getContentPane(), MTIComboBox.class, c -> "LAND_1".equals(c.getName())).setSelectedIndex(1);
			find(frame.getContentPane(), JCheckBox.class, c -> "Service".equals(c.getText())).setSelected(true);
			find(frame.getContentPane(), JCheckBox.class, c -> "AKTIV_1".equals(c.getName())).setSelected(false);
		});
		mark = mark();
		// Prüfen posts with SUBMIT_FIELD=PRUEFEN, and the form comes back keeping the edited name.
		run(() -> button("Prüfen").doClick());
		assertTrue(post(mark).startsWith("POST /mti/TRN/K1004.xml SUBMIT_FIELD=PRUEFEN&NAME_1=Alpen+Software+GmbH&"));
		waitFor("geprüftes Formular", () -> find(frame.getContentPane(), MTITextField.class, f -> "NAME_1".equals(f.getName())) != null);
		MTITextField checked = shown(MTITextField.class, "NAME_1");
		assertEquals("Alpen Software GmbH", edt(() -> checked.getText()));

		int okMark = mark();
		// OK posts with *OK and returns to the customer list.
		JTable table = afterwards("Kunden", () -> button("OK").doClick());
		String post = post(okMark);
		assertTrue(post, post.startsWith("POST /mti/TRN/K1004.xml SUBMIT_FIELD=*OK&"));
		// Each field must follow an '&'. The multi-select INTERESSEN repeats its name once per
		// chosen key, and the unchecked AKTIV is not sent.
		for (String field : new String[] { "NAME_1=Alpen+Software+GmbH", "ADR_2=8002+Z%C3%BCrich", "ART_1=P", "GEBDAT_1=01.01.1970", "KTK_1=E",
				"LAND_1=AT", "ZAHLUNG_1=30", "INTERESSEN=SW&INTERESSEN=SV&INTERESSEN=SC", "KURZ_1=ALPSOFT" }) {
			assertTrue(field + " in " + post, post.contains("&" + field));
		}
		assertFalse(post.contains("AKTIV_1"));
		// The list reflects the save with the new name and an unchecked Aktiv box.
		int r = row(table, "1004");
		assertEquals("Alpen Software GmbH", edt(() -> ((Cell) table.getValueAt(r, 2)).getValue()));
		assertFalse(edt(() -> ((JCheckBox) ((Cell) table.getValueAt(r, 5)).getCellPanel(r).getComponent(0)).isSelected()));
	}

	@Test
	public void job08ServerErrors() throws Exception {
		// An empty name leads to an error dialog with the server's message and a red border on
		// NAME, while the typed address is kept.
		option(customers(), "1001", "Ändern");
		MTITextField name = shown(MTITextField.class, "NAME_1");
		MTITextField adr = shown(MTITextField.class, "ADR_1");
		run(() -> {
			name.setText("");
			adr.setText("Marktplatz 1");
		});
		JButton ok = button("OK");
		run(() -> ok.doClick());
		assertEquals("Das Feld Name darf nicht leer sein. Bitte Name angeben.", closeDialog("Fehler"));
		assertEquals(Color.RED, edt(() -> ((LineBorder) name.getBorder()).getLineColor()));
		assertTrue(edt(() -> name.isShowing() && adr.getText().equals("Marktplatz 1")));

		MTITextField umsatz = shown(MTITextField.class, "UMSATZ_1");
		run(() -> {
			name.setText("Bäckerei Huber");
			umsatz.setText("zwölf");
			// Enter in a field submits the form. The non-numeric value brings back a job log,
			// shown in a JOBLOG dialog.
			umsatz.dispatchEvent(new KeyEvent(umsatz, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		JScrollPane log = (JScrollPane) closeDialog("JOBLOG");
		String text = edt(() -> {
			JEditorPane pane = (JEditorPane) log.getViewport().getView();
			return pane.getDocument().getText(0, pane.getDocument().getLength());
		});
		assertTrue(text, text.trim().startsWith("Jobprotokoll"));
		assertTrue(text, text.contains("Feld UMSATZ: Wert 'zwölf' ist nicht numerisch."));
		assertTrue(text, text.contains("CPF9999"));
	}

	@Test
	public void job09Search() throws Exception {
		login();
		// The search field is the text field placed directly in the toolbar.
		JTextField search = edt(() -> find(frame.getContentPane(), JTextField.class, f -> f.getParent() instanceof JToolBar));
		int mark = mark();
		JTable hits = afterwards("Suche nach \u201emetall\u201c", () -> {
			search.setText("metall");
			// The search fires when Enter is released. It posts MCD to app-MTIFIND, and the new
			// title quotes the term.
			search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertEquals("POST /mti/app-MTIFIND.xml MCD=metall", since(mark).get(0));
		assertEquals(1, (int) edt(() -> hits.getRowCount()));
		assertEquals("Weber Metallbau KG", edt(() -> ((Cell) hits.getValueAt(0, 2)).getValue()));

		JTable none = afterwards("Suche nach \u201exyz\u201c", () -> {
			search.setText("xyz");
			// The Suchen button sends the same search. A term with no hits gives an empty list.
			button("Suchen").doClick();
		});
		assertEquals(0, (int) edt(() -> none.getRowCount()));
	}

	@Test
	public void job10Back() throws Exception {
		JTable table = customers();
		pressCell(table, row(table, "1002"), 2);
		waitFor("Anzeige", () -> find(frame.getContentPane(), JTabbedPane.class, t -> t.isShowing()) != null);
		int mark = mark();
		// Counts content changes made off the event thread while going back.
		AtomicInteger offEdt = TestHelper.offEdtChanges(frame.getContentPanel());
		afterwards("Kunden", () -> button("Zurück").doClick());
		assertEquals("GET /mti/app-KUNDEN.xml", since(mark).get(0));
		// Die vorige Seite wird auf dem Event-Thread aufgebaut.
		assertEquals(0, offEdt.get());
	}

	@Test
	public void job11CopyUrl() throws Exception {
		customers();
		JMenu urlMenu = (JMenu) menu(frame.getJMenuBar(), "Datei", "URL in Zwischenablage kopieren");
		run(() -> urlMenu.setSelected(true));
		// Selecting the menu shows the current page URL as its item and copies it to the system
		// clipboard.
		String url = "http://127.0.0.1:" + server.getPort() + "/mti/app-KUNDEN.xml";
		assertEquals(url, edt(() -> urlMenu.getItem(0).getText()));
		assertEquals(url, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void job12Print() throws Exception {
		JTable table = customers();
		int mark = mark();
		// Drucken on a row requests UID-PRT and opens the print dialog, which closeDialog
		// dismisses.
		option(table, "1001", "Drucken");
		closeDialog(null); // Druckdialog; gedruckt wird auf einem Gerät
		assertEquals("GET /mti/UID-PRT/K1001.xml", since(mark).get(0));

		// The print document, of type OP, is drawn into an image the size of the page. More than
		// 10000 non-white pixels count as printed.
		Document doc = frame.getCnct().readDoc("mti/UID-PRT/K1001.xml", false);
		assertEquals("OP", doc.getDocumentElement().getAttribute("Type"));
		PageFormat pf = new PageFormat();
		MTIPrint print = new MTIPrint(pf, new MTIDoc(doc).getPageList(), frame.getCnct());
		assertEquals(1, print.getNumberOfPages());
		BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.setColor(Color.BLACK);
		assertEquals(Printable.PAGE_EXISTS, print.getPrintable(0).print(g, pf, 0));
		// A one-page document has no page at index 1.
		assertEquals(Printable.NO_SUCH_PAGE, print.print(g, pf, 1));
		int drawn = 0;
		for (int x = 0; x < page.getWidth(); x++) {
			for (int y = 0; y < page.getHeight(); y++) {
				drawn += page.getRGB(x, y) != Color.WHITE.getRGB() ? 1 : 0;
			}
		}
		assertTrue("gedruckte Punkte: " + drawn, drawn > 10000);

		// Je 50 Punkte hoch, zwei passen auf eine Seite: sieben brauchen vier Seiten.
		Paper paper = new Paper();
		paper.setImageableArea(0, 0, 300, 150);
		PageFormat small = new PageFormat();
		small.setPaper(paper);
		Element item = element("<Page><Title>Kunde</Title><Item><H>Nr.</H><C>1001</C></Item></Page>");
		assertEquals(4, new MTIPrint(small, Collections.nCopies(7, item), frame.getCnct()).getNumberOfPages());
	}

	@Test
	public void job13Upload() throws Exception {
		login();
		// The document list shows a DragFileDemo with the drop hint.
		JTable before = afterwards("Dokumente", () -> click("Stammdaten", "Weitere Listen", "Dokumente"));
		DragFileDemo drop = edt(() -> find(frame.getContentPane(), DragFileDemo.class, d -> d.isShowing()));
		assertNotNull(edt(() -> find(drop, JLabel.class, l -> l.getText().equals("Datei hierher ziehen"))));
		File file = File.createTempFile("Angebot", ".jpg");
		file.deleteOnExit();
		// An 800 by 600 JPEG is dropped. The stored copy is 400 wide, so the image is reduced
		// before it is sent.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
		int mark = mark();
		JTable after = afterwards("Dokumente", () -> drop(drop, file));
		assertTrue(before != after);
		assertEquals(file.getName(), edt(() -> ((Cell) after.getValueAt(after.getRowCount() - 1, 0)).getValue()));
		// The upload makes two posts: first the announcement with 14 DTS digits and the file name,
		// then the bytes to a T-numbered target.
		assertTrue(since(mark).get(0), since(mark).get(0).matches("POST /mti/UPL/DOK.xml DTS=\\d{14}&FILE=" + file.getName()));
		assertTrue(since(mark).get(1), since(mark).get(1).matches("POST /mti/UPL/DOK/T\\d+.xml \\(\\d+ Bytes\\)"));
		BufferedImage stored = ImageIO.read(frame.getCnct().getConnection("mti/dok/" + file.getName(), false, false).getInputStream());
		assertEquals(400, stored.getWidth());

		// Was sich nicht als Bild lesen lässt, geht unverkleinert hinaus.
		File notiz = File.createTempFile("Notiz", ".gif");
		notiz.deleteOnExit();
		Files.writeString(notiz.toPath(), "kein Bild");
		afterwards("Dokumente", () -> drop(edt(() -> find(frame.getContentPane(), DragFileDemo.class, d -> d.isShowing())), notiz));
		assertEquals("kein Bild", new String(frame.getCnct().getConnection("mti/dok/" + notiz.getName(), false, false).getInputStream().readAllBytes()));
	}

	/** Lässt die Datei auf die Ablagefläche fallen. */
	static void drop(DragFileDemo drop, File file) {
		// A Transferable offering only the file list flavor, holding just this file.
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.javaFileListFlavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};
		// importData is called directly, so no drag gesture is needed. It returns true once the
		// upload has been started.
		assertTrue(drop.getTransferHandler().importData(new TransferHandler.TransferSupport(drop, files)));
	}

	@Test
	public void job14ImageAreas() throws Exception {
		// Dragging from 30,40 to 130,90 puts 30 40 130 90 into X1, Y1, X2 and Y2 through
		// MTIImageSelection.setArea.
		login();
		click("Extras", "Lageplan: neuer Bereich");
		MTIImageSelection picture = shownPicture();
		MTITextField x1 = shown(MTITextField.class, "X1_1");
		press(picture, 30, 40);
		run(() -> {
			// Drag and release are dispatched in one task. The drag event carries the button mask
			// but no button.
			picture.dispatchEvent(new MouseEvent(picture, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 130, 90, 1, false));
			picture.dispatchEvent(new MouseEvent(picture, MouseEvent.MOUSE_RELEASED, 0, 0, 130, 90, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals("30 40 130 90", edt(() -> x1.getText() + " " + shown(MTITextField.class, "Y1_1").getText() + " "
				+ shown(MTITextField.class, "X2_1").getText() + " " + shown(MTITextField.class, "Y2_1").getText()));
		run(() -> shown(MTITextField.class, "BEZ_1").setText("Versand"));
		int mark = mark();
		// OK posts the description and the four coordinates, and the area list loads with a new
		// picture.
		JTable areas = afterwards("Lageplan: Bereiche", () -> button("OK").doClick());
		assertEquals("POST /mti/TRN/BEREICH.xml SUBMIT_FIELD=*OK&BEZ_1=Versand&X1_1=30&Y1_1=40&X2_1=130&Y2_1=90", since(mark).get(0));
		assertTrue(shownPicture() != picture);
		edt(() -> {
			assertEquals(3, areas.getRowCount());
			assertEquals("Versand", ((Cell) areas.getValueAt(2, 6)).getValue());
			JComponent menuCell = (JComponent) ((Cell) areas.getValueAt(2, 0)).getCellPanel(2).getComponent(0);
			// The third row's menu border has the colour for number 3: getColor(3) picks MARKS[3 %
			// 7], which is GOLD.
			assertEquals(Colours.getColor(3), ((LineBorder) menuCell.getBorder()).getLineColor());
			return null;
		});
	}

	static MTIImageSelection shownPicture() throws Exception {
		waitFor("Bild", () -> find(frame.getContentPane(), MTIImageSelection.class, c -> c.isShowing()) != null);
		return edt(() -> find(frame.getContentPane(), MTIImageSelection.class, c -> c.isShowing()));
	}

	@Test
	public void job15RowSelection() throws Exception {
		login();
		JTable table = afterwards("Kunden auswählen", () -> click("Stammdaten", "Weitere Listen", "Kunden auswählen"));
		// Pressing a cell in row 1 selects every cell of that row and shows the editor in SELECTED
		// colour. After the editor is stopped, a second press deselects the row.
		pressCell(table, 1, 1);
		edt(() -> {
			assertTrue(((Cell) table.getValueAt(1, 0)).isSelected());
			assertTrue(((Cell) table.getValueAt(1, 2)).isSelected());
			assertFalse(((Cell) table.getValueAt(0, 1)).isSelected());
			assertEquals(Colours.SELECTED, ((JComponent) table.getEditorComponent()).getBackground());
			table.getCellEditor().stopCellEditing();
			return null;
		});
		pressCell(table, 1, 1);
		assertFalse(edt(() -> ((Cell) table.getValueAt(1, 0)).isSelected()));
	}

	@Test
	public void job16CallsWithoutWindow() throws Exception {
		// A ConnectionServer made directly, without a window, reports USER_ANDROID and reads the
		// menu, lists, posts and search on its own.
		ConnectionServer cnct = new ConnectionServer("127.0.0.1:" + server.getPort(), ConnectionServer.base64Encode("demo", "demo"));
		assertEquals(ConnectionServer.USER_ANDROID, cnct.getUserAgent());
		cnct.setMandant("rut");
		Document menu = cnct.readDoc("rut/mnu-HAUPT");
		List<String> names = new ArrayList<String>();
		for (Mandant m : new LoadMenu(menu).getMandanten()) {
			names.add(m.getMandant());
		}
		assertEquals(List.of("Muster GmbH", "Rutz Handel AG"), names);

		Document list = cnct.readDoc("rut/app-KUNDEN");
		Element page = (Element) list.getElementsByTagName("Page").item(0);
		MTIList headings = new MTIList(page, cnct, true);
		assertEquals(List.of("Nr.", "Name", "Anschrift", "Umsatz (EUR)", "Aktiv", "Kontakt", "Bild"), headings.getHeadingStrings());
		assertEquals(0, headings.getAnzahlReihen());

		Element item = element("<Item Name=\"KURZ\" Len=\"10\"><C>SCHMIDEL</C></Item>");
		ArrayList<Formular> fields = new ArrayList<Formular>();
		fields.add(new MTITextField(item, true));
		int mark = mark();
		// postAndroid with true adds SUBMIT_VALUE, which here is the text of the only field.
		Document answer = cnct.postAndroid("rut/TRN/K2001.xml", fields, true, "*OK");
		assertEquals("POST /rut/TRN/K2001.xml SUBMIT_FIELD=*OK&SUBMIT_VALUE=SCHMIDEL&KURZ_1=SCHMIDEL", since(mark).get(0));
		assertEquals("Kunden", answer.getElementsByTagName("Title").item(0).getTextContent());
		assertEquals(1, cnct.postSuche("schmidel").getElementsByTagName("R").getLength());

		mark = mark();
		// restore and goBack request the list and then the menu page, the two pages read before.
		// One more goBack fails with 'Kann nicht zurückgehen'.
		cnct.restore();
		cnct.goBack();
		assertEquals(List.of("GET /rut/app-KUNDEN.xml", "GET /rut/mnu-HAUPT.xml"), since(mark));
		try {
			cnct.goBack();
			throw new AssertionError("goBack ohne Seite");
		} catch (Exception e) {
			assertEquals("Kann nicht zurückgehen", e.getMessage());
		}
	}
}
