/*
 * Tests how page XML is read: option codes in links, page types, how a document sorts its pages,
 * and how a list page turns rows into typed cells. Each test builds a small DOM with the shared
 * element helper, passes it to the class under test and checks the result; the tests share no
 * state.
 */
package gui;

import static gui.TestHelper.element;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import connection.ConnectionServer;

import java.util.ArrayList;
import java.util.List;

import objects.Cell;
import objects.MTIDoc;
import objects.MTIList;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Die Regeln, nach denen Seiten verstanden werden: Optionslinks, Seitentypen, Aufteilung eines
 * Dokuments und die Zellen einer Liste.
 */
public class PageRulesTest {

	@Test
	public void uidLinkReplacesOrInsertsTheOptionCode() {
		// An existing UID segment after the first path part is replaced, so UID-DSP becomes
		// UID-CHG and the leading slash stays.
		assertEquals("/mti/UID-CHG/K1001.xml", MTIFrame.createUIDLink("/mti/UID-DSP/K1001.xml", "CHG"));
		// Without a UID segment the code is inserted after the first path part and ".xml" is
		// appended, but the leading slash is dropped.
		assertEquals("mti/UID-DLT/K1001.xml", MTIFrame.createUIDLink("/mti/K1001", "DLT"));
		// A path that already ends in ".xml" gets the code without a second extension.
		assertEquals("mti/UID-EXP/KUNDEN.xml", MTIFrame.createUIDLink("mti/KUNDEN.xml", "EXP"));
	}

	@Test
	public void pageTypeMapsAliasesAndFallsBackToED() throws Exception {
		// EG is read as EB, and OD as EH.
		assertEquals(MTIRecord.PageType.EB, MTIRecord.getPageType(element("<Page Type='EG'/>")));
		assertEquals(MTIRecord.PageType.EH, MTIRecord.getPageType(element("<Page Type='OD'/>")));
		// A Head element maps to HEAD even when its Type says EB.
		assertEquals(MTIRecord.PageType.HEAD, MTIRecord.getPageType(element("<Head Type='EB'/>")));
		assertEquals(MTIRecord.PageType.FW, MTIRecord.getPageType(element("<Page Type='FW'/>")));
		// Unknown types and a missing Type attribute both fall back to ED.
		assertEquals(MTIRecord.PageType.ED, MTIRecord.getPageType(element("<Page Type='XY'/>")));
		assertEquals(MTIRecord.PageType.ED, MTIRecord.getPageType(element("<Page/>")));
	}

	@Test
	public void documentSortsPagesAndFindsHeadAndUpload() throws Exception {
		Element root = element("<mti><Head><Upload src='/a/UPL'/></Head><Head><Items/></Head>"
				+ "<Page Type='EB' Layout='R'/><Page Type='EH'/><Page Type='OA'/><Page Type='FZ'/><Page Type='MN'/><Page Layout='L'/></mti>");
		MTIDoc doc = new MTIDoc(root.getOwnerDocument());
		List<String> kept = new ArrayList<String>();
		for (Element page : doc.getPageList()) {
			kept.add(page.getAttribute("Type") + page.getAttribute("Layout"));
		}
		// Only the EB page and the untyped list page are kept as pages; EH and OA are left out,
		// and FZ and MN are reached through their own getters.
		assertEquals(List.of("EBR", "L"), kept);
		assertEquals("FZ", doc.getFzEl().getAttribute("Type"));
		assertEquals("MN", doc.getMnEl().getAttribute("Type"));
		// The second Head is the document head, while the upload link is still read from the first
		// Head.
		assertSame(root.getElementsByTagName("Head").item(1), doc.getHead());
		assertEquals("/a/UPL", doc.getUploadLink());

		MTIDoc uploadOnly = new MTIDoc(element("<mti><Head><Upload src='x'/></Head><Page/></mti>").getOwnerDocument());
		// If the only Head holds just an Upload, there is no head at all.
		assertNull(uploadOnly.getHead());
		// Without an Upload element the link is the empty string, not null.
		assertEquals("", new MTIDoc(element("<mti><Page/></mti>").getOwnerDocument()).getUploadLink());
	}

