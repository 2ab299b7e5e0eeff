/*
 * Shows four text fields filled from the stored properties username, usersurname, useremail and
 * useralias, and later writes all four back. The wizard calls validateSettings before leaving the
 * screen and updateProperties afterwards. Between the constructor and those two calls, the only
 * shared state is the four text fields, which hold whatever the person typed.
 */
package com.telvelor.hyperconference.ui.panels;

import com.telvelor.hyperconference.PropertyManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Who this user is: first and last name, e-mail and the alias others call.
 */
public class NamePanel extends ValidatablePanel {
	private static final long serialVersionUID = 1L;
	private JTextField txtFirstName = new JTextField();
	private JTextField txtLastName = new JTextField();
	private JTextField txtEmail = new JTextField();
	private JTextField txtAlias = new JTextField();

	public NamePanel(PropertyManager propManager) {
		setLayout(new BorderLayout(5, 5));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JLabel("Who are you?"), BorderLayout.NORTH);

		JPanel pnlFields = new JPanel();
		pnlFields.setLayout(new GridLayout(0, 1, 2, 2));
		addField(pnlFields, "First name:", txtFirstName, propManager.getProperty("username", ""));
		addField(pnlFields, "Last name:", txtLastName, propManager.getProperty("usersurname", ""));
		addField(pnlFields, "E-mail:", txtEmail, propManager.getProperty("useremail", ""));
		addField(pnlFields, "Alias (blank for first and last name):", txtAlias, propManager.getProperty("useralias", ""));
		add(pnlFields, BorderLayout.CENTER);
	}

	/**
	 * Adds the label and then the field, so each field takes two rows of the one-column grid; the
	 * field starts with the stored value passed in.
	 */
	private void addField(JPanel panel, String label, JTextField field, String value) {
		panel.add(new JLabel(label));
		field.setText(value);
		panel.add(field);
	}

	public boolean validateSettings() {
		// The text is trimmed first, so a name of only spaces counts as blank and keeps the wizard
		// on this screen behind a warning dialog.
		if (txtFirstName.getText().trim().length() <= 0) {
			JOptionPane.showMessageDialog(this, "Please enter your first name.", "Name Required", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	public void updateProperties(PropertyManager propManager) {
		// Each value is trimmed before storing, so " Alice " is saved as "Alice", and a blank
		// alias is stored as an empty string.
		propManager.setProperty("username", txtFirstName.getText().trim());
		propManager.setProperty("usersurname", txtLastName.getText().trim());
		propManager.setProperty("useremail", txtEmail.getText().trim());
		propManager.setProperty("useralias", txtAlias.getText().trim());
	}
}
