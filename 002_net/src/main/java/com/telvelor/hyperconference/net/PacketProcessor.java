/*
 * Gives a UDP socket a small reliability layer. Each datagram starts with a 4-byte header: a short
 * holding the opcode shifted left by four with four flag bits below it, then a short order number.
 * A thread started by startRecv receives into one shared buffer and runs processPacket, which
 * answers ACKNOWLEDGE packets with an opcode-1 reply, drops duplicates and, for ORDERED packets,
 * stale orders, then passes the payload to the subclass's process. Sends marked ACKNOWLEDGE are
 * resent on a scheduler until that reply cancels them or the attempts run out and
 * acknowledgeFailed is called.
 */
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

public abstract class PacketProcessor implements Runnable {
	protected DatagramSocket socket, sendSocket;
	/**
	 * Reused for every receive, which works because each packet is fully processed before the next
	 * receive overwrites it.
	 */
	byte[] datagramBuffer;

	public PacketProcessor(DatagramSocket socket, int datagramBufferSize) {
		this(socket, socket, datagramBufferSize);
	}
	public PacketProcessor(DatagramSocket recvSocket, DatagramSocket sendSocket, int datagramBufferSize) {
		this.socket = recvSocket;
		this.sendSocket=sendSocket;
		this.datagramBuffer=new byte[datagramBufferSize];
	}

	private ScheduledExecutorService executor=new ScheduledThreadPoolExecutor(16);
	// Every host counts its own orders from 0, so each sender has its own buffer and window.
	private static class Sender {
		/**
		 * Holds recent acknowledged orders, up to 256, so a resent duplicate can be recognised
		 * through has and push.
		 */
		PacketIDBuffer<Short> packetBuffer=new PacketIDBuffer<Short>(256);
		short lastOrder;
	}
	private Map<SocketAddress, Sender> senders=new ConcurrentHashMap<SocketAddress, Sender>();
	/**
	 * Keyed by order alone; orders come from one counter shared by all addresses, so a key repeats
	 * only after 65536 sends.
	 */
	private Map<Short, ScheduledFuture<?>> resendTasks=new ConcurrentHashMap<Short, ScheduledFuture<?>>();
	private AtomicInteger orderCounter=new AtomicInteger(0);
	
	private Thread parentThread=null;
	public final static byte ACKNOWLEDGE=0b00000001;
	public final static byte ORDERED	=0b00000010;
	
	private volatile boolean online=false;

