/*
 * Runs the login when the button is pressed or when Enter is released in any field of the login
 * panel. It reads server, user and password from the panel and opens a server connection that
 * loads the start page. The first successful login creates the static main frame in Anmeldung,
 * later logins reinitialise it, and then the login frame is hidden. On empty input or any
 * exception, the login frame is shown again with the password cleared.
 */
package gui;

import connection.ConnectionServer;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.prefs.Preferences;

import org.w3c.dom.Document;

import preferences.MTIPreferences;

class AnmeldeAction implements ActionListener, KeyListener {
	Anmeldung frame;
	AnmeldePanel anmeldePanel;
	
	public AnmeldeAction(Anmeldung frame, AnmeldePanel ap) {
		this.anmeldePanel = ap;
		this.frame = frame;
	}
	
	void doAction() {
		try {
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String server 	= anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.SERVER);
			String user 	= anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.BENUTZERNAME);
			String pwd 		= anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.PASSWORT);
			// save user settings to the Preference 
			Preferences prefs = Preferences.userNodeForPackage(MTIPreferences.class);
			// Server and user are stored before the emptiness check, so they are remembered even
			// when a field is empty; the password is not stored.
			prefs.put(MTIPreferences.USER, user);
			prefs.put(MTIPreferences.SERVER, server);

			if(server.equals("") || user.equals("") || pwd.equals("")) {
				frame.changeAnmeldeDialog("");
				return;
			}

			// encode user password to Base64String():
			String encodedUsrPwd = ConnectionServer.base64Encode(user, pwd);
			ConnectionServer cnct = new ConnectionServer(server, encodedUsrPwd);
			// load Start page and save as XML Document object
			cnct.setErrorMessage("");
			Document doc = cnct.connectToStartseite();

			if (Anmeldung.mtiFrame == null) {
				Anmeldung.mtiFrame = new MTIFrame(doc, cnct, frame);
			}
			else {
				Anmeldung.mtiFrame.init(doc, cnct, frame);
			}
			
			frame.setVisible(false);	
		} 
		catch (Exception ex) {
			// Any failure, whether from the connection or from building the main frame, ends here
			// with one fixed error text.
			ex.printStackTrace();
			frame.changeAnmeldeDialog("Fehler beim Aufbau der Verbindung");
		}
		finally {
			frame.setCursor(Cursor.getDefaultCursor());
		}
	}	

	public void actionPerformed(ActionEvent e) {
		doAction();
	}

	public void keyPressed(KeyEvent e) {}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode()==KeyEvent.VK_ENTER) {
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			doAction();	
		}
	}

	public void keyTyped(KeyEvent e) {}
	
}
