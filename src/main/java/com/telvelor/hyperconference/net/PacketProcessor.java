package com.telvelor.hyperconference.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for the UDP protocol. Each datagram starts with a 16-bit word holding a 12-bit opcode above
 * 4 flag bits, then a 16-bit order. Subclasses handle everything after this 4-byte header.
 */
public abstract class PacketProcessor implements Runnable {

	// This socket is mainly for receiving packets, its where packets will
	// typically be read from
	protected DatagramSocket socket;

	// This socket DEFAULTS to same socket as above, but if we are using
	// multiple
	// ports this will be the one that sends the sockets
	protected DatagramSocket sendSocket;

	/**
	 * Reused for every receive. process() must copy anything it keeps, because the next datagram
	 * overwrites these bytes.
	 */
	byte[] datagramBuffer;

	public PacketProcessor(DatagramSocket socket, int datagramBufferSize) {
		// One socket does both receiving and sending.
		this(socket, socket, datagramBufferSize);
	}

	/**
	 * 
	 * @param recvSocket
	 *            The socket to listen for packets from
	 * @param sendSocket
	 *            The socket to send packets from. Packets will be sent to the
	 *            destination provided directly.
	 */
	public PacketProcessor(DatagramSocket recvSocket, DatagramSocket sendSocket, int datagramBufferSize) {
		this.socket = recvSocket;
		this.sendSocket = sendSocket;
		this.datagramBuffer = new byte[datagramBufferSize];
	}

	// an executor service for scheduled packet resends
	private ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(16);

	/**
	 * What is known of one sender: every host counts its own orders from 0.
	 */
	private static class Sender {
		/**
		 * Orders of ACKNOWLEDGE packets already taken in. A resent copy is acknowledged again but
		 * not processed a second time.
		 */
		PacketIDBuffer<Short> packetBuffer = new PacketIDBuffer<Short>(256);
		short lastOrder;
	}

	private Map<SocketAddress, Sender> senders = new ConcurrentHashMap<SocketAddress, Sender>();
	/**
	 * Pending resend tasks keyed by the order as a short, so they match the order read back from
	 * an acknowledgement.
	 */
	private Map<Short, ScheduledFuture<?>> resendTasks = new ConcurrentHashMap<Short, ScheduledFuture<?>>();
	/**
	 * Each send takes the next value, masked to 16 bits in sendPacketData.
	 */
	private AtomicInteger orderCounter = new AtomicInteger(0);

	/**
	 * The thread this instance of PacketProcessor runs in.
	 */
	private Thread parentThread = null;

	/**
	 * 0x1 in the flags field Wait for an acknowledge packet to be sent, and
	 * hold the packet in the acknowledgment buffer. Auto-resend the packet
	 * every second until an acknowledge packet is received. After 20 tries
	 * fail, it will count as an acknowlegment failure.
	 */
	public static final byte ACKNOWLEDGE = 0x1;

	/**
	 * 0x2 in the flags field Incoming packets must have an order >= the current
	 * order and out-of-order incoming packets will not be processed.
	 */
	public static final byte ORDERED = 0x02;

	private volatile boolean online = false;

