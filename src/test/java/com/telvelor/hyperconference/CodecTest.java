/*
 * Checks two codec pieces directly, each by building an input, passing it through the real code
 * and comparing the result with what went in. The first is a μ-law encode and decode of 16-bit
 * little-endian samples; the second writes and reads back the add-caller packet that carries one
 * user's details.
 */
package com.telvelor.hyperconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvelor.hyperconference.codec.base.uLaw;
import com.telvelor.hyperconference.net.packet.Packet9AddCaller;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class CodecTest {

	@Test
	public void uLawRoundTripKeepsSignAndStaysWithinItsStep() {
		// Covers zero, the smallest steps on either side of it, middle levels and both 16-bit
		// extremes.
		short[] samples = { 0, 1, -1, 100, -100, 1000, -1000, 12345, -12345, 32767, -32768 };
		byte[] linear = new byte[samples.length * 2 + 1];
		for (int i = 0; i < samples.length; i++) {
			// Low byte first, then high byte, which is the little-endian order the decode loop
			// reads back.
			linear[2 * i] = (byte) samples[i];
			linear[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		// The odd last byte is dropped
		byte[] coded = uLaw.encode(linear, linear.length);
		assertEquals(samples.length, coded.length);
		byte[] decoded = uLaw.decode(coded);
		for (int i = 0; i < samples.length; i++) {
			int sample = (short) ((decoded[2 * i + 1] << 8) | (decoded[2 * i] & 0xFF));
			// The step grows with the level: about 1/16 of it, and at least 8 near zero
			assertTrue(samples[i] + " came back as " + sample,
					Math.abs(sample - samples[i]) <= Math.max(8, Math.abs(samples[i]) / 16 + 4));
			// The sign must survive unless the value returned is below 16 in size, where a tiny
			// sample may round across zero.
			assertTrue(samples[i] == 0 || Math.abs(sample) < 16 || (sample < 0) == (samples[i] < 0));
		}
	}

	@Test
	public void addCallerPacketCarriesUserAndAddress() throws Exception {
		UserData user = new UserData("Carol", "Test", "carol@example.org", "", "host",
				new InetSocketAddress("127.0.0.1", 40000));
		byte[] bytes = new Packet9AddCaller(user).toBytes();
		Packet9AddCaller read = new Packet9AddCaller();
		read.readIn(null, new DataInputStream(new ByteArrayInputStream(bytes)), bytes.length);
		UserData copy = read.getUserData();
		// The empty alias comes back as the first and last name joined by a space.
		assertEquals("Carol Test", copy.alias);
		assertEquals("carol@example.org", copy.email);
		assertEquals(user.address, copy.address);
		assertEquals(9, read.getID());
	}
}
