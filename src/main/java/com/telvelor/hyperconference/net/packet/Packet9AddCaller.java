/*
 * Extends the ring packet with the network address of a caller to add, written after the five
 * identity strings. The address is a type byte, then for INET the port, the address length and the
 * raw address bytes.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class Packet9AddCaller extends Packet2Ring {

	// Address types
	public static final byte INET = 1;

	private SocketAddress socketAddress;

	public Packet9AddCaller() {
	}

	public Packet9AddCaller(Packet2Ring ringPacket, SocketAddress address) {
		// The ring packet's identity is copied with the given address, and the same address is
		// kept for writeOut.
		super(ringPacket.getUserData(address));
		socketAddress = address;
	}

	public Packet9AddCaller(UserData userData) {
		super(userData);
		socketAddress = userData.address;
	}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet9AddCaller();
	}

	@Override
	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {
		super.readIn(parentPacket, in, dataLength);
		byte type = in.readByte();
		switch (type) {
		case INET:
			// Read as unsigned, so ports from 0 to 65535 come back as written.
			int port = in.readUnsignedShort();
			// The byte count is read from the data: 4 for IPv4, 16 for IPv6, and getByAddress
			// throws UnknownHostException for any other length.
			byte[] addressBytes = new byte[in.readUnsignedShort()];
			in.readFully(addressBytes);
			socketAddress = new InetSocketAddress(InetAddress.getByAddress(addressBytes), port);
			break;
		// An unrecognised type byte leaves the address null and reads no more bytes.
		default:
			// unknown
			this.socketAddress = null;
		}
	}

	@Override
	public void writeOut(DataOutputStream out) throws IOException {
		super.writeOut(out);
		// An address that is not an InetSocketAddress, including null, writes no type byte or
		// address fields at all.
		if (this.socketAddress instanceof InetSocketAddress) {
			InetSocketAddress iadd = (InetSocketAddress) this.socketAddress;
			byte[] addressBytes = iadd.getAddress().getAddress();
			int port = iadd.getPort();
			out.writeByte(INET);
			out.writeShort(port);
			out.writeShort(addressBytes.length);
			out.write(addressBytes);
		}
	}

	/**
	 * Uses the address carried in the packet, not the sender of the datagram.
	 */
	public UserData getUserData() {
		return getUserData(socketAddress);
	}
}