	/**
	 * Process a received packet. First a flag check will be performed.
	 * 
	 * @param packet
	 *            The packet to be processed
	 */
	public void processPacket(DatagramPacket packet) {
		try {
			// Bounded to the received length, since the shared buffer is usually larger than the
			// datagram.
			DataInputStream bais = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
			// A datagram under 4 bytes throws EOFException here. It is caught below and the packet
			// is dropped.
			short opcode = bais.readShort();
			// Example: header 0x0071 gives flags 1 (ACKNOWLEDGE) and opcode 7.
			byte flags = (byte) (opcode & 0xF);
			// The shift sign-extends the promoted short. The mask drops those bits and leaves
			// 0..4095.
			opcode = (short) ((opcode >> 4) & 0xFFF);
			short order = bais.readShort();
			// Opcode 1 is the acknowledgement. Its order names our sent packet whose resends must
			// stop, and it never reaches process().
			if (opcode == 0x1) {
				ScheduledFuture<?> task = resendTasks.remove(order);
				if (task != null) {
					task.cancel(false);
				}
				return;
			}
			// A sender's first packet starts its window.
			Sender sender = senders.get(packet.getSocketAddress());
			if (sender == null) {
				sender = new Sender();
				sender.lastOrder = order;
				senders.put(packet.getSocketAddress(), sender);
			}
			// if we are bufferable we put into the buffer
			if ((flags & ACKNOWLEDGE) > 0) {
				// Every copy is acknowledged, duplicates included, so a lost acknowledgement is
				// covered by the sender's next resend. Flags 0 keep the acknowledgement itself
				// from being acknowledged.
				sendPacketData(packet.getSocketAddress(), 1, 0, order, null);
				System.out.println("Acknowledge packet " + opcode + " with order " + order);

				// Already handled; return so the subclass sees each acknowledged packet once.
				if (sender.packetBuffer.has(order)) {
					if ((short) (order - sender.lastOrder) > 0) {
						sender.lastOrder = order;
					}
					return;
				}

				sender.packetBuffer.push(order);
			}

			if ((flags & ORDERED) > 0) {
				if (packetTooOld(order, sender.lastOrder)) {
					return;
				}
			}

			if ((short) (order - sender.lastOrder) > 0) {
				sender.lastOrder = order;
			}

			// the header is two shorts (4 bytes)
			process(packet, opcode, bais, packet.getLength() - 4);

		} catch (IOException e) {
			// Header or subclass read errors drop only this packet; the receive loop continues.
			e.printStackTrace();
		}
	}

	/**
	 * Start receiving data in the underlying socket. If it is already receiving
	 * then it will do nothing
	 */
	public void startRecv() {
		// parentThread is never reset, so once started this also returns after stopRecv.
		if (online || parentThread != null) {
			return;
		}
		online = true;
		parentThread = new Thread(this);
		parentThread.start();
	}

	public void stopRecv() {
		online = false;
		if (parentThread != null) {
			// The loop sees online cleared only after the current receive returns, for example on
			// a socket timeout or close.
			parentThread.interrupt();
		}
	}

