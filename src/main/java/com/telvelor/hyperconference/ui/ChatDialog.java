/*
 * Chat window with a transcript pane above and a three-row input area with a Send button below.
 * Incoming messages arrive through chatRecieved and are appended on the event dispatch thread.
 * Outgoing text is sent through the message service and echoed into the transcript under the
 * current user's alias. Both directions use the same "alias, newline, text, blank line" format.
 */
package com.telvelor.hyperconference.ui;

import com.telvelor.hyperconference.MainInterface;
import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.MessageService;
import com.telvelor.hyperconference.util.DPIUtil;
import com.telvelor.hyperconference.util.SfxPlayer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class ChatDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	JButton btnSend = new JButton("Send");
	JEditorPane editorPane = new JEditorPane();
	JTextArea textArea = new JTextArea();
	MessageService messageService;
	MainInterface parent;

	public ChatDialog(MainInterface parent, MessageService messageService) {
		super(parent, "Chat Box");

		this.messageService = messageService;
		this.parent = parent;

		// The window's close button has no effect.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		setSize(DPIUtil.getScaledDimension(450, 300));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JPanel panel = new JPanel();
		contentPane.add(panel, BorderLayout.SOUTH);
		panel.setLayout(new BorderLayout(0, 0));

		textArea.setRows(3);
		panel.add(textArea, BorderLayout.CENTER);
		panel.add(btnSend, BorderLayout.EAST);

		JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, BorderLayout.CENTER);

		scrollPane.setViewportView(editorPane);
		setLocationRelativeTo(parent);

		btnSend.addActionListener(this);
	}

	/**
	 * The message is formatted on the calling thread and appended later on the event dispatch
	 * thread; for alias "A" and message " hi ", the text added is "A:\nhi\n\n".
	 */
	public void chatRecieved(final UserData userData, final String message) {
		final String formattedMessage = userData.alias + ":\n" + message.trim() + "\n\n";
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				SfxPlayer.rplay("/msgrecv.wav");
				// The whole transcript is read and set again on each message, so this work grows
				// with the length of the chat.
				editorPane.setText(editorPane.getText() + formattedMessage);
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnSend) {
			// Text that is empty or only whitespace is ignored, and the input box is then left
			// unchanged.
			String text = textArea.getText().trim();
			if (text.length() > 0) {
				messageService.sendMessage(text);
				textArea.setText("");
				SfxPlayer.rplay("/msgsend.wav");
				// The local echo uses the trimmed text, which is the same text that was sent.
				String formattedMessage = parent.getCurrentUser().alias + ":\n" + text + "\n\n";
				editorPane.setText(editorPane.getText() + formattedMessage);
			}
		}
	}

}
