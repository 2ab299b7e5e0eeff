package com.telvelor.hyperconference.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvelor.hyperconference.Gui;
import com.telvelor.hyperconference.MainInterface;
import com.telvelor.hyperconference.codec.base.uLaw;
import com.telvelor.hyperconference.net.packet.DataPacket;
import com.telvelor.hyperconference.net.packet.Packet2Ring;
import com.telvelor.hyperconference.net.packet.Packet3HangUp;
import com.telvelor.hyperconference.net.packet.Packet4VoiceData;
import com.telvelor.hyperconference.net.packet.Packet6Answer;
import com.telvelor.hyperconference.net.packet.Packet7Message;
import com.telvelor.hyperconference.net.packet.Packet8EndCall;
import com.telvelor.hyperconference.net.packet.Packet9AddCaller;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls with peers on 127.0.0.1 that stand for other people's copies of the program.
 */
public class CallTest {
	private static MainInterface main;
	private List<Peer> peers = new ArrayList<Peer>();

	@BeforeClass
	public static void startProgram() throws Exception {
		// "abc" is not a number; nonNumericScaleIsIgnored checks that the main window kept its
		// unscaled size.
		main = Gui.start("Alice", "--scale=abc");
	}

	@After
	public void endCalls() throws Exception {
		// The title reads "HyperConference - N Connected", so " 0 " means no call is up.
		if (!main.getTitle().contains(" 0 ")) {
			Gui.click(main, "END");
			connected(0);
		}
		for (Peer peer : peers) {
			peer.close();
		}
		// Close what messages the test left open
		Gui.onEdt(new Callable<Void>() {
			public Void call() {
				for (Window window : Window.getWindows()) {
					// Dialogs holding a JOptionPane are message boxes; other windows, such as the
					// chat box, are left open.
					if (window instanceof JDialog && Gui.find(window, JOptionPane.class, null) != null) {
						window.dispose();
					}
				}
				return null;
			}
		});
	}

	private Peer peer(String name) throws IOException {
		Peer peer = new Peer(name);
		peers.add(peer);
		return peer;
	}

	private static void connected(final int count) throws Exception {
		Gui.waitFor(count + " connected", new Callable<Boolean>() {
			public Boolean call() {
				// The whole title is compared, so waiting for 1 does not match "11 Connected".
				return main.getTitle().equals("HyperConference - " + count + " Connected");
			}
		});
	}

	/**
	 * The peer rings with the order its counter has reached, the person presses Accept, and the
	 * peer reads the Answer.
	 */
	private static Packet6Answer connect(Peer peer, int order) throws Exception {
		// Opcode 2 is the ring, sent with no flags and the given order.
		peer.send(2, 0, order, new Packet2Ring(peer.user));
		Gui.click(Gui.window("Incoming call from " + peer.user.alias), "Accept");
		Packet6Answer answer = new Packet6Answer();
		// The next packet with opcode 6 is decoded as an Answer, with no sender passed.
		answer.readIn(null, peer.expect(6), 0);
		return answer;
	}

	private static String chat() throws Exception {
		return Gui.onEdt(new Callable<String>() {
			public String call() throws Exception {
				return Gui.find(Gui.findWindow("Chat Box"), JEditorPane.class, null).getText();
			}
		});
	}

