/*
 * Always-on-top incoming-call frame placed at the bottom-right corner of the screen's usable area,
 * with Accept and Cancel buttons. startDialog shows it and starts a one-second Swing timer that
 * counts timeout down from 6. Each ring call resets the count to 6 and plays the ring sound at
 * most once per 100 ms, so the frame stays open while rings keep coming and closes about six
 * seconds after the last one. stopDialog stops the timer, reports the stopped ring for the
 * caller's address, and disposes the frame. The buttons pass the caller to the message server.
 */
package com.telvelor.hyperconference.ui;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.MessageService;
import com.telvelor.hyperconference.util.DPIUtil;
import com.telvelor.hyperconference.util.SfxPlayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.SocketAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class RingDialog extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Seconds left before the frame closes by itself; each ring resets it to 6.
	 */
	long timeout = 6;
	MessageService messageServer;
	UserData userData;
	Timer timer = null;
	JButton btnAccept = new JButton("Accept");
	JButton btnDecline = new JButton("Cancel");

	/**
	 * Create the dialog.
	 */
	public RingDialog(MessageService messageServer, UserData userData) {

		this.messageServer = messageServer;
		this.userData = userData;

		setBounds(DPIUtil.sRect(100, 100, 450, 73));
		getContentPane().setLayout(new BorderLayout());
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.CENTER);
			{
				btnAccept.setActionCommand("OK");
				buttonPane.add(btnAccept);
				getRootPane().setDefaultButton(btnAccept);
			}
			{
				btnDecline.setActionCommand("Cancel");
				buttonPane.add(btnDecline);
			}
			JLabel lblIncomingCallFrom = new JLabel("Incoming call from " + userData.alias);
			getContentPane().add(lblIncomingCallFrom, BorderLayout.WEST);
		}
		// The window's close button has no effect; only the timer or stopDialog closes the frame.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

		// Places the frame flush with the bottom-right inside the screen insets; for example, a
		// 450-wide frame on a 1920-wide screen with no right inset gets x = 1470.
		int x = scrSize.width - this.getWidth() - screenInsets.right;
		int y = scrSize.height - this.getHeight() - screenInsets.bottom;

		this.setLocation(x, y);
		this.setAlwaysOnTop(true);

		btnDecline.addActionListener(this);
		btnAccept.addActionListener(this);
	}

	public void startDialog() {
		this.setVisible(true);

		timer = new Timer(1000, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				RingDialog.this.repaint();
				timeout -= 1;
				// After six ticks with no ring in between, the frame closes.
				if (timeout <= 0) {
					stopDialog();
				}
			}
		});
		timer.start();
	}

	public void stopDialog() {
		// ringStopped is reported only while a timer exists, and timer is then set to null, so a
		// second stopDialog call only disposes again.
		if (timer != null) {
			timer.stop();
			timer = null;
			messageServer.ringStopped(userData.address);
		}
		this.dispose();
	}

	long lastRingTime = 0;

	public void ring() {
		// Play the ring sound at most once per 100 ms
		if (lastRingTime + 100 < System.currentTimeMillis()) {
			lastRingTime = System.currentTimeMillis();
			SfxPlayer.play(this.getClass().getResource("/ringin.wav"));
		}
		// Reset on every call, even when the sound was skipped, so rapid rings still keep the
		// frame open.
		timeout = 6;
	}

	public SocketAddress getAddress() {
		return userData.address;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnDecline) {
			// Decline passes only the caller's address, while Accept passes the full user data;
			// neither branch closes this frame here.
			messageServer.removeCaller(userData.address, true);
		} else if (e.getSource() == btnAccept) {
			messageServer.acceptCall(userData);
		}
	}
}
