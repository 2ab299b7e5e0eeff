/*
 * Immutable record of one user, whose display text is the alias. When no alias is given it becomes
 * first name plus last name. `readProperties` builds the local user from stored settings and the
 * machine's host name, with no socket address.
 */
package com.telvelor.hyperconference;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class UserData {
	public final String alias;
	public final String firstName;
	public final String lastName;
	public final String email;
	public final String hostName;

	public final SocketAddress address;

	public UserData(String firstName, String lastName, String email,
			String alias, String hostName, SocketAddress address) {
		super();
		// `readProperties` passes an alias that has already been formatted, so formatting it again
		// here changes nothing.
		this.alias = formatAlias(alias, firstName, lastName);
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.address = address;
		this.hostName = hostName;
	}

	@Override
	public String toString() {
		return alias;
	}

	/**
	 * A blank or whitespace-only alias becomes "first last", for example "Sam" and "Lee" give "Sam
	 * Lee"; a non-blank alias is returned untouched, including its spaces.
	 */
	public static String formatAlias(String alias, String firstName,
			String lastName) {
		if (alias == null || alias.trim().length() <= 0) {
			alias = firstName + " " + lastName;
		}

		return alias;
	}

	public static UserData readProperties(PropertyManager propManager) {
		String firstName = propManager.getProperty("username", "");
		String lastName = propManager.getProperty("usersurname", "");
		String email = propManager.getProperty("useremail", "");

		// Stays "localhost" if the host name lookup fails.
		String hostName = "localhost";
		String alias = UserData.formatAlias(propManager.getProperty("useralias", ""),
				firstName, lastName);
		
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// The local user has no socket address, so `address` is null here.
		return new UserData(firstName, lastName, email, alias, hostName, null);
	}
}
