/*
 * Runs the call protocol over UDP port 4447 on top of PacketProcessor. process turns each
 * datagram's opcode into a DataPacket, refreshes the sender's keep-alive and hands the packet on.
 * The handleDataPacket overloads then ring, answer, hang up, relay voice and text, and add peers.
 * connectedUsers and connectedUserList hold the same CallManagers, and addCaller, removeCaller and
 * endAllCalls change them together. ringing holds open ring dialogs, and callInitializer is the
 * single outgoing call in progress. When a call is answered from either side, the existing members
 * are told about the newcomer and the newcomer about them, so every participant ends up linked to
 * every other.
 */
package com.telvelor.hyperconference.net;

import com.telvelor.hyperconference.MainInterface;
import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.packet.DataPacket;
import com.telvelor.hyperconference.net.packet.Packet2Ring;
import com.telvelor.hyperconference.net.packet.Packet3HangUp;
import com.telvelor.hyperconference.net.packet.Packet4VoiceData;
import com.telvelor.hyperconference.net.packet.Packet5Reject;
import com.telvelor.hyperconference.net.packet.Packet6Answer;
import com.telvelor.hyperconference.net.packet.Packet7Message;
import com.telvelor.hyperconference.net.packet.Packet8EndCall;
import com.telvelor.hyperconference.net.packet.Packet9AddCaller;
import com.telvelor.hyperconference.ui.CallInitializer;
import com.telvelor.hyperconference.ui.RingDialog;
import com.telvelor.hyperconference.util.SfxPlayer;

