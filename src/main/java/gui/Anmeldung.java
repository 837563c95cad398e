/*
 * Holds the login window and the application's entry point, which main opens on the Swing event
 * thread. The constructor stores itself in the static anmeldeFrame, builds the AnmeldePanel and
 * focuses the first empty field. After a failed or empty login, changeAnmeldeDialog shows the same
 * frame again with the password cleared and an error text. anmeldeDialog instead replaces the
 * panel entirely and reads anmeldeFrame, so the constructor must have run first. The static
 * mtiFrame is shared with AnmeldeAction, which creates it on the first successful login and reuses
 * it afterwards.
 */
package gui;

import connection.ConnectionServer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.GBC;

import org.w3c.dom.Document;

public class Anmeldung extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by the constructor; anmeldeDialog dereferences it, so it must not be null when that
	 * method runs.
	 */
	static Anmeldung anmeldeFrame;
	AnmeldePanel anmeldePanel;
	public static MTIFrame mtiFrame;	
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Anmeldung("");
			}
		});
	}

	public Anmeldung (String errorMessage) {
		anmeldeFrame = this;
		this.anmeldePanel = new AnmeldePanel(errorMessage, anmeldeFrame);
		JPanel outerPanel = new JPanel(new GridBagLayout());
		outerPanel.add(this.anmeldePanel, new GBC(0, 0).setInsets(5));
		this.setTitle("Anmeldung");
		this.setLayout(new BorderLayout());
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);	
		Toolkit kit = Toolkit.getDefaultToolkit();
		java.awt.Dimension screenSize = kit.getScreenSize();
		int width = (int)screenSize.getWidth();
		int height = (int)screenSize.getHeight();
		// pack below replaces this size with the preferred size, so only the position remains: on
		// a 1920 by 1080 screen the top-left corner is at (480, 270).
		this.setBounds(width/4, height/4, width-400, height-200);			
		this.add(outerPanel,BorderLayout.CENTER);
		pack();
		
		boolean hasFocus = false;
		// Focus goes to the server field if it is empty, else to the user field if that is empty,
		// and otherwise to the password field.
		if (this.anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.SERVER).equals("")) {
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.SERVER).requestFocusInWindow();
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.SERVER).requestFocus();				
			hasFocus = true;
		}
		// The single & evaluates both sides, which changes nothing here because neither side has
		// side effects.
		if (this.anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.BENUTZERNAME).equals("") & (hasFocus == false)) {
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.BENUTZERNAME).requestFocusInWindow();
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.BENUTZERNAME).requestFocus();				
			hasFocus = true;
		}
		if (hasFocus == false) {
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.PASSWORT).requestFocusInWindow();
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.PASSWORT).requestFocus();				
			hasFocus = true;
		} 
		anmeldePanel.repaint();
		anmeldeFrame.repaint();				
	}
		
	/**
	 * Passwort wird immer zurückgesetzt. User und Server gehen nicht verloren. Alles wird
	 * wieder eingesetzt. Es wird ein Error Text angezeigt.
	 */
	void changeAnmeldeDialog(String errorMessage) {		
		this.setVisible(true);
		this.setCursor(Cursor.getDefaultCursor());				
		// Cleared before the focus choice, so a retry always needs the password typed again, while
		// server and user keep their text.
		this.anmeldePanel.getField(AnmeldePanel.FieldTitle.PASSWORT).setText("");												
		
		boolean hasFocus = false;
		if (this.anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.SERVER).equals("")) {
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.SERVER).requestFocusInWindow();
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.SERVER).requestFocus();				
			hasFocus = true;
		}
		if (this.anmeldePanel.getFieldText(AnmeldePanel.FieldTitle.BENUTZERNAME).equals("") & (hasFocus == false)) {
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.BENUTZERNAME).requestFocusInWindow();
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.BENUTZERNAME).requestFocus();				
			hasFocus = true;
		}
		if (hasFocus == false) {
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.PASSWORT).requestFocusInWindow();
			this.anmeldePanel.getField(AnmeldePanel.FieldTitle.PASSWORT).requestFocus();				
			hasFocus = true;
		} 
		
		// AnmeldeAction passes an empty message when a field is empty, which clears any earlier
		// error text.
		this.anmeldePanel.getErrorLabel().setText(errorMessage);
		this.anmeldePanel.revalidate();
		this.anmeldePanel.repaint();

		this.pack();
		repaint();
	}

	public static void anmeldeDialog(String errorMessage) {
		AnmeldePanel anmeldePanel = new AnmeldePanel(errorMessage, anmeldeFrame);
		// The new panel replaces the old one, so error texts and password clearing reach it.
		anmeldeFrame.anmeldePanel = anmeldePanel;
		JPanel outerPanel = new JPanel(new GridBagLayout());
		outerPanel.add(anmeldePanel, new GBC(0, 0).setInsets(5));
		anmeldeFrame.setTitle("Anmeldung");
		anmeldeFrame.setLayout(new BorderLayout());
		anmeldeFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		anmeldeFrame.setVisible(true);
		
		java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
		java.awt.Dimension screenSize = kit.getScreenSize();
		int width = (int)screenSize.getWidth();
		int height = (int)screenSize.getHeight();
		// The frame is placed an eighth of the screen in from the top-left, for example at (240,
		// 135) on 1920 by 1080, and pack then sets its size.
		anmeldeFrame.setBounds(width/8, height/8, width-400, height-200);			
		// The old outer panel is removed before the new one is added, so the frame shows only one
		// form.
		anmeldeFrame.getContentPane().removeAll();
		anmeldeFrame.add(outerPanel,BorderLayout.CENTER);
		anmeldeFrame.pack();
	}
	
	void setMtiFrame(Document doc, ConnectionServer cnct, Anmeldung frame) {			
		// This always builds a new MTIFrame, whereas AnmeldeAction reuses an existing one through
		// init.
		mtiFrame = new MTIFrame(doc, cnct, frame);
	}
	
}
