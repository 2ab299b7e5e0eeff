package com.telvelor.hyperconference.ui.panels;

import com.telvelor.hyperconference.PropertyManager;

import java.awt.GridLayout;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Calls use the default microphone and speakers at 8 kHz, 16-bit mono; this screen only says
 * whether they take that format. Nothing is stored.
 */
public class AudioPanel extends ValidatablePanel {
	private static final long serialVersionUID = 1L;

	public AudioPanel(PropertyManager propManager) {
		setLayout(new GridLayout(0, 1, 5, 5));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		// The same format as Microphone and CallManager
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		add(new JLabel("Audio: default devices, 8 kHz 16-bit mono"));
		add(new JLabel("Microphone: " + describe(new DataLine.Info(TargetDataLine.class, format))));
		add(new JLabel("Speakers: " + describe(new DataLine.Info(SourceDataLine.class, format))));
	}

	private static String describe(DataLine.Info info) {
		return AudioSystem.isLineSupported(info) ? "ready" : "not available";
	}

	public boolean validateSettings() {
		return true;
	}

	public void updateProperties(PropertyManager propManager) {
	}
}