import java.awt.EventQueue;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class MessageService extends PacketProcessor {
	
	private Map<SocketAddress, RingDialog> ringing = Collections.synchronizedMap(new HashMap<SocketAddress, RingDialog>());
	private Map<SocketAddress, CallManager> connectedUsers = Collections.synchronizedMap(new HashMap<SocketAddress, CallManager>());
	private List<CallManager> connectedUserList = Collections.synchronizedList(new ArrayList<CallManager>());

	private CallInitializer callInitializer;
	private MainInterface mainInterface;
	private MessageService(DatagramSocket input, DatagramSocket output) {
		super(input, output, 4096);
	}
	private MessageService(DatagramSocket socket) {
		super(socket, 4096);
	}
	public MessageService(MainInterface mainInterface) throws IOException {
		this(new DatagramSocket(4447, InetAddress.getByName("0.0.0.0")));
		this.mainInterface = mainInterface;
		socket.setSoTimeout(1000);
	}
	
	protected void process(DatagramPacket pkt, short opcode, DataInputStream stream, int length) throws IOException {
		DataPacket packet = DataPacket.getPacket(opcode);
		if (packet == null) {
			// An opcode with no packet class is answered with a Reject carrying that opcode.
			this.sendPacket(pkt.getSocketAddress(), new Packet5Reject(opcode), 0);
		} else {
			CallManager manager = connectedUsers.get(pkt.getSocketAddress());
			if (manager != null) {
				// Any known packet from a connected peer counts as a keep-alive, before it is even
				// parsed.
				manager.callKeepAlive();
			}
			packet.readIn(pkt, stream, length);
			packet.processPacket(this, pkt, opcode);
		}
	}
	
	protected boolean socketRecvError(IOException ex) {
		return false;
		
	}
	
	/**
	 * Catch-all overload for packet types that have no dedicated handler here: it rejects them.
	 */
	public void handleDataPacket(DataPacket packet, DatagramPacket pkt, short opcode) throws IOException {
		this.sendPacket(pkt.getSocketAddress(), new Packet5Reject(opcode), 0);
	}
	
	public void handleDataPacket(Packet2Ring packet, DatagramPacket pkt, short opcode) throws IOException {
		// While this side is dialling out, every incoming ring gets a BUSY hang-up.
		if (callInitializer != null) {
			sendPacket(pkt.getSocketAddress(), new Packet3HangUp(Packet3HangUp.BUSY), 0);
		} else {
			setRingDialog(packet.getUserData(pkt.getSocketAddress()));
		}
	}
	public void handleDataPacket(Packet3HangUp packet, DatagramPacket pkt, short opcode) throws IOException {
		// Passes false so that a hang-up is not answered with another hang-up.
		CallManager removedCaller = removeCaller(pkt.getSocketAddress(), false);
		if (removedCaller != null) {
			showMessage(removedCaller.toString() + " hung up.", "Call Ended");
			mainInterface.notifyCallersChanged();
		} else if (callInitializer != null && pkt.getSocketAddress().equals(callInitializer.getAddress())) {
			callInitializer.stopCalling();
			callInitializer = null;
			if (packet.getReason() == Packet3HangUp.HANGUP) {
				SfxPlayer.rplay("/hup.wav");
				showMessage("User hung up.", "Call Not Accepted");
			} else if (packet.getReason() == Packet3HangUp.BUSY) {
				SfxPlayer.rplay("/bsy.wav", 2);
				showMessage("User is busy.", "Call Not Accepted");
			}
		}
	}
	/**
	 * Shown from the event queue, so that the receive thread goes on while the message is open.
	 */
	private void showMessage(final String message, final String title) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(mainInterface, message, title, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
	/**
	 * Closes any ring dialog, forgets the sender, removes the peer from both collections and stops
	 * its timer and speaker. It returns null if the peer was not connected, though the hang-up is
	 * still sent when asked for.
	 */
	public CallManager removeCaller(SocketAddress address, boolean sendHangup) {
		killRinger(address);
		forgetSender(address);
		CallManager removedCaller = connectedUsers.remove(address);
		if (removedCaller != null) {
			connectedUserList.remove(removedCaller);
			removedCaller.destroy();
		}
		if (sendHangup) {
			try {
				sendPacket(address, new Packet3HangUp(), ACKNOWLEDGE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return removedCaller;
	}
	
	public void handleDataPacket(Packet4VoiceData packet, DatagramPacket pkt, short opcode) throws IOException {
		CallManager callManager = connectedUsers.get(pkt.getSocketAddress());
		// Voice from an address that is not connected is dropped.
		if (callManager != null) {
			callManager.voice(packet.getVoiceData());
		}
	}
	
	public void handleDataPacket(Packet5Reject packet, DatagramPacket pkt, short opcode) throws IOException {
	}

	public void handleDataPacket(Packet6Answer packet, DatagramPacket pkt, short opcode) throws IOException {
		// Only an Answer from the address being dialled is acted on.
		if (callInitializer != null && pkt.getSocketAddress().equals(callInitializer.getAddress())) {
			callInitializer.stopCalling();
			callInitializer = null;
			
			// The others learn of the newcomer and the newcomer learns of them before it is added
			// here. With A in a call with B and dialling C, C's Answer makes A send AddCaller(C)
			// to B and AddCaller(B) to C.
			broadcastPacket(new Packet9AddCaller(packet.getUserData(pkt.getSocketAddress())), ACKNOWLEDGE, pkt.getSocketAddress());
			sendConnectedTo(pkt.getSocketAddress());
			addCaller(packet.getUserData(pkt.getSocketAddress()));
		}
	}
	
	public void handleDataPacket(Packet7Message packet, DatagramPacket pkt, short opcode) throws IOException {
		CallManager mgr = connectedUsers.get(pkt.getSocketAddress());
		if (mgr != null) {
			mainInterface.messageRecieved(mgr.getUserData(), packet.getMessage());
		}
	}
	
	public void handleDataPacket(Packet8EndCall packet, DatagramPacket pkt, short opcode) throws IOException {
		// Only a connected peer can end the call; this side then hangs up on every peer.
		if (connectedUsers.containsKey(pkt.getSocketAddress())) {
			endAllCalls();
		}
	}
	
	public void handleDataPacket(Packet9AddCaller packet, DatagramPacket pkt, short opcode) throws IOException {
		// AddCaller is acted on only when it comes from a peer already in the call.
		if (connectedUsers.containsKey(pkt.getSocketAddress())) {
			addCaller(packet.getUserData());
		}
	}
	
	public void endAllCalls() {
		// Counts down size() times while always taking index 0, so with three peers the passes at
		// i = 2, 1, 0 remove the head each time.
		for (int i = connectedUserList.size()-1; i >= 0; i--) {
			CallManager user = connectedUserList.remove(0);
			user.destroy();
			connectedUsers.remove(user.getUserData().address);
			forgetSender(user.getUserData().address);
			try {
				sendPacket(user.getUserData().address, new Packet3HangUp(), ACKNOWLEDGE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		SfxPlayer.rplay("/hup.wav");
		mainInterface.notifyCallersChanged();
	}
	
	public void broadcastPacket(DataPacket packet, int flags, SocketAddress butNot) throws IOException {
		// A copy: the microphone thread sends while calls are added and removed on others.
		for (CallManager user : connectedUserList.toArray(new CallManager[0])) {
			SocketAddress send = user.getUserData().address;
			// A null butNot matches no peer, so the packet goes to everyone.
			if (!send.equals(butNot)) {
				sendPacket(send, packet, flags);
			}
		}
	}
	
	/**
	 * Tells a newcomer who is already in the call; its AddCaller handler adds them.
	 */
	private void sendConnectedTo(SocketAddress newcomer) throws IOException {
		for (CallManager user : connectedUserList.toArray(new CallManager[0])) {
			if (!user.getUserData().address.equals(newcomer)) {
				sendPacket(newcomer, new Packet9AddCaller(user.getUserData()), ACKNOWLEDGE);
			}
		}
	}

	public void sendPacket(SocketAddress address, DataPacket packet, int flags) throws IOException {
		sendPacketData(address, packet.getID(), flags, packet.toBytes());
	}
	
	public void ringStopped(SocketAddress address) {
		killRinger(address);
	}
	public void addCaller(UserData user) {
		// The manager goes into both collections together, and any ring dialog for this user is
		// closed.
		CallManager mgr = new CallManager(this, user);
		mgr.init();

		SfxPlayer.rplay("/pup.wav");
		
		connectedUsers.put(user.address, mgr);
		connectedUserList.add(mgr);
		killRinger(user.address);
		mainInterface.notifyCallersChanged();
	}
	
	public void acceptCall(final UserData user) {
		// Added before the Answer goes out, so that what the caller sends on it is taken in.
		addCaller(user);
		try {
			sendPacket(user.address, new Packet6Answer(mainInterface.getCurrentUser()), ACKNOWLEDGE);
			broadcastPacket(new Packet9AddCaller(user), ACKNOWLEDGE, user.address);
			sendConnectedTo(user.address);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void killRinger(SocketAddress address) {
		// Removing before stopping means a later ring from the same address opens a fresh dialog.
		final RingDialog dialog = ringing.remove(address);
		System.out.println("Dialog is "+dialog);
		if (dialog != null) {
			dialog.stopDialog();
		}
		
	}
	private void setRingDialog(final UserData userData) {
		// A repeat ring from an address with an open dialog rings it again, and rings from
		// connected peers are ignored.
		if (ringing.containsKey(userData.address)) {
			ringing.get(userData.address).ring();
		} else if(!connectedUsers.containsKey(userData.address)) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// A second ring that came before this ran finds the window already made
					if (ringing.containsKey(userData.address)) {
						return;
					}
					RingDialog ringDialog = new RingDialog(MessageService.this, userData);
					ringing.put(userData.address, ringDialog);
					ringDialog.startDialog();
					ringDialog.ring();
				}
			});
		}
	}
	public void timedOut(SocketAddress address) {
		// removeCaller interrupts the calling CallManager thread and sends the peer a hang-up.
		CallManager manager = removeCaller(address, true);
		SfxPlayer.rplay("/hup.wav");
		mainInterface.notifyCallersChanged();
		// Not shown from this thread: removeCaller has interrupted it, which would close the message at once.
		showMessage(manager.toString() + " timed out.", "Call Ended");
	}
	@Override
	protected void acknowledgeFailed(short opcode, short order, DatagramPacket pkt) {
		System.out.println("ACKNOWLEDGE FAILED FOR PACKET "+opcode);
		// Only a caller still connected is sent a hang-up, so a failed hang-up is not sent again
		removeCaller(pkt.getSocketAddress(), connectedUsers.containsKey(pkt.getSocketAddress()));
	}

	public boolean sendVoicePacket(byte[] data) {
		Packet4VoiceData pkt = new Packet4VoiceData(data);
		try {
			// Voice is sent ORDERED rather than ACKNOWLEDGE, so a lost voice packet does not go
			// through acknowledgeFailed.
			broadcastPacket(pkt, ORDERED, null);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public void setCaller(SocketAddress address, CallInitializer callInitializer) throws IOException {
		// Setting works only when no call is in progress, and passing null clears it. A second
		// initializer while one is set throws "Already calling".
		if (this.callInitializer == null) {
			this.callInitializer = callInitializer;
		} else if (callInitializer == null) {
			this.callInitializer = null;
		} else {
			throw new IOException("Already calling");
		}
	}
	public List<CallManager> getConnected() {
		// A read-only view backed by the live list, so later joins and leaves show through it.
		return Collections.unmodifiableList(connectedUserList);
	}
	public void sendMessage(String string) {
		try {
			broadcastPacket(new Packet7Message(string), ACKNOWLEDGE, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
