/*
 * Carries one text message as a length-prefixed UTF-8 string.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public class Packet7Message extends DataPacket {

	private String message;

	public Packet7Message() {
	}

	public Packet7Message(String message) {
		// A null message is kept as is, and writeOut then throws IOException from writeString.
		this.message = message;
	}

	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {
		// The message is limited to 65535 encoded bytes by the two-byte length.
		this.message = readString(in);
	}

	public void writeOut(DataOutputStream out) throws IOException {
		writeString(message, out);
	}

	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet7Message();
	}

	public String getMessage() {
		return message;
	}
}
