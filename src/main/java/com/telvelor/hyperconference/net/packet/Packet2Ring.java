/*
 * Carries one user's identity as five length-prefixed UTF-8 strings, copied in from UserData to
 * send and read back out of a payload on receipt. The wire order is firstName, lastName, email,
 * alias, hostName, which differs from the field order, so readIn and writeOut must list the fields
 * in the same order. Subclasses reuse this layout and append their own fields after it.
 */
package com.telvelor.hyperconference.net.packet;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.net.MessageService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;

/**
 * Represents a caller who is attempting to be connected. Or is being called by
 * another user.
 * 
 */
public class Packet2Ring extends DataPacket {

	private String alias;
	private String firstName;
	private String lastName;
	private String hostName;
	private String email;

	/**
	 * Leaves every field null, so writeOut throws IOException until readIn or the other
	 * constructor has filled them.
	 */
	public Packet2Ring() {
	}

	public Packet2Ring(UserData user) {
		this.alias = user.alias;
		this.firstName = user.firstName;
		this.lastName = user.lastName;
		this.hostName = user.hostName;
		this.email = user.email;
	}

	@Override
	public void readIn(DatagramPacket parentPacket, DataInputStream in, int dataLength) throws IOException {
		firstName = readString(in);
		lastName = readString(in);
		email = readString(in);
		alias = readString(in);
		hostName = readString(in);
	}

	@Override
	public void writeOut(DataOutputStream out) throws IOException {
		writeString(firstName, out);
		writeString(lastName, out);
		writeString(email, out);
		writeString(alias, out);
		writeString(hostName, out);
	}

	@Override
	public void processPacket(MessageService service, DatagramPacket parentPacket, short opcode) throws IOException {
		service.handleDataPacket(this, parentPacket, opcode);
	}

	@Override
	public DataPacket newInstance() {
		return new Packet2Ring();
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getAlias() {
		return alias;
	}

	public String getFormattedAlias() {
		return UserData.formatAlias(alias, firstName, lastName);
	}

	public String getHostName() {
		return hostName;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The payload holds no address, so the caller supplies one, typically the packet's sender.
	 */
	public UserData getUserData(SocketAddress address) {
		return new UserData(firstName, lastName, email, alias, hostName, address);
	}

}
