/*
 * Signals that the other side is ending the call, with a one-byte reason as its whole payload.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * This packet can be sent to indicate user is hanging up.
 *
 */
public class Packet3HangUp extends DataPacket {
	public static final byte HANGUP = 0;
	public static final byte BUSY = 1;
	
	/**
	 * A packet built with no argument sends HANGUP.
	 */
	private byte reason = HANGUP;
	
	public Packet3HangUp(){}
	
	public Packet3HangUp(byte reason){
		this.reason = reason;
	}

	@Override
	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {
		// Any byte value is accepted, not only HANGUP or BUSY, so code reading getReason sees
		// whatever the sender put there.
		this.reason = in.readByte();
	}

	@Override
	public void writeOut(DataOutputStream out) throws IOException {
		out.writeByte(reason);
	}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet3HangUp();
	}

	public byte getReason(){
		return reason;
	}

}
