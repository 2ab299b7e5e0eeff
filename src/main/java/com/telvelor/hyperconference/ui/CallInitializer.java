/*
 * Shows a non-modal "Dialing" dialog and, on a background thread, resolves the identifier through
 * discovery and then rings the single host found. beginCalling marks the main window as not
 * callable, shows the dialog and starts run on a new thread. stopCalling and failure both restore
 * callability and dispose the dialog. The volatile ringing flag is shared between the ringing
 * thread and whichever thread calls stopCalling, and it ends the ring loop.
 */
package com.telvelor.hyperconference.ui;

import com.telvelor.hyperconference.MainInterface;
import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.discovery.DiscoveryService;
import com.telvelor.hyperconference.net.MessageService;
import com.telvelor.hyperconference.net.packet.Packet2Ring;
import com.telvelor.hyperconference.util.DPIUtil;
import com.telvelor.hyperconference.util.SfxPlayer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CallInitializer extends JDialog implements Runnable {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	String identifier;
	UserData self;
	MainInterface main;
	MessageService messageService;
	DiscoveryService discoveryService;
	JLabel lblDialing = new JLabel();
	/**
	 * Set true just before the ring loop; if it is still true after the loop, the call is treated
	 * as unanswered.
	 */
	volatile boolean ringing = false;
	SocketAddress address;
	/**
	 * Holds only the most recent clip started by the ring loop, so stopCalling can stop only that
	 * one.
	 */
	Clip ringer = null;

	public SocketAddress getAddress() {
		return address;
	}

	/**
	 * The discovery and ring work runs on its own thread, so this returns at once and the dialog
	 * stays responsive.
	 */
	public void beginCalling() {
		main.setCallable(false);
		this.setVisible(true);

		(new Thread(this)).start();
	}

	public void stopCalling() {
		// Cleared first so that the ring thread sees it at its next check and stops sending rings.
		ringing = false;
		if (ringer != null) {
			ringer.stop();
		}
		main.setCallable(true);
		this.dispose();
	}

	public void failure(final String message, final String title, final int messageType) {
		// Posted to the event dispatch thread because run calls this from the worker thread; the
		// message box is shown only after the dialog is gone.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				CallInitializer.this.dispose();
				CallInitializer.this.main.setCallable(true);
				JOptionPane.showMessageDialog(CallInitializer.this.main, message, title, messageType);
			}
		});
	}

	/**
	 * Create the dialog.
	 */
	public CallInitializer(MainInterface parent, MessageService messageService, DiscoveryService discoveryService, String identifier, UserData self) {
		super(parent);
		this.main = parent;
		this.identifier = identifier;
		this.self = self;
		this.messageService = messageService;
		this.discoveryService = discoveryService;
		setModal(false);
		setTitle("Dialing " + identifier + "...");
		setBounds(DPIUtil.sRect(100, 100, 450, 76));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new FlowLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		lblDialing.setText("Dialing " + identifier + "...");
		contentPanel.add(lblDialing);
		setLocationRelativeTo(null);
	}

	public void run() {
		List<InetAddress> addresses = discoveryService.sendDiscoveryRequest(identifier);

		// A null list is treated as a send failure, an empty list as not found, and more than one
		// address as ambiguous; only exactly one address proceeds to ringing.
		if (addresses == null) {
			failure("Failed to send discovery request", "Error", JOptionPane.ERROR_MESSAGE);

		} else if (addresses.size() <= 0) {
			failure("User " + identifier + " not found or is not accepting calls at this time.", "Failed to connect",
					JOptionPane.INFORMATION_MESSAGE);

		} else if (addresses.size() > 1) {
			failure("User " + identifier + " ambiguous.", "Failed to connect", JOptionPane.INFORMATION_MESSAGE);

		} else {
			lblDialing.setText("Ringing " + identifier + "...");
			try {
				// The target port is fixed at 4447.
				address = new InetSocketAddress(addresses.get(0), 4447);
				messageService.setCaller(address, this);
				ringing = true;
				// Each pass sends two rings, 1 s and then 2 s apart, so five passes give at most
				// 10 rings over about 15 seconds.
				for (int i = 0; i < 5 && ringing; i++) {
					try {
						ringer = SfxPlayer.play(this.getClass().getResource("/ringout.wav"));
						messageService.sendPacket(address, new Packet2Ring(self), 0);
						Thread.sleep(1000);

						// Checked between the two rings so that a stop during the first sleep
						// prevents the second ring.
						if (!ringing) {
							break;
						}
						ringer = SfxPlayer.play(this.getClass().getResource("/ringout.wav"));
						messageService.sendPacket(address, new Packet2Ring(self), 0);
						Thread.sleep(2000);
					}
					catch (InterruptedException e) {
						// An interrupted sleep is only logged, and the loop goes on to its next
						// pass.
						e.printStackTrace();
					}
				}
				// Still ringing means nothing stopped the call during the loop: stop locally, play
				// the hang-up sound, clear the caller entry by passing null, then report that
				// there was no answer.
				if (ringing) {
					stopCalling();
					SfxPlayer.rplay("/hup.wav");
					messageService.setCaller(address, null);
					failure("User " + identifier + " did not pick up.", "Failed to connect",
							JOptionPane.INFORMATION_MESSAGE);

				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// This covers an IOException from setCaller or from either sendPacket call.
				failure("Exception occurred ringing user", "Failed to connect", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
}
