/*
 * Ends a call using no payload at all: readIn and writeOut do nothing, so toBytes returns an empty
 * array and the opcode alone carries the meaning.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public class Packet8EndCall extends DataPacket {

	@Override
	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {}

	@Override
	public void writeOut(DataOutputStream out) throws IOException {}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet8EndCall();
	}

}
