/*
 * Lists the fixed UDP ports for calls and discovery as labels in a one-column grid; there is
 * nothing to check or store.
 */
package com.telvelor.hyperconference.ui.panels;

import com.telvelor.hyperconference.PropertyManager;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * The ports are fixed in the code; this screen only names them. Nothing is stored.
 */
public class NetworkPanel extends ValidatablePanel {
	private static final long serialVersionUID = 1L;

	public NetworkPanel(PropertyManager propManager) {
		setLayout(new GridLayout(0, 1, 5, 5));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JLabel("Network: these UDP ports must be open"));
		add(new JLabel("Calls: UDP 4447"));
		add(new JLabel("Discovery: UDP 4446"));
		add(new JLabel("Discovery replies: UDP 4445"));
	}

	/**
	 * Always true, so the wizard can always move past this screen.
	 */
	public boolean validateSettings() {
		return true;
	}

	public void updateProperties(PropertyManager propManager) {
	}
}
