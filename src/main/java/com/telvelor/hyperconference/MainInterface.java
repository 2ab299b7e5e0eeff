/*
 * Main window of the conference client: the constructor only builds the Swing layout (editable
 * contact box, list of connected callers, CALL and END buttons, a Settings menu), and `init` must
 * run afterwards to load the user and start the services. `init` creates the message service
 * first, then the microphone, chat dialog and discovery service that depend on it, and only then
 * starts receiving. The CALL button hands the typed contact to a `CallInitializer`, and END asks
 * the message service to end every call. `notifyCallersChanged` and `messageRecieved` are the
 * public hooks that refresh the caller list, microphone, title and chat.
 */
package com.telvelor.hyperconference;

import com.telvelor.hyperconference.discovery.DiscoveryService;
import com.telvelor.hyperconference.net.MessageService;
import com.telvelor.hyperconference.ui.CallInitializer;
import com.telvelor.hyperconference.ui.ChatDialog;
import com.telvelor.hyperconference.ui.ConfigureDialog;
import com.telvelor.hyperconference.util.DPIUtil;
import com.telvelor.hyperconference.util.SfxPlayer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class MainInterface extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;

	private PropertyManager propManager;
	private MessageService messageService;
	private DiscoveryService discoveryService;
	private JButton btnCall = new JButton("CALL");
	private JButton btnHup = new JButton("END");

	private JComboBox comboBox = new JComboBox();

	private Microphone mic;

	private UserData currentUser;

	private JList list = new JList();

	private ChatDialog chatDialog;

	/**
	 * Create the frame.
	 */
	public MainInterface(PropertyManager propManager) {
		// The count in the title starts at 0 and is rewritten by `notifyCallersChanged` whenever
		// the caller list changes.
		super("HyperConference - 0 Connected");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(DPIUtil.sRect(100, 100, 279, 370));
		this.propManager = propManager;

		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		JMenuItem mntmSettings = new JMenuItem("Settings...");
		mnFile.add(mntmSettings);
		mntmSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The wizard is modal; once it closes, later calls and discovery answers use the
				// stored values.
				new ConfigureDialog(MainInterface.this, MainInterface.this.propManager).setVisible(true);
				updateProperties();
				// `discoveryService` is only assigned in `init`, so this handler relies on `init`
				// having run before the menu is used.
				discoveryService.updateUser(currentUser);
			}
		});

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JPanel pnlControls = new JPanel();
		pnlControls.setBorder(new EmptyBorder(5, 0, 5, 5));
		contentPane.add(pnlControls, BorderLayout.EAST);
		pnlControls.setLayout(new BorderLayout(0, 0));

		JPanel pnlCallButtons = new JPanel();
		pnlControls.add(pnlCallButtons, BorderLayout.NORTH);
		// Zero rows and one column means any number of rows, so the two buttons stack vertically
		// at equal size.
		pnlCallButtons.setLayout(new GridLayout(0, 1, 5, 5));

		pnlCallButtons.add(btnCall);

		pnlCallButtons.add(btnHup);

		JPanel pnlUsers = new JPanel();
		pnlUsers.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.add(pnlUsers, BorderLayout.CENTER);
		pnlUsers.setLayout(new BorderLayout(5, 5));

		comboBox.setEditable(true);
		pnlUsers.add(comboBox, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane();
		pnlUsers.add(scrollPane, BorderLayout.CENTER);
		
		scrollPane.setViewportView(list);

		// Both buttons share `actionPerformed`, which tells them apart by comparing the event
		// source.
		btnCall.addActionListener(this);
		btnHup.addActionListener(this);
	}

	public void updateProperties() {
		// Builds a new `UserData` from the stored properties and replaces the old reference, so
		// anyone holding the previous object keeps the old values.
		currentUser = UserData.readProperties(propManager);
	}

	public void init() {
		updateProperties();

		try {
			// If construction fails, the user sees an error and the process exits with status 1,
			// so later steps never see a null message service.
			messageService = new MessageService(this);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					"Failed to start message service! Exiting.", "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		mic = new Microphone(messageService);

		chatDialog = new ChatDialog(this, messageService);

		// Discovery gets the user as it is now; later settings changes are pushed through
		// `updateUser` from the Settings menu.
		discoveryService = new DiscoveryService(currentUser);

		discoveryService.startDiscovery();

		// Receiving starts only after `mic` and `chatDialog` exist, because `notifyCallersChanged`
		// and `messageRecieved` use them.
		messageService.startRecv();
		
		SfxPlayer.play(this.getClass().getResource("/startup.wav"));

		this.setVisible(true);
		this.chatDialog.setVisible(true);
	}

	public void setCallable(boolean canCall) {
		this.btnCall.setEnabled(canCall);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == btnCall) {
			// The combo box is editable, so the contact may be typed text rather than a listed
			// entry. Nothing typed yet: there is no one to call.
			if (comboBox.getSelectedItem() == null) {
				return;
			}
			String contact = comboBox.getSelectedItem().toString();

			// The call uses the `currentUser` snapshot taken at click time, so settings changed
			// afterwards do not affect a call already being set up.
			CallInitializer ci = new CallInitializer(this, messageService,
					discoveryService, contact, currentUser);
			ci.beginCalling();
		} else if (event.getSource() == btnHup) {
			messageService.endAllCalls();
		}
	}

	public UserData getCurrentUser() {
		return currentUser;
	}

	/**
	 * Refreshes the caller list, microphone state and title.
	 */
	public void notifyCallersChanged() {
		// Takes a snapshot array; the list shows each element's `toString`, which for `UserData`
		// is the alias.
		Object[] callers = messageService.getConnected().toArray();
		list.setListData(callers);
		// With at least one caller the microphone streams; a repeated `startMic` while already
		// running does nothing, and at zero callers it is stopped.
		if (callers.length > 0) {
			mic.startMic();
		} else {
			mic.stopMic();
		}
		setTitle("HyperConference - " + callers.length + " Connected");
	}

	public void messageRecieved(UserData userData, String message) {
		chatDialog.chatRecieved(userData, message);
	}
}
