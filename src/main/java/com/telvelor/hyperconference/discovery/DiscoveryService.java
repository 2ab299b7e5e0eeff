/*
 * Answers and sends LAN discovery broadcasts over UDP port 4446. run, started on its own thread by
 * startDiscovery, waits for DISCOVER_REQUEST packets and replies to those that name the current
 * user's alias or end in "*". The reply carries the local IPv4 address that best matches the
 * requester's network. sendDiscoveryRequest does the asking side: it broadcasts a request and
 * gathers the distinct addresses named in any DISCOVER_RESPONSE until replies stop. updateUser
 * swaps the alias that later requests are matched against.
 */
package com.telvelor.hyperconference.discovery;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.util.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;

public class DiscoveryService implements Runnable {
	public boolean online = false;
	private Thread parentThread;
	UserData currentUser;
	
	public DiscoveryService(UserData user) {
		currentUser = user;
	}
	
	private static InetAddress getClosestLocal(InetAddress remoteAddress) throws Exception  {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		int lvl = 0;
		InetAddress closest = null;
		while (interfaces.hasMoreElements()) {
	        NetworkInterface iface = interfaces.nextElement();
	        Enumeration<InetAddress> addresses = iface.getInetAddresses();
	        while (addresses.hasMoreElements()) {
	        	InetAddress localAddress = addresses.nextElement();
	            if (!localAddress.isLoopbackAddress() && localAddress instanceof Inet4Address ) {
	            	
	            	byte[] rbyte = remoteAddress.getAddress();
	            	byte[] lbyte = localAddress.getAddress();
	            	if (rbyte[0] == lbyte[0] && rbyte[1] == lbyte[1] && rbyte[2] == lbyte[2]) {
	            		return localAddress;
	            	} else if (rbyte[0] == lbyte[0] && rbyte[1] == lbyte[1] && lvl < 2) {
	            		lvl = 2;
	            		closest = localAddress;
	            	} else if (rbyte[0] == lbyte[0] && lvl < 1) {
	            		lvl = 1;
	            		closest = localAddress;
	            	}
	                
	            }
	        }
	    }
		// With no shared first octet on any interface, the host's own address is used instead.
		return closest != null ? closest : InetAddress.getLocalHost();
	}
	public void updateUser(UserData user) {
		currentUser = user;
	}
	public void startDiscovery() {
		// parentThread is cleared only when run ends after an interrupt, so a second call while
		// the thread lives starts nothing.
		if (!online && parentThread == null) {
			parentThread = new Thread(this);
			parentThread.start();
		}
	}
	public void stopDiscovery() {
		// run sees the interrupt as an InterruptedException from the Thread.sleep in its loop.
		online = false;
		if (parentThread != null)
			parentThread.interrupt();
	}
	
	public void run() {
		DatagramSocket socket = null;
		
        try {
        	int port = 4446;
        	socket = new DatagramSocket(port, InetAddress.getByName("0.0.0.0"));
        	byte[] buf = new byte[256];
        	System.out.println("Discovery server listening on UDP port " + port);
        	
        	// After a reply, packets received in the next 500 ms are read but ignored. With a
        	// reply at t=1000, a request at t=1300 gets nothing and one at t=1600 is answered.
        	long lastTime = 0;
        	long timespan = 500;
             
        	while (true) {
        		// Waits a random 0 to 500 ms before each receive; packets arriving meanwhile wait
        		// in the socket's buffer.
        		Thread.sleep((long)(Math.random() * 500));
        		DatagramPacket discoveryPacket = new DatagramPacket(buf, buf.length);
        		 
        		socket.receive(discoveryPacket);
        		if (System.currentTimeMillis() - lastTime > timespan) {
        			String data = new String(discoveryPacket.getData(), 0, discoveryPacket.getLength());
        			System.out.println("getting "+data);
        		
        			// A request ending in "*" is answered by every listener, whatever name it
        			// carries.
        			if (data.startsWith("DISCOVER_REQUEST")) {
        				// The whole name after the colon, so that "Ann Smith" is not answered by "Smith"
        				if (data.endsWith("*") || data.substring(data.indexOf(':') + 1).trim().equalsIgnoreCase(currentUser.alias)) {
        					lastTime = System.currentTimeMillis();
        					// The reply names an address of this host explicitly, and the
        					// requester reads that text rather than the packet's source address.
        					data = "DISCOVER_RESPONSE:"+getClosestLocal(discoveryPacket.getAddress()).getHostAddress();
        					byte[] msg = data.getBytes();
            			
        					// Sent back to the requester's source port, which is 4445 when the
        					// request came from sendDiscoveryRequest.
        					DatagramPacket responsePacket = new DatagramPacket(msg, msg.length, discoveryPacket.getAddress(), discoveryPacket.getPort());
        					socket.send(responsePacket);
        					System.out.println("Replied to discovery from " + discoveryPacket.getAddress());
        				}
        			}
        		}
        	}
        	 
        } catch (InterruptedException e) {
        	// stopDiscovery: only this service ends, and a later startDiscovery binds the port again
        	Util.cleanClose(socket);
        	parentThread = null;
        	online = false;
        } catch (Exception e) {
        	// Any other failure, such as port 4446 already being bound, ends the whole process
        	// after the dialog.
        	e.printStackTrace();
        	JOptionPane.showMessageDialog(null, "Failed to start discovery service, exiting!", "Error", JOptionPane.ERROR_MESSAGE);
        	System.exit(1);
        	parentThread = null;
        	online = false;
        }
	}

	/**
	 * Returns the distinct responder addresses, which is empty if nobody answered, or null if the
	 * socket could not be opened or used.
	 */
	public List<InetAddress> sendDiscoveryRequest(String prompt) {
		int port = 4446;
		DatagramSocket socket = null;
		List<InetAddress> callers = new ArrayList<InetAddress>();
		
		try {
			// Bound to a fixed port, so a second request running at the same time fails to bind
			// and gets null.
			socket = new DatagramSocket(4445);
			socket.setBroadcast(true);
			byte[] sendData = ("DISCOVER_REQUEST:"+prompt).getBytes();
			 
			// A run on a test network (or a test) points this at its own broadcast address.
			InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("hyperconference.broadcast", "255.255.255.255"));

			// Three copies, 250 ms apart, in case one broadcast is lost; the copies can draw
			// duplicate replies.
			for (int i=0; i < 3; i++) {
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, port);
				socket.send(sendPacket);
				Thread.sleep(250);
			}
            
            System.out.println("Discovery request sent.");
            
            byte[] recBuf = new byte[256];
            // Each received packet restarts the 2-second wait, so collection ends only after two
            // seconds with no packet at all.
            socket.setSoTimeout(2000);
            
            while (true) {
            	try {
	            	DatagramPacket receivePacket = new DatagramPacket(recBuf, recBuf.length);
					socket.receive(receivePacket);
					
	                // We have a response
	                String message = new String(receivePacket.getData(), 0, receivePacket.getLength());
	
	                if (message.startsWith("DISCOVER_RESPONSE:")) {
	                	System.out.println("Discovered: " + receivePacket.getSocketAddress()+","+receivePacket.getAddress() + " > " + message);
	                	InetAddress address = InetAddress.getByName(message.replace("DISCOVER_RESPONSE:", ""));
	                	// Drops the duplicate replies that the repeated broadcasts can bring.
	                	if (!callers.contains(address)) {
	                		callers.add(address);
	                	}
					}
            	} catch(SocketTimeoutException e) {
            		System.out.println("Discovery finished.");
            		return callers;
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.cleanClose(socket);
		}
		
		return null;
	}
}