	// loop to receive packets
	public void run() {
		while (online && socket != null) {
			try {
				// A fresh packet each pass resets its length to the full buffer. receive() shrinks
				// it to the datagram size.
				DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);
				try {
					// Timeouts happen only if the socket has SO_TIMEOUT set. They are ignored so
					// the loop can recheck online.
					socket.receive(packet);
					processPacket(packet);
				} catch (SocketTimeoutException e) {

				}
			} catch (IOException ex) {
				// A closed socket fails every receive at once; false stops the loop.
				if (!socketRecvError(ex)) {
					break;
				}
			}
		}
	}

	/**
	 * The packet counts as too old unless its order is at most 4095 ahead of
	 * the last order. Order difference is calculated with rollover, so orders
	 * behind the last order wrap around and are too old as well.
	 * 
	 * @param order
	 *            The order of the incoming packet
	 * @param lastOrder
	 *            The last order taken in from the same sender
	 * @return true if the packet should be dropped
	 */
	private boolean packetTooOld(short order, short lastOrder) {
		// Example: lastOrder 10. Order 5 gives 65531 and is dropped, order 10 gives 0 and is kept,
		// order 4106 gives 4096 and is dropped. With lastOrder -6, order 3 gives 9 and is kept
		// across the wrap.
		if (((order - lastOrder) & 0xFFFF) > 4095) {
			return true;
		}
		return false;
	}

	/**
	 * Drops what is known of a sender whose call ended, so that a copy that restarts and counts from
	 * 0 again is taken afresh.
	 */
	protected void forgetSender(SocketAddress address) {
		senders.remove(address);
	}

	/**
	 * Process the packet in this subclass.
	 * 
	 * @param packet
	 *            The packet data
	 * @param opcode
	 *            The packet's op code
	 * @param in
	 *            A data stream of the data in the packet
	 * @param dataLength
	 *            Length of just the raw data contained within the packet
	 * @throws IOException
	 */
	protected abstract void process(DatagramPacket packet, short opcode, DataInputStream in, int dataLength) throws IOException;

	/**
	 * 
	 * @param ex
	 *            The IOException that caused an error.
	 * @return true if you want to continue receiving, false to stop
	 */
	protected abstract boolean socketRecvError(IOException ex);

	/**
	 * Send the packet
	 * 
	 * @param dest
	 *            The SocketAddress of the target
	 * @param opcode
	 *            op code to send as the header
	 * @param flags
	 *            The flags for how the packet should be handled
	 * @param data
	 *            The raw data to be sent
	 * @throws IOException
	 */
	public void sendPacketData(SocketAddress dest, int opcode, int flags, byte[] data) throws IOException {
		// The low 16 bits keep counting across int overflow: 0x7FFFFFFF gives 65535 and the next
		// value gives 0.
		sendPacketData(dest, opcode, flags, orderCounter.getAndIncrement() & 0xFFFF, data);
	}

	/**
	 * Send the packet with an explicitly given order.
	 */
	private void sendPacketData(SocketAddress dest, int opcode, int flags, int order, byte[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Example: opcode 7, flags 1 gives 0x0071. Opcode bits above 12 fall outside the 16 bits
		// written.
		dos.writeShort((opcode << 4) | (flags & 0xF));
		// Values above 32767 are read back by readShort as negative.
		dos.writeShort(order);
		if (data != null) {
			dos.write(data);
		}
		dos.close();
		byte[] packet = baos.toByteArray();
		final DatagramPacket sendPacket = new DatagramPacket(packet, packet.length, dest);
		if ((flags & ACKNOWLEDGE) > 0) {
			// First resend comes one second after the initial send, then one every second.
			ScheduledFuture<?> future = executor.scheduleAtFixedRate(new Runnable() {
				int attempts = 0;

				@Override
				public void run() {
					try {
						attempts++;
						// The 21st run, about 21 seconds after sending, cancels this task and
						// reports failure instead of sending again.
						if (attempts > 20) {
							internalAcknowledgeFailed((short) opcode, (short) order, sendPacket);
							return;
						}
						System.out.println("Resending packet " + opcode + " with order " + order);
						sendSocket.send(sendPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 1, 1, TimeUnit.SECONDS);
			// Example: order 40000 is stored as (short) -25536, the same value readShort yields
			// from the echoed acknowledgement.
			resendTasks.put((short) order, future);
		}
		// Sent once the resend task is registered, so that an early acknowledgement finds it.
		sendSocket.send(sendPacket);
	}

	/**
	 * cancel(false) does not interrupt the current run, which is usually the caller itself.
	 */
	private final void internalAcknowledgeFailed(short opcode, short order, DatagramPacket datagram) {
		ScheduledFuture<?> task = resendTasks.remove(order);
		if (task != null) {
			task.cancel(false);
		}
		acknowledgeFailed(opcode, order, datagram);
	}

	/**
	 * Handle failure to acknowledge a packet
	 * 
	 * @param opcode
	 * @param order
	 * @param datagram
	 */
	protected abstract void acknowledgeFailed(short opcode, short order, DatagramPacket datagram);

	/**
	 * Shutdown the packet processor
	 * 
	 * @param closeSocket
	 *            true if the socket should be closed as well
	 */
	public void shutdown(boolean closeSocket) {
		// Only the receive socket is closed; a separate send socket stays open.
		if (closeSocket)
			socket.close();
		// Pending resends are dropped without calling acknowledgeFailed.
		executor.shutdownNow();
	}
}
