/*
 * Drives an installer window for an IBM i (AS/400) system. Startup shows two language radio
 * buttons; choosing one sets the language and rebuilds the same panel as a server, user and
 * password form prefilled from user Preferences. The install button, or Enter released in a field,
 * runs a SwingWorker that saves server and user, swaps the form for a progress log, and calls
 * Installation's permission check and setup, while changeList appends progress lines to that log.
 * changeAnmeldeDialog then restores the form with the failure text from errorMessage, or shows a
 * success view whose OK button starts the server and exits. The panel, field references,
 * errorMessage, installation and textArea are shared and replaced as the views change.
 */
package connection;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectAlreadyExistsException;
import com.ibm.as400.access.ObjectDoesNotExistException;

import de.synetia.mtijava.util.Colours;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import layout.GBC;

public class AS400Frame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	
	private JPanel panel;
	private JTextField serverField;
	private JTextField userField;
	private JPasswordField pwdField;
	private JLabel errorLabel;
	private JButton cancelBtn;
	private JPanel btnPanel;
	private JButton okBtn;
	private JTextArea textArea;
	/**
	 * Created on each install attempt in doAction and used afterwards by the success view's OK
	 * button to start the server.
	 */
	private Installation installation;
	
	/**
	 * Defaults to German; a language radio button overwrites it before the form is built, and
	 * getText reads it on every call.
	 */
	private Language language = Language.DE;
	/**
	 * Placeholder until loading replaces it with the log's scroll pane; changeAnmeldeDialog
	 * removes whichever pane is current, and removing one that was never added to the panel
	 * changes nothing.
	 */
	private JScrollPane pane = new JScrollPane();
	/**
	 * Empty means no install has failed yet; doAction sets it to the exception text or the rights
	 * message on failure and clears it when a field is blank, and the HELP text embeds it.
	 */
	private String errorMessage = "";
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	
	Language getLanguage() {
		return this.language;
	}
	
	public enum Language {
		DE,
		EN
	}
	
	public enum Txt {
		USER,
		PWD, 
		INST, 
		CANCEL, 
		HOLD, 
		HELP, 
		AUTH, 
		SAVEF, 
		UPL, 
		OBJ, 
		INSTOBJ, 
		STARTSERVER, 
		OVERWRITE, 
		CLRLIB, 
		DLTLIB, 
		ERRDLTLIB, 
		TRYAGAIN, 
		END};
	
	
	/**
	 * Maps each key to German or English by the current language, with any language other than DE
	 * getting English. Several results are HTML, and HELP is a fragment whose markup only renders
	 * once setLabelTxt wraps it. A key with no case returns an empty string.
	 */
	String getText(Txt txt) {
		switch (txt) {
		case USER:
			if (language == Language.DE) {
				return "Benutzer";
			} else {
				return "User";
			}
		case PWD:
			if (language == Language.DE) {
				return "Passwort";
			} else {
				return "Password";
			}
		case INST:
			if (language == Language.DE) {
				return "Installieren";
			} else {
				return "Install";
			}
		case CANCEL:
			if (language == Language.DE) {
				return "Abbrechen";
			} else {
				return "Cancel";
			}
		case HOLD:
			if (language == Language.DE) {
				return "<html><body><b>MTI Demo wird installiert.<br>Der Vorgang kann einige Minuten in Anspruch nehmen.</b></body></html>";
			} else {
				return "<html><body><b>MTI Demo is being installed.<br>This process may take several minutes.</b></body></html>";
			}
		case HELP:
			if (language == Language.DE) {
				// errorMessage is set by doAction before changeAnmeldeDialog runs, so the text
				// reflects the latest failure.
				return "MTI Demo konnte nicht installiert werden.<br>" + "<br>" +
						"<i>" + errorMessage + "</i><br><br>"				+
						"Wir helfen Ihne gerne bei der Installation, " +
						"falls das Problem weiterhin auftritt. " +
						"Sie erreichen uns telefonisch unter 0123 4567890 oder per E-Mail unter info@company.example.";
			} else {
				return "MTI could not be installed.<br>" + "<br>" +
						"<i>" + errorMessage + "</i><br>" 			   + 
						"If the problem keeps persisting please call us on +49 123 4567890 or send an e-mail to info@company.example.<br> We will be pleased to help you with the installation!";
			}
		case AUTH:
			if (language == Language.DE) {
				return "Zur Installation werden *ALLOBJ- und *SECADM-Rechte benötigt.";
			} else {
				return "*ALLOBJ- and *SECADM privileges required for installation.";
			}
			
		case SAVEF:
			if (language == Language.DE) {
				return "SaveFile erstellt, übertrage Daten.";
			} else {
				return "SaveFile created, transmit data";
			}
		case UPL:
			if (language == Language.DE) {
				return "Upload der Daten.";
			} else {
				return "Upload data.";
			}
		case OBJ:
			if (language == Language.DE) {
				return "Objekte werden zurückgespeichert.";
			} else {
				return "Store back objects";
			}
		case INSTOBJ:
			if (language == Language.DE) {
				return "Objekte werden jetzt im System installiert.";
			} else {
				return "Objects are being installed to the system.";
			}
		case STARTSERVER:
			if (language == Language.DE) {
				return "<html><body><b>MTI Demo wurde erfolgreich installiert.<br>Möchten Sie den Webserver starten?</b></body></html>";
			} else {
				return "<html><body><b>MTI Demo has been installed successfully.<br>Would you like to start the web server?</b></body></html>";
			}
		case OVERWRITE:
			if (language == Language.DE) {
				return "Der gesamte Inhalt von Bibliothek MTIDEMO wird überschrieben.";
			} else {
				return "The whole content of library MTIDEMO will be overwritten.";
			}
		case CLRLIB:
			if (language == Language.DE) {
				return "Bibliothek MTIDEMO existiert bereits.";
			} else {
				return "Library MTIDEMO already exists.";
			}
		case DLTLIB:
			if (language == Language.DE) {
				return "Inhalt der Bibliothek MTIDEMO wird gelöscht";
			} else {
				return "Clearing content of library MTIDEMO.";
			}
		case ERRDLTLIB:
			if (language == Language.DE) {
				return "Bibliothek MTIDEMO kann nicht gelöscht werden.";
			} else {
				return "Library MTIDEMO cannot be cleared.";
			}
		case TRYAGAIN:
			if (language == Language.DE) {
				return "Erneut versuchen";
			} else {
				return "Try Again";
			}
		case END:
			if (language == Language.DE) {
				return "Beenden";
			} else {
				return "Exit";
			}
		default:
			return "";
		}
		
		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	public AS400Frame(String arg) {
		
		
		
		//Deklarationen
		int DWIDTH;
		int DHEIGHT;
		
		// The frame is shown before content is added; pack at the end replaces the 500 by 350 size
		// with the language panel's preferred size but keeps the position one third across and
		// down, e.g. 640, 360 on a 1920 by 1080 screen.
		setVisible(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("iK - MTI/DAS Demo");
		setIconImage(createImageIcon().getImage());
		
		//MTI zentriert starten
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		int width = (int)screenSize.getWidth();
		int height = (int)screenSize.getHeight();
		
		//Absolute Anmelde-Fenstergröße
		DWIDTH = 500;
		DHEIGHT = 350;
		
		//Set anmelde-size
		setBounds(width/3, height/3, DWIDTH, DHEIGHT); 
		// Keeps the window at least 300 pixels wide; the zero height sets no vertical minimum.
		setMinimumSize(new Dimension(300, 0));
		
		createLanguagePanel();
		add(panel);
		
		pack();

	}
	
	/**
	 * Builds the frame on the event dispatch thread, as Swing requires.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new AS400Frame("");
			}
		});
	}
	
	/**
	 * The icon address comes from the mti.icon system property, otherwise a built-in default, and
	 * the image is fetched over the network.
	 */
	private ImageIcon createImageIcon() {
		URL imgURL = null;
		try {
			// Die Adresse des Icons lässt sich mit -Dmti.icon auf einen anderen Rechner legen.
			imgURL = new URL(System.getProperty("mti.icon", "http://203.0.113.7/KDV.png"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return new ImageIcon(imgURL);
		
	}
	
	/**
	 * Wraps text in an HTML body fixed at 350 pixels so a long message wraps onto several lines
	 * instead of widening the window; e.g. "Fehler" becomes <html><body style='width:
	 * 350px'>Fehler.
	 */
	void setLabelTxt(String txt) {
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";
		errorLabel.setText(html1 + 350 + html2 + txt);
	}
	
	/**
	 * Builds the first view: two radio buttons in one column. Selecting either sets language and
	 * calls createLogOnPanel, which clears this same panel and fills it with the form, so the
	 * choice is made once.
	 */
	private void createLanguagePanel() {
		
		this.panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		JRadioButton deBtn = new JRadioButton("Deutsch");
		deBtn.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent e) {
				// ItemEvent also fires on deselection; only selection acts, so the form is not
				// rebuilt twice.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					language = Language.DE;
					createLogOnPanel();
				}
			}
			
		});
		panel.add(deBtn, new GBC(1, 0).setAnchor(GBC.WEST).setInsets(10));
		
		
		JRadioButton enBtn = new JRadioButton("English");
		enBtn.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					language = Language.EN;
					createLogOnPanel();
				}
			}
			
		});
		panel.add(enBtn, new GBC(1, 1).setAnchor(GBC.WEST).setInsets(10));
		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	
	private void createLogOnPanel() {
		
		// Drops the language buttons so the form reuses the panel the frame already holds.
		panel.removeAll();
		
		// Server and user saved by an earlier attempt in doAction are loaded here; on a first run
		// both are empty, which later makes changeAnmeldeDialog focus the server field.
		Preferences prefs = Preferences.userNodeForPackage(preferences.MTIPreferences.class);
		String server =prefs.get(preferences.MTIPreferences.SERVER, "");
		String user =prefs.get(preferences.MTIPreferences.USER, "");
		
		panel.setLayout(new GridBagLayout());

		//Server
		JLabel serverLabel = new JLabel("Server");
		panel.add(serverLabel,
				new GBC(0, 0).setAnchor(GBC.WEST).setFill(GBC.BOTH)
							 .setWeight(0.1, 1).setInsets(0, 0, 0, 10));   
		serverField = new JTextField(10);
		panel.add(serverField,
				new GBC(1, 0).setAnchor(GBC.EAST).setFill(GBC.HORIZONTAL)
							 .setWeight(1.1, 1)); 
		serverField.setText(server);
		
		//Benutzer
		JLabel userLabel = new JLabel(getText(Txt.USER));
		panel.add(userLabel,
				new GBC(0, 1).setAnchor(GBC.WEST).setFill(GBC.BOTH)
							 .setWeight(0.1, 1).setInsets(0, 0, 0, 10));   
		userField = new JTextField(10);
		panel.add(userField, 
				new GBC(1, 1).setAnchor(GBC.EAST).setFill(GBC.HORIZONTAL)
							 .setWeight(1.1, 1));
		userField.setText(user);
		
		//Passwort
		JLabel pwd = new JLabel(getText(Txt.PWD));
		panel.add(pwd,
				new GBC(0, 2).setAnchor(GBC.WEST).setFill(GBC.BOTH)
							 .setWeight(.1, 1).setInsets(0, 0, 0, 10));   
		pwdField = new JPasswordField(10);
		panel.add(pwdField, 
				new GBC(1, 2).setAnchor(GBC.EAST).setFill(GBC.HORIZONTAL)
							 .setWeight(1.1, 1));  
		
		//Error
		errorLabel = new JLabel(""); //Label für Error
		// Spans both columns at row 4 and carries help, errors and status; row 5 stays free for
		// the log pane that loading adds.
		panel.add(errorLabel, 
				new GBC(0, 4, 2, 1)
		         			   .setWeight(1.1, 1).setAnchor(GBC.WEST)
		         			   .setFill(GBC.HORIZONTAL)
		         			   .setInsets(10, 0, 10, 0));
		
		//Anmelde-Knopf + Cancel-Knopf
		btnPanel = new JPanel();
		okBtn = new JButton(getText(Txt.INST));
		// One listener serves the install button and Enter in all three fields, so both routes run
		// the same doAction.
		AnmeldeAction action = new AnmeldeAction();
		okBtn.addActionListener(action); 
		btnPanel.add(okBtn);
		cancelBtn = new JButton(getText(Txt.CANCEL));
		btnPanel.add(cancelBtn);
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ends the whole JVM, also while an install is still running in the background.
				System.exit(0);
			}
		});
		panel.add(btnPanel, new GBC(0, 6, 2, 1).setWeight(1.1, 1).setAnchor(GBC.WEST));
		
		//Abstände zum Rand
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(""),
				BorderFactory.createEmptyBorder(5,5,5,5)));
		
		pwdField.addKeyListener(action);
		userField.addKeyListener(action);
		serverField.addKeyListener(action);
		
		// On a first build errorMessage is empty, so this only sets focus, colour and size,
		// without help text.
		changeAnmeldeDialog();
		
		panel.repaint();
		this.repaint();
	}

	
	///////////////////////////////////////////////////////////////////////////////////////
	
	
	void changeAnmeldeDialog() {
		// Plain redisplay of the form in dark red, used after blank fields and failures.
		changeAnmeldeDialog(Colours.DARKRED, false);
	}
	
	/**
	 * Picks the colour from the outcome: blue for a finished install, dark red otherwise.
	 */
	void changeAnmeldeDialog(boolean finished) {
		if (finished) {
			changeAnmeldeDialog(Colours.HKBLUE, finished);
		} else {
			changeAnmeldeDialog(Colours.DARKRED, finished);
		}
		
	}
	
	
	/**
	 * Clears the password every time, shows all panel children and focuses the first empty field.
	 * With finished true it hides the form and leaves only the success prompt, a new OK button and
	 * cancel; otherwise it removes the log, restores the form and, if errorMessage is set,
	 * switches to the help text with retry and exit labels. It then colours the label and packs
	 * the window to fit.
	 */
	void changeAnmeldeDialog(Color col, boolean finished) {
		
		this.setCursor(Cursor.getDefaultCursor());
		
		//Passwort leeren
		pwdField.setText("");
		
		this.setCursor(Cursor.getDefaultCursor());
		
		for (Component c: panel.getComponents()) {
			c.setVisible(true);
		}
		
		//Fokus auf das erste leere Feld
		boolean hasFocus = false;
		if (serverField.getText().equals("")) { 
			serverField.requestFocusInWindow();
			serverField.requestFocus();
			hasFocus = true;
		} //Fokusmanagement
		
		// Focus order is server, then user, then password; e.g. server filled and user empty puts
		// the cursor in the user field.
		if (userField.getText().equals("") & !hasFocus) { 
			userField.requestFocusInWindow(); 
			userField.requestFocus();
			hasFocus = true;
		}
		
		if (!hasFocus) { 
			pwdField.requestFocusInWindow(); 
			pwdField.requestFocus();
			hasFocus = true;
		}
		
		if (finished) {
			// Set before the loop hides everything and shown again below, so the success prompt is
			// the only visible text.
			this.errorLabel.setText(getText(Txt.STARTSERVER));
			//Alles verschwinden lassen
			for (Component c: this.panel.getComponents()) {
				c.setVisible(false);
			}
			
			
			// A fresh button replaces the reference; the install button still sits in btnPanel but
			// has been hidden since loading, so only this OK button is shown.
			this.okBtn = new JButton();
			okBtn.setVisible(true);
			okBtn.setText("OK");
			okBtn.removeAll();
			
			btnPanel.add(okBtn);
			
			okBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// The frame exits only if startServer returns normally. On an exception it
						// stays open, shows the error and the button can be pressed again.
						installation.startServer();
						System.exit(0);
					} catch (AS400SecurityException | ErrorCompletingRequestException | IOException
							| InterruptedException | PropertyVetoException e1) {
						setLabelTxt(e1.toString());
						errorLabel.setForeground(Colours.DARKRED);
						pack();
						e1.printStackTrace();
					}
					
				}
			});
			// Taking the log out of the layout lets pack shrink the window around the prompt and
			// buttons.
			panel.remove(pane);
			//Buttons und Meldung einblenden
			cancelBtn.setVisible(true);
			errorLabel.setVisible(true);
			btnPanel.setVisible(true);
			
		} else {
			
			
			errorLabel.setVisible(true);
		
			panel.remove(pane);
			// errorMessage is non-empty only after a failed install. Then the label shows the help
			// text with errorMessage embedded, and the buttons become retry and exit. A blank-field
			// return leaves the labels as they were.
			if (!errorMessage.equals("")) {
				setLabelTxt(getText(Txt.HELP));
				okBtn.setText(getText(Txt.TRYAGAIN));
				cancelBtn.setText(getText(Txt.END));
			}
			
			errorLabel.setVisible(true);
			okBtn.setVisible(true);
			cancelBtn.setVisible(true);
			
			panel.setVisible(true);
		}
		
		
		// Applied last so it overrides the black that loading set on the label.
		errorLabel.setForeground(col);
		
		panel.repaint();
		
		this.setCursor(Cursor.getDefaultCursor());
		
		pack();
		
	}///Ende changeAnmeldeDialog
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	
	
	public void changeList(String msg) {
		// The install reports from its worker thread; the log is written on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> changeList(msg));
			return;
		}
		textArea.setVisible(true);
		System.out.println("msg " + msg);
		// Empty messages are skipped; others go on a new line and the caret moves to the end so
		// the scroll pane follows the latest line.
		if (!msg.equals("")) {
			textArea.append("\n" + msg);
			textArea.setCaretPosition(textArea.getDocument().getLength());
			
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	

	class AnmeldeAction implements ActionListener, KeyListener {
		/**
		 * Outer frame kept for the anonymous SwingWorker, where this refers to the worker.
		 */
		AS400Frame frame;
		
		public AnmeldeAction() {
			frame = AS400Frame.this;
		}
		
		/**
		 * Swaps the form for the progress view: hides every panel child, shows the wait message in
		 * black and adds a new read-only, word-wrapping text area in a 350 by 80 scroll pane at
		 * row 5, which changeList then writes to. The install button is hidden so it can't be
		 * pressed mid-install, while cancel stays.
		 */
		void loading(String errorMessage) {
			setCursor(Cursor.getDefaultCursor());
			
			for (Component c: panel.getComponents()) {
				c.setVisible(false);
			}
			errorLabel.setForeground(Color.BLACK);
			errorLabel.setText(getText(Txt.HOLD));
			
			//Create JTextArea
			textArea = new JTextArea(0, 20);
			pane = new JScrollPane();
			pane.add(textArea);
			textArea.setFont(new Font("Serif", Font.ITALIC, 16));
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setEditable(false);
			
			pane.setMinimumSize(new Dimension(350, 80));
			pane.setPreferredSize(new Dimension(350, 80));
			// The viewport is what displays the text area inside the scroll pane.
			pane.setViewportView(textArea);
			panel.add(pane, new GBC(0,5,2,1).setWeight(1.1, 1).setAnchor(GBC.WEST).setFill(GBC.HORIZONTAL));
			
			//Buttons einblenden
			errorLabel.setVisible(true);
			cancelBtn.setVisible(true);
			okBtn.setVisible(false);
			btnPanel.setVisible(true);
		
			panel.repaint();
			
			setCursor(Cursor.getDefaultCursor());
			pack();
		}
		
		
		
		
		/**
		 * Runs the install off the event thread; each form change inside doInBackground goes
		 * through invokeAndWait, so the view is updated before the next step continues.
		 */
		void doAction() {
			
			SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

				@Override
				public String doInBackground() throws Exception {
					
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					String server = serverField.getText();
					String user = userField.getText();
					String pwd = pwdField.getText();
					
					Preferences prefs = Preferences.userNodeForPackage(preferences.MTIPreferences.class);
					prefs.put(preferences.MTIPreferences.USER, user);
					// Server and user are saved before the blank check, so a blank entry also
					// replaces the stored value; the password is not stored.
					prefs.put(preferences.MTIPreferences.SERVER, server);
					
					
					// Blank fields stop here with errorMessage cleared, so the dialog comes back in
					// red without the help text and nothing is contacted.
					if (server.equals("") || user.equals("") || pwd.equals("")) {
						errorMessage = "";
						SwingUtilities.invokeAndWait(() -> changeAnmeldeDialog());
						return "";
					}
					
					// The form is changed on the event thread; the install itself runs here.
					SwingUtilities.invokeAndWait(() -> loading(""));
					
					// Stays "ok" only if both checkPermission and doSetup return normally; every
					// catch clears it so done does not show the success view.
					String ok = "ok";
					
					installation = new Installation(server, user, pwd, frame);
					
					try {
						
						
						// The permission check runs first, so setup starts only once it returns
						// without throwing.
						installation.checkPermission(user);
						
						installation.doSetup();
					} catch (AS400SecurityException | ErrorCompletingRequestException | IOException
							| InterruptedException | PropertyVetoException | ObjectDoesNotExistException | ObjectAlreadyExistsException | Installation.CommandException e) {
						errorMessage = e.toString();
						SwingUtilities.invokeAndWait(() -> changeAnmeldeDialog());
						ok = "";
						e.printStackTrace();
					} catch (Installation.AuthorityException e) {
						errorMessage = getText(Txt.AUTH);
						SwingUtilities.invokeAndWait(() -> changeAnmeldeDialog());
						ok = "";
						e.printStackTrace();
					} catch (Exception e) {
						errorMessage = e.toString();
						SwingUtilities.invokeAndWait(() -> changeAnmeldeDialog());
						ok = "";
						e.printStackTrace();
					}
					
					return ok;
				}
				
				@Override
				public void done() {
					String txt = "";
					try {
						txt = get();
						System.err.println("Txt: " + txt);
					} catch (InterruptedException e) {
						changeAnmeldeDialog(Colours.DARKRED, false);
						e.printStackTrace();
					} catch (ExecutionException e) {
						changeAnmeldeDialog(Color.BLACK, false);
						e.printStackTrace();
					}
					
					// An empty result from the blank or failure path leaves the view as already
					// set; only "ok" leads to the success view.
					if (txt.equals("ok")) {
						changeAnmeldeDialog(true);
					}
				}
				
				
			}; //ende SwingWorker
			
			worker.execute();
		}


		///////////////////////////////////////////////////////////////////////////////////////
		
		
		
		
		@Override
		public void actionPerformed(ActionEvent event) {
			doAction();
		}

		@Override
		public void keyTyped(KeyEvent e) {
			
		}

		@Override
		public void keyPressed(KeyEvent e) {
			
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Only Enter starts an install; the wait cursor is set at once as feedback before the
			// worker begins.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				doAction();
			}
			
		} 
	} //Ende class AnmeldeAction
	

} //ENDE CLASS AS400Frame