	@Test
	public void listTypesAndFillsCells() throws Exception {
		Element page = element("<Page Layout='L'><Title>Liste</Title><Items>"
				+ "<Item Name='NR' Align='right'>Nr</Item><Item Name='LINK'>Link</Item><Item Name='DATEI'>Datei</Item>"
				+ "<Item Name='BILD'>Bild</Item><Item Name='KTK'>KTK</Item><Item Name='FLAG' Type='boolean'>Flag</Item><Item Name='TXT'>Text</Item></Items>"
				+ "<R src='/m/K1' attr='B'><C>1</C><C href='/m/UID-DSP/K1.xml'>Eins</C><C href='/m/dok/a.pdf'>a.pdf</C>"
				+ "<C img='/img/a.png' height='40'/><C>E</C><C>true</C><C>Zeile 1<br/>Zeile 2</C></R>"
				+ "<R src='/m/K2' Type='PT'><C>2</C></R><R src='/m/K3'><C>3</C></R>"
				+ "<Options Rel='Item'><Option Code='CHG'>Ändern</Option></Options></Page>");
		MTIList list = new MTIList(new ConnectionServer("srv"), page);
		// An extra "Menü" column comes before the seven items, so each row has eight cells and
		// item columns shift by one.
		assertEquals(List.of("Menü", "Nr", "Link", "Datei", "Bild", "KTK", "Flag", "Text"), list.getHeadingStrings());
		assertEquals("Liste", list.getTitle());

		List<Cell> row = list.getRow(0);
		assertEquals(Cell.CellType.MENU, row.get(0).getType());
		// The menu cell links to the row's src.
		assertEquals("/m/K1", row.get(0).getLink());
		assertEquals(Cell.RIGHT, row.get(1).getAlignment());
		assertEquals(Cell.CellType.HYPERLINK, row.get(2).getType());
		// A UID page link stays in the application, while the pdf link in cell 3 opens as a file.
		assertFalse(row.get(2).openFile());
		assertTrue(row.get(3).openFile());
		assertEquals(Cell.CellType.IMAGE, row.get(4).getType());
		// A relative image path gets the server name and port 80 put in front of it.
		assertEquals("http://srv:80/img/a.png", row.get(4).getValue());
		assertEquals(40, (int) list.getHm().get(0));
		// The KTK text E becomes the server image ktkE.gif.
		assertEquals("http://srv:80/res/ktkE.gif", row.get(5).getValue());
		assertEquals(Cell.CellType.BOOLEAN, row.get(6).getType());
		assertEquals("true", row.get(6).getValue());
		// The br child is kept as markup, which gives two lines.
		assertEquals("Zeile 1<br>Zeile 2", row.get(7).getValue());
		assertEquals(2, row.get(7).getZeilenAnzahl());

		// Eine PT-Zeile bekommt statt des Menüs eine PT-Zelle; kurze Zeilen werden auf die Spalten aufgefüllt.
		assertEquals(List.of(Cell.CellType.PT, Cell.CellType.PT), List.of(list.getRow(1).get(0).getType(), list.getRow(1).get(1).getType()));
		List<Cell> shortRow = list.getRow(2);
		// Row 2 has one C but is filled out to all eight columns with empty values.
		assertEquals(8, shortRow.size());
		assertEquals("", shortRow.get(7).getValue());

		// Der Titel einer FF-Seite im selben Dokument
		Element formPage = (Element) element("<mti><Page Type='FF'><Title>Kopf</Title></Page><Page Layout='L'><Title>Liste</Title></Page></mti>")
				.getElementsByTagName("Page").item(1);
		MTIList withForm = new MTIList(new ConnectionServer("srv"), formPage);
		// After setTitle, the title comes from the FF page in the same document, not from the
		// list's own Title.
		withForm.setTitle();
		assertEquals("Kopf", withForm.getTitle());
	}

	@Test
	public void fwListReadsCoordinatesIntoOneArea() throws Exception {
		Element page = element("<Page Type='FW' Layout='R'><Items><Item Name='SEQ'>Nr</Item><Item Name='X1'>X1</Item>"
				+ "<Item Name='Y1'>Y1</Item><Item Name='X2'>X2</Item><Item Name='Y2'>Y2</Item></Items>"
				+ "<R><C>4</C><C>10</C><C>20</C><C>30</C><C>40</C></R></Page>");
		List<Cell> row = new MTIList(new ConnectionServer("srv"), page).getRow(0);
		assertEquals(Cell.CellType.SEQ, row.get(0).getType());
		assertEquals(Cell.CellType.KOORD, row.get(1).getType());
		// Only the Y2 column reports isY2.
		assertTrue(row.get(4).isY2());
		assertFalse(row.get(3).isY2());
		// All coordinate cells of a row share one object, so the five values 4, 10, 20, 30 and 40
		// can be read from any of them.
		assertSame(row.get(1).getKoord(), row.get(4).getKoord());
		assertEquals(List.of(4, 10, 20, 30, 40), List.of(row.get(0).getKoord().getSeq(), row.get(0).getKoord().getX1(),
				row.get(0).getKoord().getY1(), row.get(0).getKoord().getX2(), row.get(0).getKoord().getY2()));
	}
}