	private static void chatShows(final String text) throws Exception {
		Gui.waitFor("\"" + text + "\" in the chat", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Gui.find(Gui.findWindow("Chat Box"), JEditorPane.class, null).getText().contains(text);
			}
		});
	}

	private static void type(final Container window, final Class<? extends Container> type, final String text)
			throws Exception {
		Gui.onEdt(new Callable<Void>() {
			public Void call() {
				Container field = Gui.find(window, type, null);
				if (field instanceof JComboBox) {
					((JComboBox) field).setSelectedItem(text);
				} else {
					((JTextArea) field).setText(text);
				}
				return null;
			}
		});
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty parts, so a match at the very end is counted:
		// "ab".split("b", -1) gives two parts, one match. The part is a regular expression, and
		// the texts used here contain no special characters.
		return text.split(part, -1).length - 1;
	}

	private static byte[] speaker() throws IOException {
		// The speaker output is a raw file in the directory named by SOUNDCARD_DIR; it is read
		// whole each time it is polled.
		File file = new File(System.getenv("SOUNDCARD_DIR"), "speaker.raw");
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			new DataInputStream(in).readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	@Test
	public void nonNumericScaleIsIgnored() {
		// The unscaled size, 279 by 370, is the same window that grows to 419 by 555 at scale 1.5.
		assertEquals(new Dimension(279, 370), main.getSize());
	}

	@Test
	public void incomingCallTalkChatAndHangUp() throws Exception {
		Peer bob = peer("Bob");
		// The Answer carries this program's alias, built from first and last name because no alias
		// was stored.
		assertEquals("Alice Test", connect(bob, 0).getAlias());
		connected(1);

		// Talk: the peer's voice is played, the program's microphone reaches the peer
		byte[] linear = new byte[1024];
		for (int i = 0; i < 512; i++) {
			// A 440 Hz sine at amplitude 8000, sampled at 8 kHz: 512 samples, 1024 little-endian
			// bytes, 64 ms of sound.
			short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
			linear[2 * i] = (byte) sample;
			linear[2 * i + 1] = (byte) (sample >> 8);
		}
		byte[] voice = uLaw.encode(linear, linear.length);
		// ISO-8859-1 maps each byte to one char, so contains finds the decoded bytes inside the
		// speaker file byte for byte.
		final String played = new String(uLaw.decode(voice), "ISO-8859-1");
		for (int i = 1; i <= 20; i++) {
			// Twenty ordered voice packets with orders 1 to 20, following the ring's order 0.
			bob.send(4, PacketProcessor.ORDERED, i, new Packet4VoiceData(voice));
		}
		Gui.waitFor("the voice in speaker.raw", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new String(speaker(), "ISO-8859-1").contains(played);
			}
		});
		// The voice packet the program sends holds 512 bytes of data.
		assertEquals(512, bob.expect(4).available());

		// Chat both ways; blank text is not sent
		bob.send(7, PacketProcessor.ACKNOWLEDGE, 21, new Packet7Message("hi there"));
		chatShows("Bob Test:\nhi there\n");
		Window chatBox = Gui.showing("Chat Box");
		// Spaces only: nothing must reach the peer, so the next chat packet the peer reads must be
		// "hello".
		type(chatBox, JTextArea.class, "   ");
		Gui.click(chatBox, "Send");
		type(chatBox, JTextArea.class, "hello");
		Gui.click(chatBox, "Send");
		assertEquals("hello", DataPacket.readString(bob.expect(7)));
		chatShows("Alice Test:\nhello\n");

		Gui.click(main, "END");
		// Pressing END sends a hang-up packet whose first byte is HANGUP.
		assertEquals(Packet3HangUp.HANGUP, bob.expect(3).readByte());
		connected(0);
	}

	@Test
	public void declinedCallTellsCallerHungUp() throws Exception {
		Peer carol = peer("Carol");
		carol.send(2, 0, 0, new Packet2Ring(carol.user));
		// Cancel on the incoming-call dialog answers the caller with a hang-up instead of an
		// Answer.
		Gui.click(Gui.window("Incoming call from Carol Test"), "Cancel");
		assertEquals(Packet3HangUp.HANGUP, carol.expect(3).readByte());
	}

	@Test
	public void callToUnknownAliasIsNotFound() throws Exception {
		// An alias that no discovery reply will match.
		type(main, JComboBox.class, "nobody");
		Gui.click(main, "CALL");
		assertNotNull(Gui.window("Dialing nobody..."));
		Gui.click(Gui.window("User nobody not found or is not accepting calls at this time."), "OK");
	}

	@Test
	public void callToHostThatIsCallingIsBusy() throws Exception {
		type(main, JComboBox.class, "Dan Busy");
		Gui.click(main, "CALL");
		Gui.window("Dialing Dan Busy...");
		// Dan's discovery answers with 127.0.0.1, where this program is placing a call itself
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		byte[] answer = "DISCOVER_RESPONSE:127.0.0.1".getBytes();
		// Sent up to eight times, 200 ms apart, stopping as soon as the busy message shows.
		for (int i = 0; i < 8 && Gui.showing("User is busy.") == null; i++) {
			Thread.sleep(200);
			socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 4445));
		}
		socket.close();
		Gui.click(Gui.window("User is busy."), "OK");
		// No call was set up, so the title still counts 0.
		assertTrue(main.getTitle().contains(" 0 "));
	}

	@Test
	public void newcomerLearnsWhoIsInTheCall() throws Exception {
		Peer bob = peer("Bob");
		Peer carol = peer("Carol");
		connect(bob, 0);
		// Both peers ring with order 0, since each sender's orders are kept apart.
		connect(carol, 0);
		connected(2);

		Packet9AddCaller toCarol = new Packet9AddCaller();
		// The newcomer, Carol, is told about Bob with his address, and Bob is told about Carol.
		toCarol.readIn(null, carol.expect(9), 0);
		assertEquals("Bob Test", toCarol.getUserData().alias);
		assertEquals(bob.user.address, toCarol.getUserData().address);
		Packet9AddCaller toBob = new Packet9AddCaller();
		toBob.readIn(null, bob.expect(9), 0);
		assertEquals(carol.user.address, toBob.getUserData().address);
	}

	@Test
	public void orderAndDuplicatesAreKeptPerSender() throws Exception {
		Peer bob = peer("Bob");
		Peer carol = peer("Carol");
		// Each copy counts its own orders
		connect(bob, 5000);
		connect(carol, 3);

		// ACKNOWLEDGE and ORDERED are bit flags, combined with OR.
		int both = PacketProcessor.ACKNOWLEDGE | PacketProcessor.ORDERED;
		bob.send(7, both, 5001, new Packet7Message("b1"));
		carol.send(7, both, 4, new Packet7Message("c1"));
		// Carol's 4 follows her 3 and Bob's 5001 follows his 5000, although the two counters are
		// far apart.
		chatShows("Carol Test:\nc1");
		chatShows("Bob Test:\nb1");

		// A resent copy is acknowledged and not shown again; the same order from another sender is new
		bob.send(7, PacketProcessor.ACKNOWLEDGE, 5001, new Packet7Message("b1"));
		// The duplicate still draws an acknowledgement, opcode 1, although its text is not shown
		// again.
		bob.expect(1);
		// 5001 is new for Carol, whose last order was 4.
		carol.send(7, PacketProcessor.ACKNOWLEDGE, 5001, new Packet7Message("c2"));
		chatShows("Carol Test:\nc2");
		// Behind the sender's window: dropped
		bob.send(7, PacketProcessor.ORDERED, 100, new Packet7Message("b-old"));
		bob.send(7, both, 5002, new Packet7Message("b2"));
		// b2 showing proves the stream carries on after the dropped packet.
		chatShows("Bob Test:\nb2");
		String chat = chat();
		// Exactly one b1 despite the resent copy, and b-old is never shown.
		assertEquals(1, count(chat, "Bob Test:\nb1"));
		assertEquals(0, count(chat, "b-old"));
	}

	@Test
	public void orderedPacketsAreKeptAcrossTheCounterWrap() throws Exception {
		Peer dave = peer("Dave");
		connect(dave, 32760);
		// Steps under 4096 from 32767 across -32768, as a long call's voice crosses it
		for (int order = 32767; order <= 40767; order += 2000) {
			// Orders past 32767 turn negative as 16-bit values: 34767 is -30769 and 40767 is
			// -24769.
			dave.send(7, PacketProcessor.ORDERED, order, new Packet7Message("line " + order));
		}
		// The last line showing means every step, the wrap included, was taken as newer.
		chatShows("Dave Test:\nline 40767");
	}

	@Test
	public void hungUpCallerIsTakenAfreshWhileTheMessageIsOpen() throws Exception {
		Peer bob = peer("Bob");
		connect(bob, 30000);
		bob.send(7, PacketProcessor.ORDERED, 30001, new Packet7Message("before"));
		chatShows("Bob Test:\nbefore");
		bob.send(3, PacketProcessor.ACKNOWLEDGE, 30002, new Packet3HangUp());
		// The hang-up leaves a message window open that names Bob.
		Window message = Gui.window("Bob Test hung up.");
		connected(0);

		// Bob's copy restarts and counts from 0 again
		connect(bob, 0);
		bob.send(7, PacketProcessor.ORDERED, 1, new Packet7Message("after"));
		chatShows("Bob Test:\nafter");
		// The message is still open, yet the new call was accepted and Bob's order 1 was taken as
		// new.
		assertTrue(message.isShowing());
	}

	@Test
	public void endCallCountsOnlyFromConnectedCaller() throws Exception {
		Peer bob = peer("Bob");
		Peer stranger = peer("Eve");
		connect(bob, 0);
		// Eve never connected, so her end-call must not drop Bob.
		stranger.send(8, PacketProcessor.ACKNOWLEDGE, 1, new Packet8EndCall());
		// An unknown opcode is rejected; its answer shows the EndCall before it was handled
		stranger.send(12, 0, 2, null);
		// Opcode 5 carries the rejected opcode, 12, as a short.
		assertEquals(12, stranger.expect(5).readShort());
		// Still one connected after the stranger's end-call was handled.
		connected(1);

		bob.send(8, PacketProcessor.ACKNOWLEDGE, 1, new Packet8EndCall());
		// An end-call from the connected caller is answered with a hang-up and drops the count to
		// 0.
		bob.expect(3);
		connected(0);
	}

	@Test
	public void unacknowledgedPacketIsResentUntilAcknowledged() throws Exception {
		Peer bob = peer("Bob");
		// With acknowledgements off, the peer leaves the program's Answer unacknowledged, so it is
		// sent again.
		bob.acknowledge = false;
		connect(bob, 0);
		int order = bob.lastOrder;
		bob.acknowledge = true;
		bob.expect(6);
		// The resent Answer carries the same order as the first copy.
		assertEquals(order, bob.lastOrder);
		// Once it is acknowledged, no further copy arrives within 1.5 s.
		assertNull(bob.next(6, 1500));
	}

	@Test
	public void closedSocketEndsTheReceiveLoop() throws Exception {
		final AtomicInteger errors = new AtomicInteger();
		// A bare processor on a loopback socket; only the receive-error callback does anything.
		PacketProcessor processor = new PacketProcessor(new DatagramSocket(0, InetAddress.getByName("127.0.0.1")), 64) {
			protected void process(DatagramPacket packet, short opcode, DataInputStream in, int dataLength) {
			}

			protected boolean socketRecvError(IOException ex) {
				errors.incrementAndGet();
				// Returns false here; the test expects exactly one call, so the loop must not
				// receive again after it.
				return false;
			}

			protected void acknowledgeFailed(short opcode, short order, DatagramPacket datagram) {
			}
		};
		processor.startRecv();
		// Shutdown makes the pending receive fail; the half-second wait gives the thread time to
		// report it.
		processor.shutdown(true);
		Thread.sleep(500);
		// Exactly one error, so the loop stopped after the first failed receive.
		assertEquals(1, errors.get());
	}
}
