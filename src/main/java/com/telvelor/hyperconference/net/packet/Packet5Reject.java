/*
 * Names an opcode that the sender refused, as a single signed 16-bit value and nothing else.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public class Packet5Reject extends DataPacket {
	
	short rejectedOpcode;
	
	public Packet5Reject() {}
	
	public Packet5Reject(short opcode) {
		this.rejectedOpcode = opcode;
	}

	@Override
	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {
		// Read with readShort to match writeOut's writeShort, so every value round-trips
		// unchanged.
		rejectedOpcode = in.readShort();
	}

	@Override
	public void writeOut(DataOutputStream out) throws IOException {
		out.writeShort(rejectedOpcode);
	}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet5Reject();
	}

	
	
}
