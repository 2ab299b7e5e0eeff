/*
 * Entry point: on the Swing event thread it sets the system look and feel, applies an optional
 * `scale` argument, and loads settings from `hypercon.prp` in the working directory. If no
 * username is stored it forces the configuration dialog, and if the name is still blank it exits.
 * Only then does it run `init` on the main window and scale the window's component tree.
 */
package com.telvelor.hyperconference;

import com.telvelor.hyperconference.ui.ConfigureDialog;
import com.telvelor.hyperconference.util.DPIUtil;
import com.telvelor.hyperconference.util.Util;

import java.awt.EventQueue;
import java.io.File;
import java.util.Map;

import javax.swing.UIManager;

public class StartupClass {
	/**
	 * Main entry point for the application.
	 */
	public static void main(final String[] args) {
		final Map<String, String> parsedArgs = Util.parseArgs(args, true);

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A scale value that does not parse as a float is ignored and the default scale
				// stays in effect.
				if (parsedArgs.containsKey("scale")) {
					try {
						System.out.println("Scale: " + parsedArgs.get("scale"));
						DPIUtil.setNewScale(Float.parseFloat(parsedArgs.get("scale")));
						DPIUtil.setDefaultUIFontsToScale();
					} catch (NumberFormatException e) {
						
					}
				}

				PropertyManager propManager = new PropertyManager(new File(
						"hypercon.prp"));

				// The frame is created before the settings load so it can own the dialog; its
				// constructor reads no properties.
				MainInterface mainInterface = new MainInterface(propManager);

				propManager.load();

				// A username made only of spaces counts as missing.
				if (propManager.getProperty("username", "").trim().length() <= 0) {
					// No username configured, show config dialog

					new ConfigureDialog(mainInterface, propManager)
							.setVisible(true);

					// Checked again after the dialog closes; if the user left the name blank the
					// program exits with status 1 before any service starts.
					if (propManager.getProperty("username", "").trim().length() <= 0) {
						System.out.println(":(");
						System.exit(1);
					}
				}

				mainInterface.init();
				
				// Scaling runs after `init`, when the main window is already visible.
				DPIUtil.scaleComponentTree(mainInterface);
			}
		});
	}
}
