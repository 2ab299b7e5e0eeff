package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.MessageService;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * An answer packet, sent back to the person who started the ring packet
 * (Packet2)
 * 
 */
public class Packet6Answer extends Packet2Ring {

	/**
	 * Same wire layout as Packet2Ring; only the ID and the handler differ.
	 */
	public Packet6Answer() {}

	public Packet6Answer(UserData user) {
		super(user);
	}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		// Overridden so the call is resolved with this typed as Packet6Answer rather than
		// Packet2Ring.
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet6Answer();
	}

}
