/*
 * Modal setup wizard that steps through three ValidatablePanel screens (name, audio, network), all
 * built on the same PropertyManager. screenIndex is the only navigation state. Next moves forward
 * only when the current screen validates, and after each move the content panel and button states
 * are rebuilt. On the last screen Next reads "Finish"; finishing has every screen write its
 * values, stores the properties once and disposes the dialog. Cancel ends the whole process.
 */
package com.telvelor.hyperconference.ui;

import com.telvelor.hyperconference.PropertyManager;
import com.telvelor.hyperconference.ui.panels.AudioPanel;
import com.telvelor.hyperconference.ui.panels.NamePanel;
import com.telvelor.hyperconference.ui.panels.NetworkPanel;
import com.telvelor.hyperconference.ui.panels.ValidatablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class ConfigureDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private final PropertyManager propManager;
	private ValidatablePanel[] screens;
	/**
	 * Index into screens of the screen now shown, kept between 0 and screens.length - 1.
	 */
	private int screenIndex = 0;
	private final JButton btnPrevious = new JButton("Previous");
	private final JButton btnNext = new JButton("Next");
	private final JLabel label = new JLabel("");
	private final JSeparator separator = new JSeparator();
	private final JButton btnCancel = new JButton("Cancel");

	/**
	 * Create the dialog.
	 */
	public ConfigureDialog(Frame parent, PropertyManager propManager) {
		super(parent, "HyperConference - Initial Setup");
		// The order of this array is the wizard order, and finish also uses it to apply the
		// screens.
		screens = new ValidatablePanel[] { new NamePanel(propManager), new AudioPanel(propManager), new NetworkPanel(propManager) };
		setResizable(false);

		label.setBorder(new EmptyBorder(5, 5, 5, 5));

		this.propManager = propManager;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setModal(true);
		setBounds(100, 100, 465, 348);
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(10);
		getContentPane().setLayout(borderLayout);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout());
		// The first screen is shown at the start, which is why Previous starts disabled below.
		contentPanel.add(screens[0]);

		getContentPane().add(label, BorderLayout.WEST);
		label.setIcon(new ImageIcon(ConfigureDialog.class.getResource("/bitmap.png")));
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(new MatteBorder(1, 0, 0, 0, UIManager.getColor("ToolBar.borderColor")));
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);

			buttonPane.add(btnCancel);
			{
				separator.setOrientation(SwingConstants.VERTICAL);
				separator.setPreferredSize(new Dimension(2, 24));
				buttonPane.add(separator);
			}
			btnPrevious.setEnabled(false);

			buttonPane.add(btnPrevious);
			// Pressing Enter triggers Next or Finish.
			getRootPane().setDefaultButton(btnNext);
			buttonPane.add(btnNext);
			btnNext.addActionListener(this);
			btnPrevious.addActionListener(this);
			btnCancel.addActionListener(this);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnCancel) {
			// Cancel
			System.exit(0);
		} else if (e.getSource() == btnNext) {
			// Next advances, and Finish stores, only if the current screen validates; on failure
			// the method returns before the view is rebuilt.
			if (screenIndex < screens.length - 1) {
				// With three screens, a valid screen 0 moves to 1 and a valid screen 1 moves to 2;
				// on screen 2, Next validates and then finishes.
				if (screens[screenIndex].validateSettings()) {
					screenIndex += 1;
				} else {
					// On a validation failure, returning here leaves the view and buttons
					// unchanged.
					return;
				}
			} else if (screens[screenIndex].validateSettings()) {
				// Finish
				this.finish();
			} else {
				return;
			}

		} else if (e.getSource() == btnPrevious && screenIndex > 0) {
			// Guarded as well as disabled, so the index cannot go below 0.
			screenIndex -= 1;
		}

		// Swing needs the old screen removed, the new one added, and then revalidate and repaint
		// before the swap shows.
		contentPanel.removeAll();
		contentPanel.add(screens[screenIndex]);
		contentPanel.revalidate();
		this.repaint();

		// For example, index 2 of 3 turns the button into Finish, and going back to index 1
		// restores Next.
		if (screenIndex >= screens.length - 1) {
			btnNext.setText("Finish");
		} else {
			btnNext.setText("Next");
		}

		if (screenIndex <= 0) {
			btnPrevious.setEnabled(false);
		} else {
			btnPrevious.setEnabled(true);
		}
	}

	/**
	 * Every screen writes into the shared property manager before the single store call.
	 */
	private void finish() {
		for (ValidatablePanel panel : screens) {
			panel.updateProperties(propManager);
		}

		propManager.store();

		this.dispose();
	}
}
