package com.telvelor.hyperconference.ui.panels;

import com.telvelor.hyperconference.PropertyManager;

import javax.swing.JPanel;

/**
 * One screen of the setup wizard.
 */
public abstract class ValidatablePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns false to keep the wizard on this screen.
	 */
	public abstract boolean validateSettings();

	/**
	 * Writes this screen's values; the wizard stores the file afterwards.
	 */
	public abstract void updateProperties(PropertyManager propManager);
}
