package connection;

import static gui.TestHelper.edt;
import static gui.TestHelper.find;
import static gui.TestHelper.run;
import static gui.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.synetia.mtijava.util.Colours;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PageServer;

/**
 * Der Installer: Sprache wählen, installieren, Webserver starten. Der IBM-i-Host fehlt hier; gegen
 * 127.0.0.1 antwortet jt400 ohne Rechte.
 */
public class InstallerTest {
	static PageServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new PageServer(0, "demo", "demo", Path.of("stubs/daten.xml"));
		// The icon URL points at the local server, so job17 can check that the installer fetched
		// it.
		System.setProperty("mti.icon", "http://127.0.0.1:" + server.getPort() + "/KDV.png");
		// Written to the preferences node the installer reads, so job17 expects this value in the
		// server field.
		Preferences.userNodeForPackage(preferences.MTIPreferences.class).put("server", "127.0.0.1");
	}

	/** Startet den Installer und wählt die Sprache. */
	static AS400Frame open(String language) throws Exception {
		// The window count taken before main marks where the new frame is looked for, so installer
		// windows left by earlier tests are not picked.
		int before = edt(() -> Window.getWindows().length);
		AS400Frame.main(new String[0]);
		waitFor("Installer", () -> Window.getWindows().length > before && Window.getWindows()[before] instanceof AS400Frame);
		AS400Frame frame = edt(() -> (AS400Frame) Window.getWindows()[before]);
		// Clicking a language radio builds the form in that language, after which no radio button
		// remains.
		run(() -> find(frame, JRadioButton.class, b -> b.getText().equals(language)).doClick());
		return frame;
	}

	static JTextField field(AS400Frame frame, int index) throws Exception {
		// Fields are addressed by position in findAll order: 0 server, 1 user, 2 password.
		return edt(() -> gui.TestHelper.findAll(frame, JTextField.class, f -> true).get(index));
	}

	static JLabel errorLabel(AS400Frame frame) throws Exception {
		// The fourth label is the one carrying error and help text.
		return edt(() -> gui.TestHelper.findAll(frame, JLabel.class, l -> true).get(3));
	}

	static JButton button(AS400Frame frame, String text) throws Exception {
		// Only a button that is showing is returned, so a hidden one with the same text is not
		// clicked.
		return edt(() -> find(frame, JButton.class, b -> b.getText().equals(text) && b.isShowing()));
	}

	@Test
	public void job17ChooseLanguage() throws Exception {
		// English labels and buttons appear, the server field is prefilled, the language choice is
		// gone, and the icon was requested.
		AS400Frame english = open("English");
		assertNotNull(edt(() -> find(english, JLabel.class, l -> l.getText().equals("User"))));
		assertNotNull(edt(() -> find(english, JLabel.class, l -> l.getText().equals("Password"))));
		assertNotNull(button(english, "Install"));
		assertEquals("127.0.0.1", edt(() -> field(english, 0).getText()));
		assertNull(edt(() -> find(english, JRadioButton.class, b -> true)));
		assertTrue(server.requests.contains("GET /KDV.png"));

		AS400Frame deutsch = open("Deutsch");
		assertNotNull(edt(() -> find(deutsch, JLabel.class, l -> l.getText().equals("Benutzer"))));
		assertNotNull(button(deutsch, "Installieren"));
		assertNotNull(button(deutsch, "Abbrechen"));
	}

	@Test
	public void job18Install() throws Exception {
		AS400Frame frame = open("English");
		// Counts changes to the form made off the event thread. The count must stay 0 through the
		// whole install.
		AtomicInteger offEdt = gui.TestHelper.offEdtChanges(edt(() -> (Container) frame.getContentPane().getComponent(0)));
		// Each row leaves exactly one of server, user and password empty.
		String[][] blanks = { { "", "QSECOFR", "geheim" }, { "127.0.0.1", "", "geheim" }, { "127.0.0.1", "QSECOFR", "" } };
		for (String[] input : blanks) {
			run(() -> {
				for (int i = 0; i < 3; i++) {
					field(frame, i).setText(input[i]);
				}
				button(frame, "Install").doClick();
			});
			Preferences prefs = Preferences.userNodeForPackage(preferences.MTIPreferences.class);
			// Clicking Install stores server and user in preferences and clears the password even
			// with blank input, so the wait keys on all three effects.
			waitFor("Eingabe geprüft", () -> prefs.get("server", "-").equals(input[0]) && prefs.get("user", "-").equals(input[1])
					&& field(frame, 2).getText().equals(""));
			// A short pause gives late label changes time to show before checking that the label
			// stays empty and dark red and that no text area appeared.
			Thread.sleep(300);
			assertEquals(Colours.DARKRED, edt(() -> errorLabel(frame).getForeground()));
			assertEquals("", edt(() -> errorLabel(frame).getText()));
			assertNull(edt(() -> find(frame, JTextArea.class, a -> true)));
		}

		run(() -> {
			field(frame, 0).setText("127.0.0.1");
			field(frame, 1).setText("QSECOFR");
			field(frame, 2).setText("geheim");
			button(frame, "Install").doClick();
		});
		// With all three fields filled, the install runs and fails for lack of privileges. The
		// label then shows HTML help text 350px wide, and Try Again and Exit are offered.
		waitFor("Hilfetext", () -> errorLabel(frame).getText().contains("*ALLOBJ- and *SECADM privileges required for installation."));
		assertTrue(edt(() -> errorLabel(frame).getText().startsWith("<html><body style='width: 350px'>MTI could not be installed.")));
		assertNotNull(button(frame, "Try Again"));
		assertNotNull(button(frame, "Exit"));
		assertEquals(Colours.DARKRED, edt(() -> errorLabel(frame).getForeground()));
		// Das Formular wird nur auf dem Event-Thread umgebaut, auch während der Installation.
		assertEquals(0, offEdt.get());
	}

	@Test
	public void job19StartWebServer() throws Exception {
		AS400Frame frame = open("Deutsch");
		run(() -> {
			field(frame, 0).setText("127.0.0.1");
			field(frame, 1).setText("QSECOFR");
			field(frame, 2).setText("geheim");
			button(frame, "Installieren").doClick();
		});
		waitFor("Hilfetext", () -> button(frame, "Erneut versuchen") != null);
		// Nach einer erfolgreichen Installation (hier ohne Host nachgestellt) fragt der Installer nach dem Webserver.
		run(() -> frame.changeAnmeldeDialog(true));
		// changeAnmeldeDialog(true) switches to the start-server question, whose text is
		// STARTSERVER and whose colour is HKBLUE instead of DARKRED.
		assertEquals(frame.getText(AS400Frame.Txt.STARTSERVER), edt(() -> errorLabel(frame).getText()));
		assertEquals(Colours.HKBLUE, edt(() -> errorLabel(frame).getForeground()));
		JButton ok = button(frame, "OK");
		assertNotNull(ok);
		// Der Start geht an den Host; gegen 127.0.0.1 scheitert er, und das Fenster bleibt offen.
		run(() -> ok.doClick());
		assertTrue(edt(() -> frame.isDisplayable() && ok.isShowing()));
	}
}
