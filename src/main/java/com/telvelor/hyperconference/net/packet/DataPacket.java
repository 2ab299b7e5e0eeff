/*
 * Keeps a two-way registry between packet classes and 16-bit ids, filled once by the static block,
 * and turns payloads into bytes and back. Each registered object is a prototype: getPacket returns
 * a new empty copy through newInstance, which the caller fills with readIn. Sending goes the other
 * way, through getID and toBytes, which calls writeOut.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.net.MessageService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.HashMap;

public abstract class DataPacket {

	private static final HashMap<Class<? extends DataPacket>, Short> packetToId = new HashMap<Class<? extends DataPacket>, Short>();
	private static final HashMap<Short, DataPacket> idToPacket = new HashMap<Short, DataPacket>();

	// register packets
	static {
		// A duplicate id or class makes registerPacket throw, which fails class initialization
		// with ExceptionInInitializerError, so each id and each class may appear once.
		registerPacket((short) 2, new Packet2Ring());
		registerPacket((short) 3, new Packet3HangUp());
		registerPacket((short) 4, new Packet4VoiceData());
		registerPacket((short) 5, new Packet5Reject());
		registerPacket((short) 6, new Packet6Answer());
		registerPacket((short) 7, new Packet7Message());
		registerPacket((short) 8, new Packet8EndCall());
		registerPacket((short) 9, new Packet9AddCaller());
	}

	private static void registerPacket(short id, DataPacket packet) {
		Class<? extends DataPacket> packetClass = packet.getClass();
		// Id 1 is refused because PacketProcessor treats opcode 1 as an acknowledgement and
		// returns before a payload is handled.
		if (id == 1) {
			throw new IllegalArgumentException("Cannot use reserved ACKNOWLEDGE PacketID 1");
		}
		if (idToPacket.containsKey(id)) {
			throw new IllegalStateException("Duplicate packet id: " + id);
		}
		if (packetToId.containsKey(packetClass)) {
			throw new IllegalStateException("Duplicate registration for: " + packetClass.getName());
		}
		packetToId.put(packetClass, id);
		idToPacket.put(id, packet);
	}

	public static DataPacket getPacket(short id) {
		DataPacket packet = idToPacket.get(id);
		if (packet == null) {
			return null;
		}
		// A fresh object each call, so the stored prototype itself is not filled by readIn.
		return packet.newInstance();
	}

	public short getID() {
		// A class that was never registered finds no id, and unboxing the null Short throws
		// NullPointerException.
		return packetToId.get(this.getClass());
	}

	abstract public DataPacket newInstance();

	abstract public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException;

	abstract public void writeOut(DataOutputStream out) throws IOException;

	public abstract void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException;

	public static String readString(DataInputStream in) throws IOException {
		// The format is an unsigned 16-bit byte count followed by that many UTF-8 bytes; readFully
		// throws EOFException if the packet ends sooner.
		int length = in.readUnsignedShort();
		byte[] stringBytes = new byte[length];
		in.readFully(stringBytes);
		return new String(stringBytes, "UTF-8");
	}

	public static void writeString(String string, DataOutputStream out) throws IOException {
		if (string == null) {
			throw new IOException("String cannot be null");
		}
		byte[] stringBytes = string.getBytes("UTF-8");
		// The limit counts encoded bytes, not characters: 40000 two-byte characters make 80000
		// bytes and are refused, because writeShort would keep only the low 16 bits of the length.
		if (stringBytes.length > 65535) {
			throw new IOException("String too long: " + stringBytes.length);
		}
		out.writeShort(stringBytes.length);
		out.write(stringBytes);
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		writeOut(out);
		out.close();
		return baos.toByteArray();
	}

}
