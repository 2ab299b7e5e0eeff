/*
 * Plays a remote peer for tests: a UDP socket on loopback sends hand-built packets to the
 * program's fixed port, while a daemon thread receives every datagram, answers those whose flags
 * ask for acknowledgement, and queues the raw bytes. Tests then take packets by opcode through
 * next or expect, which drop non-matching packets from the queue.
 */
package com.telvelor.hyperconference.net;

import static org.junit.Assert.fail;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.packet.DataPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another person's copy of the program, reduced to a socket on 127.0.0.1 that speaks the packet
 * format by hand. It acknowledges what asks for it unless told not to.
 */
public class Peer {
	public static final InetSocketAddress PROGRAM = new InetSocketAddress("127.0.0.1", 4447);

	public final DatagramSocket socket;
	public final UserData user;
	public volatile boolean acknowledge = true;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	public int lastOrder;

	public Peer(String firstName) throws IOException {
		// Port 0 lets the system pick a free port, so several peers can run at once.
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		user = new UserData(firstName, "Test", "", "", "localhost", socket.getLocalSocketAddress());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				// After close(), receive throws, the exception is ignored, and this check ends the
				// thread.
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						// Copied because the buffer is reused for the next receive.
						byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
						if ((data[1] & PacketProcessor.ACKNOWLEDGE) != 0 && acknowledge) {
							// The acknowledgement is opcode 1 with no flags and no payload,
							// echoing the order from bytes 2 and 3.
							send(1, 0, ((data[2] & 0xFF) << 8) | (data[3] & 0xFF), null);
						}
						received.add(data);
					} catch (IOException e) {
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void send(int opcode, int flags, int order, DataPacket packet) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Opcode takes the upper twelve bits and flags the low four, e.g. opcode 3, flags 0 gives
		// bytes 0x00 0x30.
		out.writeShort((opcode << 4) | flags);
		out.writeShort(order);
		if (packet != null) {
			out.write(packet.toBytes());
		}
		socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), PROGRAM));
	}

	/**
	 * The payload of the next packet with this opcode, passing over others; its order is kept in
	 * lastOrder. Null when none comes within the time.
	 */
	public DataInputStream next(int opcode, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		byte[] data;
		// Once the deadline has passed the remaining time is zero or negative, so poll returns
		// null without waiting.
		while ((data = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// Reverses the packing in send, e.g. bytes 0x00 0x30 give 0 << 4 | 3 = 3.
			if ((((data[0] & 0xFF) << 4) | ((data[1] & 0xFF) >> 4)) == opcode) {
				lastOrder = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
				return new DataInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
			}
		}
		return null;
	}

	public DataInputStream expect(int opcode) throws InterruptedException {
		DataInputStream payload = next(opcode, 5000);
		if (payload == null) {
			// fail throws, so null is never returned.
			fail(user.alias + " got no packet " + opcode);
		}
		return payload;
	}

	public void close() {
		socket.close();
	}
}
