/*
 * Builds the three-field login form and wires it to a single AnmeldeAction. Labels sit in grid
 * column 0 and fields in column 1 on rows 0 to 2, with the error label and the login button below.
 * Server and user are prefilled from the stored preferences, while the password always starts
 * empty. The fields are kept in a map keyed by FieldTitle, so the action and the frame can read or
 * focus them without holding their own references.
 */
package gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import preferences.MTIPreferences;

class AnmeldePanel extends JPanel {
	enum FieldTitle {
		SERVER			("Server"),
		BENUTZERNAME	("Benutzername"),
		PASSWORT		("Passwort"); 

		private String title;

		FieldTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
	private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);

	/**
	 * The constructor fills this with all three FieldTitle values. The password entry is a
	 * JPasswordField, which is a JTextField, so getText works on it as well.
	 */
	private Map<FieldTitle, JTextField> fieldMap = new HashMap<FieldTitle, JTextField>();
	private JLabel errorLabel;

	/**
	 * Create the dialog panel.
	 * Um den Benutzer zu erinnern wird der letzte User, bzw. wenn vorhanden der letzte Server von der Preference gelesen und eingesetzt.
	 */
	public AnmeldePanel(String errorMessage, Anmeldung anmeldeFrame) {
		// GridBagLayout
		setLayout(new GridBagLayout());
		// TextFelder für user & server
		// let Preferences read - saved user settings
		Preferences prefs = Preferences.userNodeForPackage(MTIPreferences.class);
		// A missing key gives an empty string, and Anmeldung uses that to decide which field gets
		// focus.
		String server = prefs.get(MTIPreferences.SERVER,"");
		String user = prefs.get(MTIPreferences.USER,"");

		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(""), 
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		FieldTitle fieldTitle = FieldTitle.SERVER;
		GridBagConstraints gbc = createGbc(0, 0);
		add(new JLabel(fieldTitle.getTitle() + ":", SwingConstants.LEFT), gbc);
		gbc = createGbc(1, 0);
		JTextField serverField = new JTextField(10);
		serverField.setText(server);
		add(serverField, gbc);
		fieldMap.put(fieldTitle, serverField);

		fieldTitle = FieldTitle.BENUTZERNAME;
		gbc = createGbc(0, 1);
		add(new JLabel(fieldTitle.getTitle() + ":", SwingConstants.LEFT), gbc);
		gbc = createGbc(1, 1);
		JTextField userField = new JTextField(10);
		userField.setText(user);
		add(userField, gbc);
		fieldMap.put(fieldTitle, userField);

		fieldTitle = FieldTitle.PASSWORT;
		gbc = createGbc(0, 2);
		add(new JLabel(fieldTitle.getTitle() + ":", SwingConstants.LEFT), gbc);
		gbc = createGbc(1, 2);
		JPasswordField pwdField = new JPasswordField(10);
		pwdField.setText("");
		add(pwdField, gbc);
		fieldMap.put(fieldTitle, pwdField);

		// Optional error Label
		errorLabel = new JLabel(errorMessage);
		add(errorLabel, createGbcError());

		// Buttons
		gbc = createGbcBtn(0, 3);
		JButton okBtn = new JButton("Anmelden");
		add(okBtn, gbc);		
		// One action instance serves the button and all three fields, so Enter released in any
		// field starts the same login.
		AnmeldeAction aa = new AnmeldeAction(anmeldeFrame, this);
		okBtn.addActionListener(aa);
		pwdField.addKeyListener(aa);
		userField.addKeyListener(aa);
		serverField.addKeyListener(aa);
	}

	public JLabel getErrorLabel() {
		return errorLabel;
	}

	public void setErrorLabel(JLabel errorLabel) {
		this.errorLabel = errorLabel;
	}

	private GridBagConstraints createGbcError() {
		GridBagConstraints gbc = new GridBagConstraints();
		// Spans both columns below the field rows, with 20 pixels of space above it.
		gbc.gridwidth = 2;
		gbc.gridy = 6;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(20,0,0,0);

		return gbc;
	}

	private GridBagConstraints createGbcBtn(int x,int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		// Whatever y is passed, the button lands in row 7, below the error label in row 6.
		gbc.gridy = 7;
		// The button spans the row to its last column.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(20,0,0,0);

		return gbc;
	}


	private GridBagConstraints createGbc(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;

		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		gbc.anchor = (x == 0)
				? GridBagConstraints.WEST
						: GridBagConstraints.EAST;
		gbc.fill = (x == 0)
				? GridBagConstraints.BOTH
						: GridBagConstraints.HORIZONTAL;

				// The insets face each other, 5 on the label's right and 5 on the field's left,
				// which gives a 10-pixel gap between label and field.
				gbc.insets = (x == 0)
						? WEST_INSETS
								: EAST_INSETS;

				// Spare width is shared by column weight: with 0.1 for labels and 1.0 for fields,
				// 110 spare pixels give about 10 to the label column and 100 to the field column.
				gbc.weightx = (x == 0)
						? 0.1
								: 1.0;
						gbc.weighty = 1.0;
						return gbc;
	}

	public String getFieldText(FieldTitle fieldTitle) {
		// For the password this returns the entered password as a plain String; every FieldTitle
		// has an entry, so the lookup always finds a field.
		return fieldMap.get(fieldTitle).getText();
	}

	public JTextField getField(FieldTitle fieldTitle) {
		return fieldMap.get(fieldTitle);
	}
}
