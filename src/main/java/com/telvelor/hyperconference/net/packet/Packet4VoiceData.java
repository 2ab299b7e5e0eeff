/*
 * Carries raw voice bytes with no length prefix, so the payload length itself marks where the
 * audio ends.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Represents voice data being sent across the network
 *
 */
public class Packet4VoiceData extends DataPacket {
	public static final short DEFAULT_VOICE_SIZE = 2048;
	
	/**
	 * Raw voice data
	 */
	byte[] voiceData;
	
	public Packet4VoiceData() {}
	
	/**
	 * The caller's array is stored by reference, so later changes to it show up in what writeOut
	 * sends.
	 */
	public Packet4VoiceData(byte[] buffer){
		voiceData = buffer;
	}

	@Override
	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {
		// dataLength is the datagram length minus the 4-byte header, so a 2052-byte datagram
		// yields 2048 voice bytes.
		this.voiceData = new byte[dataLength];
		in.readFully(voiceData);
	}

	@Override
	public void writeOut(DataOutputStream out) throws IOException {
		out.write(voiceData);
	}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet4VoiceData();
	}
	
	public byte[] getVoiceData(){
		return voiceData;
	}

}
