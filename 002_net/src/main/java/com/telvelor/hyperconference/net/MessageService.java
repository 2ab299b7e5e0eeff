/*
 * Runs the call side of a UDP conference on port 4447: each datagram the base class accepts is
 * turned into a DataPacket by its opcode and handed on, while the handleDataPacket overloads act
 * on ring, hang-up, voice, answer, text, end-call and add-caller packets. Incoming rings open one
 * RingDialog per address, kept in ringing until it is answered or stopped. An outgoing call is
 * tracked by callInitializer until the callee answers or hangs up. Connected callers live in both
 * connectedUsers, for lookup by address, and connectedUserList, for sends in join order, and
 * addCaller, removeCaller and endAllCalls keep the two in step.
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
	private MainInterface mainInterface;
	/**
	 * One open ringing window per calling address, created on the event queue and removed by
	 * killRinger.
	 */
	private Map<SocketAddress, RingDialog> ringing=Collections.synchronizedMap(new HashMap<>());
	private Map<SocketAddress, CallManager> connectedUsers=Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds the same CallManagers as connectedUsers, in the order they joined.
	 */
	private List<CallManager> connectedUserList=Collections.synchronizedList(new ArrayList<>());
	/**
	 * Non-null while an outgoing call waits for an answer; set and cleared through setCaller, and
	 * cleared here when the callee answers or hangs up.
	 */
	private CallInitializer callInitializer;


	private MessageService(DatagramSocket recvSocket, DatagramSocket sendSocket) {
		super(recvSocket, sendSocket, 4096);
	}
	private MessageService(DatagramSocket socket) {
		super(socket, 4096);
	}
	public MessageService(MainInterface mainInterface) throws IOException {
		// Binds port 4447 on all interfaces and uses that one socket for both receiving and
		// sending.
		this(new DatagramSocket(4447, InetAddress.getByName("0.0.0.0")));
		this.mainInterface=mainInterface;
		// The one-second timeout lets the receive loop wake up and see that it was stopped.
		socket.setSoTimeout(1000);
	}

	@Override
	protected void process(DatagramPacket packet, short opcode, DataInputStream in, int streamLength)
			throws IOException {
		// An opcode with no packet type gets an unacknowledged Reject back naming that opcode.
		DataPacket dataPacket=DataPacket.getPacket(opcode);
		if(dataPacket == null) {
			this.sendPacket(packet.getSocketAddress(), new Packet5Reject(opcode), 0);
			return;
		}
		CallManager callManager=connectedUsers.get(packet.getSocketAddress());
		// Any packet from a connected caller counts as a keep-alive, whatever its type.
		if(callManager!=null) {
			callManager.callKeepAlive();
		}
		// streamLength is the payload size left after the 4-byte header.
		dataPacket.readIn(packet, in, streamLength);
		dataPacket.processPacket(this, packet, opcode);
	}

	@Override
	protected boolean socketRecvError(IOException ex) {
		// Any receive error other than a timeout ends the receive loop.
		return false;
	}

	public void handleDataPacket(DataPacket datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
		//Reject unhandled packet types back to the sender
		this.sendPacket(parentDatagram.getSocketAddress(), new Packet5Reject(opcode), 0);
	}

	
	public void handleDataPacket(Packet2Ring datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
		// While an outgoing call is pending, any incoming ring is answered with BUSY and no window
		// opens.
		if(callInitializer!=null) {
			this.sendPacket(parentDatagram.getSocketAddress(), new Packet3HangUp(Packet3HangUp.BUSY), 0);
		} else {
			setRingDialog(datapacket.getUserData(parentDatagram.getSocketAddress()));
		}
	}
	
	public void handleDataPacket(Packet3HangUp datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
		// No hang-up is sent back, since the peer has already ended the call.
		CallManager callManager=removeCaller(parentDatagram.getSocketAddress(), false);
		if(callManager!=null) {
			showMessage(callManager.toString()+" hung up.", "Call Ended");
			mainInterface.notifyCallersChanged();
		} else {
			// A hang-up from someone not connected only matters if it comes from the address being
			// called; the reason picks the sound and message, and any other reason closes the
			// pending call silently.
			if(callInitializer!=null&&parentDatagram.getSocketAddress().equals(callInitializer.getAddress())) {
				callInitializer.stopCalling();
				callInitializer=null;
				if(datapacket.getReason()==Packet3HangUp.HANGUP) {
					SfxPlayer.rplay("/hup.wav");
					showMessage("User hung up.", "Call Not Accepted");
				} else if(datapacket.getReason()==Packet3HangUp.BUSY){
					SfxPlayer.rplay("/bsy.wav", 2);
					showMessage("User is busy.", "Call Not Accepted");
				}
			}
		}
	}
	// Shown from the event queue, so that the receive thread goes on while the message is open
	private void showMessage(final String message, final String title) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(mainInterface, message, title, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
	/**
	 * Clears every trace of an address: its ringing window, its order tracking, and its
	 * CallManager in both map and list. Returns the removed manager, or null if the address was
	 * not connected; with sendHangup true the hang-up is sent even then.
	 */
	public CallManager removeCaller(SocketAddress address, boolean sendHangup) {
		killRinger(address);
		forgetSender(address);
		CallManager callManager=connectedUsers.remove(address);
		if(callManager!=null) {
			connectedUserList.remove(callManager);
			callManager.destroy();
		}
		if(sendHangup) {
			try {
				this.sendPacket(address, new Packet3HangUp(), ACKNOWLEDGE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return callManager;
	}

	public void handleDataPacket(Packet4VoiceData datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
		CallManager callManager=connectedUsers.get(parentDatagram.getSocketAddress());
		// Voice from an address that is not connected is dropped.
		if(callManager != null) {
			callManager.voice(datapacket.getVoiceData());
		}
		
	}

	public void handleDataPacket(Packet5Reject datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
	}

	public void handleDataPacket(Packet6Answer datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
		// An answer only counts if it comes from the address being called. The AddCaller broadcast
		// runs before addCaller, so it reaches only the callers already in the call.
		if(callInitializer != null) {
			if(parentDatagram.getSocketAddress().equals(callInitializer.getAddress())) {
				callInitializer.stopCalling();
				callInitializer=null;
				broadcastPacket(new Packet9AddCaller(datapacket.getUserData(parentDatagram.getSocketAddress())), ACKNOWLEDGE, parentDatagram.getSocketAddress());
				addCaller(datapacket.getUserData(parentDatagram.getSocketAddress()));
			}
		}
	}

	public void handleDataPacket(Packet7Message datapacket, DatagramPacket parentDatagram, short opcode) throws IOException {
		CallManager user=connectedUsers.get(parentDatagram.getSocketAddress());
		if(user!=null) {
			mainInterface.messageRecieved(user.getUserData(), datapacket.getMessage());
		}
	}

	public void handleDataPacket(Packet8EndCall datapacket, DatagramPacket parentDatagram, short opcode)
			throws IOException {
		// Only a connected caller may end the call, and its request ends the call with everyone.
		if(connectedUsers.containsKey(parentDatagram.getSocketAddress())) {
			this.endAllCalls();
		}
	}

	public void handleDataPacket(Packet9AddCaller datapacket, DatagramPacket parentDatagram, short opcode)
			throws IOException {
		// A connected caller introduces a new member, who is added straight away without ringing.
		if(connectedUsers.containsKey(parentDatagram.getSocketAddress())) {
			this.addCaller(datapacket.getUserData());
		}
	}

	public void endAllCalls() {
		// Runs once per caller and always takes index 0, so with three callers i goes 2, 1, 0 and
		// the list ends empty; each caller gets an acknowledged hang-up. The sound and the notice
		// follow even when nobody was connected.
		for(int i=connectedUserList.size()-1;i>=0;i--) {
			CallManager user=connectedUserList.remove(0);
			user.destroy();
			connectedUsers.remove(user.getUserData().address);
			forgetSender(user.getUserData().address);
			try {
				this.sendPacket(user.getUserData().address, new Packet3HangUp(), ACKNOWLEDGE);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		SfxPlayer.rplay("/hup.wav");
		mainInterface.notifyCallersChanged();
	}

	public void broadcastPacket(DataPacket packet, int flags, SocketAddress exclude) throws IOException {
		// A copy: the microphone thread sends while calls are added and removed on others
		for(CallManager user : connectedUserList.toArray(new CallManager[0])) {
			SocketAddress send=user.getUserData().address;
			// A null exclude matches no address, so every caller is sent to; each send takes its
			// own order number.
			if(!send.equals(exclude)) {
				this.sendPacket(send, packet, flags);
			}
		}
	}
	public void sendPacket(SocketAddress address, DataPacket packet, int flags) throws IOException {
		this.sendPacketData(address, packet.getID(), flags, packet.toBytes());
	}
	
	public void ringStopped(SocketAddress address) {
		killRinger(address);
	}

	public void addCaller(UserData userData) {
		// The CallManager is started before it is put in the map and list, so lookups never find
		// one that is not yet initialised.
		CallManager callManager=new CallManager(this, userData);
		callManager.init();
		SfxPlayer.rplay("/pup.wav");
		connectedUsers.put(userData.address, callManager);
		connectedUserList.add(callManager);
		// Closes any ringing window for the new caller, since a joined call needs no answer.
		killRinger(userData.address);
		mainInterface.notifyCallersChanged();
	}
	
	public void acceptCall(UserData userData) {
		try {
			// The answer carries this user's data, then the other callers hear of the new member;
			// the caller is added even if sending failed.
			this.sendPacket(userData.address, new Packet6Answer(mainInterface.getCurrentUser()), ACKNOWLEDGE);
			this.broadcastPacket(new Packet9AddCaller(userData), ACKNOWLEDGE, userData.address);
		} catch (IOException e) {
			e.printStackTrace();
		}
		addCaller(userData);
	}

	private void killRinger(SocketAddress address) {
		RingDialog dialog=ringing.remove(address);
		System.out.println("Dialog is "+dialog);
		if(dialog!=null) dialog.stopDialog();
	}

	private void setRingDialog(UserData userData) {
		// A repeated ring from an address with an open window rings it again; rings from a
		// connected caller are ignored.
		if(ringing.containsKey(userData.address)) {
			ringing.get(userData.address).ring();
		} else if(!connectedUsers.containsKey(userData.address)) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// A second ring that came before this ran finds the window already made
					if(ringing.containsKey(userData.address)) return;
					RingDialog ringDialog=new RingDialog(MessageService.this, userData);
					ringing.put(userData.address, ringDialog);
					ringDialog.startDialog();
					ringDialog.ring();
				}
			});
		}
	}
	public void timedOut(SocketAddress address) {
		// A timed-out caller is dropped and sent a hang-up.
		this.removeCaller(address, true);
	}
	public boolean sendVoicePacket(byte[] buffer) {
		Packet4VoiceData packet=new Packet4VoiceData(buffer);
		try {
			// Voice is ORDERED but not acknowledged, so the receiver drops stale frames instead of
			// waiting for resends. A failed send throws out of the loop, so callers after it miss
			// this frame and false is returned.
			this.broadcastPacket(packet, ORDERED, null);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public void setCaller(SocketAddress address, CallInitializer callInitializer) throws IOException {
		// With no call pending, the given initializer is stored; with one pending, null clears it
		// and anything else throws. So setCaller(a, x) then setCaller(a, y) throws "Already
		// calling", while setCaller(a, null) ends the pending call.
		if(this.callInitializer==null) {
			this.callInitializer=callInitializer;
		} else {
			if(callInitializer!=null) throw new IOException("Already calling");
			this.callInitializer=null;
		}
	}
	/**
	 * Any acknowledged packet that goes unconfirmed through every resend drops its peer as a
	 * caller and closes its ringing window.
	 */
	@Override
	protected void acknowledgeFailed(short opcode, short order, DatagramPacket datagram) {
		// Only a caller still connected is sent a hang-up, so a failed hang-up is not sent again
		this.removeCaller(datagram.getSocketAddress(), connectedUsers.containsKey(datagram.getSocketAddress()));
	}
	public List<CallManager> getConnected() {
		// A read-only view of the live list, not a copy, so it changes as callers join and leave.
		return Collections.unmodifiableList(connectedUserList);
	}
	public void sendMessage(String text) {
		try {
			// Text is acknowledged, so each caller is resent it until it confirms.
			broadcastPacket(new Packet7Message(text), ACKNOWLEDGE, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
