/*
 * JUnit tests of form rules against a PageServer started once for the class, with a
 * ConnectionServer that logs in using Basic credentials. They check the length rule of text fields
 * and that accented server text survives. They also check how radios, check boxes and combo boxes
 * pick keys from control tables or value lists, the exact request bodies ConnectionServer posts,
 * and that an answer without XML is kept as the error message.
 */
package bravavex;

import static gui.TestHelper.element;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import connection.ConnectionServer;

import de.synetia.mtijava.util.XML;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import objects.KVPair;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.PageServer;

/**
 * Die Regeln der Formulare: Länge und Eingabegrenze der Felder, Auswahl aus Steuerungstabellen und
 * Werten, was ConnectionServer postet und wie es eine Antwort ohne XML (Jobprotokoll) liest.
 */
public class FormRulesTest {
	static PageServer server;
	static ConnectionServer cnct;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 is passed and the real port is read back with getPort, so the tests do not depend
		// on a fixed port.
		server = new PageServer(0, "demo", "demo", Path.of("stubs/daten.xml"));
		cnct = new ConnectionServer("127.0.0.1:" + server.getPort(), ConnectionServer.base64Encode("demo", "demo"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void lengthRuleAndInputLimit() throws Exception {
		// Len '8,2' counts 10 characters, the sum of 8 and 2. A single number counts as it is, and
		// a missing Len gives -1.
		assertEquals(10, MTITextField.getLength(element("<Item Len='8,2'/>")));
		assertEquals(5, MTITextField.getLength(element("<Item Len='5'/>")));
		assertEquals(-1, MTITextField.getLength(element("<Item/>")));

		// The field name gets the suffix _1. The document refuses an insert that would exceed Len:
		// '123' plus '456' would make six characters for Len 5 and is dropped whole, while '45'
		// fits exactly.
		MTITextField field = new MTITextField(element("<Item Name='PLZ' Len='5'><C>123</C></Item>"), false);
		assertEquals("PLZ_1", field.getName());
		assertEquals("123", field.getText());
		field.getDocument().insertString(3, "456", null);
		assertEquals("123", field.getText());
		field.getDocument().insertString(3, "45", null);
		assertEquals("12345", field.getText());
		// Ohne Len gibt es keine Grenze.
		assertEquals("abc", new MTITextField(element("<Item Name='X'><C>abc</C></Item>"), false).getText());
	}

	/** Läuft auch mit einer anderen Standardkodierung als UTF-8 (zweite Ausführung in pom.xml). */
	@Test
	public void fieldsShowTheServersText() throws Exception {
		// The same text is checked through both text field constructors, one taking the item and
		// one taking its C child with index 1, and through the text area.
		Element item = element("<Item Name='BEM' Len='20'><C>Grüße aus Zürich</C></Item>");
		assertEquals("Grüße aus Zürich", new MTITextField(item, false).getText());
		assertEquals("Grüße aus Zürich", new MTITextField(item, XML.getDirectChild(item, "C"), 1).getText());
		assertEquals("Grüße aus Zürich", new MTITextArea(item, 3, 20, false).getText());
	}

	@Test
	public void radioSelectsTheKeyOfItsValue() throws Exception {
		// The C element's CTKey P becomes the value and selects the button labelled with its text.
		// sendItem is true with a key set and false for an item without C.
		MTIRadio radio = new MTIRadio(element("<Item Name='ART' CTKey='KUNDENART'><C CTKey='P'>Privat</C></Item>"), cnct, false);
		assertEquals("P", radio.getValue());
		assertTrue(radio.sendItem());
		assertEquals("Privat", radio.getSelectedButton(radio.getGroup()).getText());

		MTIRadio none = new MTIRadio(element("<Item Name='ART' CTKey='KUNDENART'/>"), cnct, false);
		assertEquals("", none.getValue());
		assertFalse(none.sendItem());
	}

	@Test
	public void checkboxesSelectTheirKeys() throws Exception {
		// Each C child's CTKey selects the box of that key, collected here in order HW, SC.
		MTICheckPanel panel = new MTICheckPanel(element("<Item Name='INT' CTKey='INTERESSE'><C CTKey='HW'/><C CTKey='SC'/></Item>"), cnct, false);
		List<String> selected = new ArrayList<String>();
		for (JCheckBox box : gui.TestHelper.findAll(panel, JCheckBox.class, JCheckBox::isSelected)) {
			selected.add(((MTICheckBox) box).getValue());
		}
		assertEquals(List.of("HW", "SC"), selected);

		// With DataType numeric, CTKey 007 matches key 7, so the box is selected, while an empty C
		// leaves it unselected. A flag item whose C is false is not sent.
		MTICheckBox numeric = new MTICheckBox(new KVPair("7", "Sieben"), element("<Item DataType='numeric'><C CTKey='007'/></Item>"), "N", false);
		assertTrue(numeric.isSelected());
		assertTrue(numeric.sendItem());
		assertFalse(new MTICheckBox(new KVPair("7", "Sieben"), element("<Item DataType='numeric'><C/></Item>"), "N", false).isSelected());
		MTICheckBox flag = new MTICheckBox(element("<Item Name='AKTIV'><C>false</C></Item>"));
		assertFalse(flag.sendItem());
	}

	@Test
	public void comboSelectsFromControlTableOrValues() throws Exception {
		// StyleName CTKTXT shows the key before the text. The last entry is the empty choice
		// '(keine Angaben)'.
		MTIComboBox land = new MTIComboBox(element("<Item Name='LAND' CTKey='LAND' StyleName='CTKTXT'><C CTKey='AT'/></Item>"), cnct, false, false);
		assertEquals("AT", land.getValue());
		assertEquals("AT Österreich", land.getSelectedItem().toString());
		assertEquals("(keine Angaben)", land.getItemAt(land.getItemCount() - 1).toString());

		// An unknown key XX selects the empty choice and yields an empty value.
		MTIComboBox unknown = new MTIComboBox(element("<Item Name='LAND' CTKey='LAND'><C CTKey='XX'/></Item>"), cnct, false, false);
		assertEquals("", unknown.getValue());
		assertEquals("(keine Angaben)", unknown.getSelectedItem().toString());

		// In a value list, the V with Slt='1' is selected and its Key F is the value. An entry
		// typed in that is not in the list is sent as typed. Without any Slt the value stays
		// empty.
		MTIComboBox values = new MTIComboBox(element("<Item Name='KTK'><C>Fax</C><V Key='E'>E-Mail</V><V Key='F' Slt='1'>Fax</V></Item>"), cnct, false,
				true);
		assertEquals("F", values.getValue());
		values.setSelectedItem("Brief");
		assertEquals("Brief", values.getValue());
		assertEquals("", new MTIComboBox(element("<Item Name='KTK'><C/><V Key='E'>E-Mail</V></Item>"), cnct, false, true).getValue());
		// Ein numerisches Feld ohne gewählten Schlüssel
		assertEquals("", new MTIComboBox(element("<Item Name='LAND' CTKey='LAND' DataType='numeric'><C/></Item>"), cnct, false, false).getValue());
	}

	/**
	 * The last request the server logged, as method, path and body.
	 */
	static String lastRequest() {
		return server.requests.get(server.requests.size() - 1);
	}

	@Test
	public void recordBodyHoldsEverySendableFieldOfNestedPanels() throws Exception {
		JPanel record = new JPanel();
		JPanel inner = new JPanel();
		record.add(new JLabel("Name"));
		record.add(new MTITextField(element("<Item Name='NAME' Len='30'><C>Huber &amp; Söhne</C></Item>"), false));
		record.add(inner);
		inner.add(new MTITextField(element("<Item Name='UMSATZ' Len='9,2'><C>1,5</C></Item>"), false));
		inner.add(new MTICheckBox(element("<Item Name='AKTIV'><C>false</C></Item>")));
		Document answer = cnct.postRecord("mti/TRN/K1002.xml", record, "*OK");
		assertEquals("POST /mti/TRN/K1002.xml SUBMIT_FIELD=*OK&NAME_1=Huber+%26+S%C3%B6hne&UMSATZ_1=1%2C5", lastRequest());
		assertEquals("Kunden", answer.getElementsByTagName("Title").item(0).getTextContent());

		MTIRadio radio = new MTIRadio(element("<Item Name='ART' CTKey='KUNDENART'><C CTKey='P'/></Item>"), cnct, false);
		// postRadio adds .xml to the path and sends the given name as SUBMIT_FIELD before the
		// radio's own field.
		cnct.postRadio("/mti/TRN/K1002", radio, "ART");
		assertEquals("POST /mti/TRN/K1002.xml SUBMIT_FIELD=ART&ART_1=P", lastRequest());

		// After setMandant, the search posts to that mandant's app-MTIFIND page with MCD set to
		// the term.
		cnct.setMandant("rut");
		assertEquals(1, cnct.postSuche("Brunner").getElementsByTagName("R").getLength());
		assertEquals("POST /rut/app-MTIFIND.xml MCD=Brunner", lastRequest());
	}

	@Test
	public void answerWithoutXmlIsKeptWholeAsJobLog() throws Exception {
		// A non-numeric UMSATZ makes the server answer with a plain-text job log. postRecord then
		// returns null, keeps the whole text from its first to its last line as the error message,
		// and hasError reports it.
		JPanel record = new JPanel();
		record.add(new MTITextField(element("<Item Name='UMSATZ' Len='9,2'><C>abc</C></Item>"), false));
		// The message is cleared first, so the assertions see only the log of this call.
		cnct.setErrorMessage("");
		assertNull(cnct.postRecord("mti/TRN/K1001.xml", record, "*OK"));
		String log = cnct.getErrorMessage();
		assertTrue(log, log.startsWith("Jobprotokoll  MTI/QUSER/PAGESRV\nMCH1202"));
		assertTrue(log, log.endsWith("Funktionsprüfung. MCH1202 unbeachtet von KUNDE.\n"));
		assertTrue(cnct.hasError());

		// Ein Upload, dessen Anmeldung ein Jobprotokoll zurückgibt, endet ohne Dokument.
		cnct.setErrorMessage("");
		assertNull(cnct.uploadFile("UMSATZ_1=abc", "Preisliste.txt", "mti/TRN/K1001"));
		assertTrue(cnct.getErrorMessage().startsWith("Jobprotokoll"));
	}
}