	public void processPacket(DatagramPacket packet) {
		try {
			DataInputStream input=new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
			short opcode=input.readShort();
			byte flags=(byte)((opcode) & 0b00001111);
			// Example: a first short of 0x0031 gives flags 1 (ACKNOWLEDGE) and opcode 3.
			opcode=(short)(((opcode >> 4)) & 4095);
			short order=input.readShort();
			// Opcode 1 is an acknowledgement whose order field names the order being confirmed, so
			// the matching resend stops.
			if(opcode==1) {
				ScheduledFuture<?> task=resendTasks.remove(order);
				if(task!=null) {
					task.cancel(false);
				}
				return;
			}
			Sender sender=senders.get(packet.getSocketAddress());
			// The first packet seen from an address sets its window, whatever its order.
			if(sender==null) {
				sender=new Sender();
				sender.lastOrder=order;
				senders.put(packet.getSocketAddress(), sender);
			}
			if((flags & ACKNOWLEDGE) > 0) {
				// The acknowledgement goes out even for a duplicate, since the earlier one may
				// have been lost.
				sendPacketData(packet.getSocketAddress(), 1, 0, order, null);
				if(sender.packetBuffer.has(order)) {
					//Got good packet but already processed it
					if((short)(order - sender.lastOrder) > 0) sender.lastOrder=order;
					return;
				}
				sender.packetBuffer.push(order);
			}
			if((flags & ORDERED) > 0) {
				// Example: with lastOrder 100, order 99 masks to 65535 and is dropped, while
				// orders 100 through 4195 pass.
				if(packetTooOld(order, sender.lastOrder)) {return;}
			}
			// The signed short difference handles wrap-around: with lastOrder 65535, order 0 gives
			// a difference of 1 and becomes the new last order.
			if((short)(order - sender.lastOrder) > 0) sender.lastOrder=order;
			
			
			this.process(packet, opcode, input, packet.getLength()-4);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void startRecv() {
		// parentThread is never cleared, so after stopRecv a second start does nothing.
		if(online || parentThread != null) return;
		online=true;
		parentThread=new Thread(this);
		parentThread.start();
	}
	
	public void stopRecv() {
		this.online=false;
		if(parentThread!=null) {
			// The loop ends once the current receive returns or times out and online is seen as
			// false.
			parentThread.interrupt();
		}
	}

	@Override
	public void run() {
		// Timeouts are swallowed so the loop can recheck online; other errors go to
		// socketRecvError.
		while(online && socket!=null) {
			try {
				DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);
				try {
					socket.receive(packet);
					processPacket(packet);
				} catch(SocketTimeoutException e) {}
			} catch(IOException ex) {
				if(!this.socketRecvError(ex)) break;
			}
		}
	}
	
	private boolean packetTooOld(short order, short lastOrder) {
		if(((order-lastOrder) & 0xFFFF) > 4095) {
			//Too far from the last order, discard
			return true;
		}
		return false;
	}

	// A call that ended forgets its sender, so a copy that restarts counting from 0 is taken afresh.
	protected void forgetSender(SocketAddress address) {
		senders.remove(address);
	}

	protected abstract void process(DatagramPacket packet, short opcode, DataInputStream in, int streamLength) throws IOException;

	/**
	 * Called when receiving from the socket fails; false stops the receive loop.
	 */
	protected abstract boolean socketRecvError(IOException ex);
	
	public void sendPacketData(SocketAddress address, int opcode, int flags, byte[] bytes) throws IOException {
		// Each send takes the next order, kept to 16 bits.
		sendPacketData(address, opcode, flags, orderCounter.getAndIncrement()&0xFFFF, bytes);
	}
	
	private void sendPacketData(SocketAddress address, int opcode, int flags, int order, byte[] bytes) throws IOException {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		dos.writeShort(((opcode << 4) | (flags & 0b00001111)));
		dos.writeShort(order);
		if(bytes!=null) dos.write(bytes);
		dos.close();
		byte[] packet=baos.toByteArray();
		final DatagramPacket sendPacket = new DatagramPacket(packet, packet.length, address);
		if((flags & ACKNOWLEDGE) > 0) {
			// The first resend comes two seconds after sending, then one every two seconds; runs 1
			// to 5 resend and the sixth, about twelve seconds in, reports failure instead, giving
			// six sends in all.
			ScheduledFuture<?> future=executor.scheduleAtFixedRate( new Runnable() {
				int attempts=0;

				@Override
				public void run() {
					try {
						attempts++;
						if(attempts > 5) {
							PacketProcessor.this.internalAcknowledgeFailed((short)opcode, (short)order, sendPacket);
							return;
						}
						sendSocket.send(sendPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 2, 2, TimeUnit.SECONDS);
			resendTasks.put((short)order, future);
		}
		// After the resend task is registered, so that an early acknowledgement finds it
		sendSocket.send(sendPacket);
	}
	
	private final void internalAcknowledgeFailed(short opcode, short order, DatagramPacket datagram) {
		// Cancelling here keeps the repeating task from calling the failure hook again.
		ScheduledFuture<?> task=resendTasks.remove(order);
		if(task!=null) {
			task.cancel(false);
		}
		this.acknowledgeFailed(opcode, order, datagram);
	}

	protected abstract void acknowledgeFailed(short opcode, short order, DatagramPacket datagram);

	public void shutdown(boolean closeSocket) {
		// Closing the receive socket makes a waiting receive throw into socketRecvError;
		// shutdownNow drops every pending resend.
		if(closeSocket) socket.close();
		executor.shutdownNow();
	}
}
