/*
 * Drives the first-run setup wizard, then reopens it from the main window's menu to change the
 * alias. It then checks that the discovery service answers UDP requests on port 4446 for the new
 * alias, and again after a stop and restart. All three tests share one running program and the
 * settings file, so they depend on the name-ascending method order: the second expects the name
 * stored by the first, and the third expects the alias set by the second.
 */
package com.telvelor.hyperconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvelor.hyperconference.discovery.DiscoveryService;
import com.telvelor.hyperconference.ui.panels.AudioPanel;
import com.telvelor.hyperconference.ui.panels.NamePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * First run, then Settings and discovery, in that order, on one program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

	/**
	 * Gathers text fields depth first, in container order; a text field's own children are not
	 * searched.
	 */
	private static void collect(Container container, List<JTextField> fields) {
		for (Component child : container.getComponents()) {
			if (child instanceof JTextField) {
				fields.add((JTextField) child);
			} else if (child instanceof Container) {
				collect((Container) child, fields);
			}
		}
	}

	/**
	 * Reads the wizard's four name fields, then sets those given that are not null.
	 */
	private static String[] nameFields(final Container wizard, final String... values) throws Exception {
		// Runs on the event thread because it reads and writes Swing fields. Values are matched to
		// fields by position, which follows the panel's order: first name, last name, e-mail,
		// alias.
		return Gui.onEdt(new Callable<String[]>() {
			public String[] call() {
				List<JTextField> fields = new ArrayList<JTextField>();
				collect(Gui.find(wizard, NamePanel.class, null), fields);
				// Each old text is read before any setText, so the result shows what the screen
				// held on arrival; fields beyond the values given are left unchanged.
				String[] old = new String[fields.size()];
				for (int i = 0; i < old.length; i++) {
					old[i] = fields.get(i).getText();
					if (i < values.length && values[i] != null) {
						fields.get(i).setText(values[i]);
					}
				}
				return old;
			}
		});
	}

	private static void waitForScreen(final Container wizard, final Class<? extends Container> screen) throws Exception {
		Gui.waitFor(screen.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Container found = Gui.find(wizard, screen, null);
				// The screen must also be showing, not only be present in the wizard's tree.
				return found != null && found.isShowing();
			}
		});
	}

	private static String discover(DatagramSocket socket, String alias) throws Exception {
		// A request is the text DISCOVER_REQUEST: followed by the alias sought, sent to the
		// discovery port on the loopback address.
		byte[] request = ("DISCOVER_REQUEST:" + alias).getBytes();
		socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 4446));
		DatagramPacket answer = new DatagramPacket(new byte[256], 256);
		try {
			// Waits for one answer up to the socket's timeout; a timeout is returned as null,
			// meaning no answer.
			socket.receive(answer);
		} catch (SocketTimeoutException e) {
			return null;
		}
		// Answers are at most one every 500 ms
		Thread.sleep(600);
		// Sleeping before returning keeps back-to-back calls to this method more than 500 ms
		// apart.
		return new String(answer.getData(), 0, answer.getLength());
	}

	@Test
	public void test1FirstRunWizard() throws Exception {
		// With no settings file, the program is expected to open the wizard rather than the main
		// window.
		new File("hypercon.prp").delete();
		StartupClass.main(new String[0]);
		Container wizard = Gui.window("Initial Setup");

		// Next stays on Name while the first name is blank
		Gui.click(wizard, "Next");
		// The warning is found by its label text; after OK, the wizard must still show the name
		// screen.
		Gui.click(Gui.window("Please enter your first name."), "OK");
		waitForScreen(wizard, NamePanel.class);

		// The padded first name checks trimming, since it is stored as "Alice" below; the empty
		// alias is later expected to become "Alice Test".
		nameFields(wizard, " Alice ", "Test", "alice@example.org", "");
		Gui.click(wizard, "Next");
		waitForScreen(wizard, AudioPanel.class);
		Gui.click(wizard, "Previous");
		waitForScreen(wizard, NamePanel.class);
		Gui.click(wizard, "Next");
		waitForScreen(wizard, AudioPanel.class);
		Gui.click(wizard, "Next");
		Gui.click(wizard, "Finish");

		MainInterface main = Gui.mainWindow();
		assertEquals("HyperConference - 0 Connected", main.getTitle());
		assertNotNull(Gui.find(main, javax.swing.JButton.class, "CALL"));
		assertNotNull(Gui.find(main, javax.swing.JButton.class, "END"));
		assertNotNull(Gui.window("Chat Box"));

		// Reads the file afresh instead of asking the program, so it checks what was written to
		// disk.
		PropertyManager stored = new PropertyManager(new File("hypercon.prp"));
		assertTrue(stored.load());
		assertEquals("Alice", stored.getProperty("username"));
		assertEquals("Test", stored.getProperty("usersurname"));
		assertEquals("alice@example.org", stored.getProperty("useremail"));
		assertEquals("", stored.getProperty("useralias"));
		assertEquals("Alice Test", main.getCurrentUser().alias);
	}

	@Test
	public void test2SettingsChangeWhatDiscoveryAnswers() throws Exception {
		final MainInterface main = Gui.mainWindow();
		// Clicked later on the event thread because the first item of the first menu opens the
		// modal wizard, which would block invokeAndWait.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				main.getJMenuBar().getMenu(0).getItem(0).doClick();
			}
		});
		Container wizard = Gui.window("Initial Setup");
		// Only the alias is changed; the first element returned shows the first name the wizard
		// loaded from the settings stored by the first test.
		assertEquals("Alice", nameFields(wizard, null, null, null, "Ally")[0]);
		Gui.click(wizard, "Next");
		Gui.click(wizard, "Next");
		Gui.click(wizard, "Finish");
		// Finish is clicked later on the event thread, so the new alias is polled for instead of
		// read once.
		Gui.waitFor("the new alias", new Callable<Boolean>() {
			public Boolean call() {
				return "Ally".equals(main.getCurrentUser().alias);
			}
		});

		// Binds a free loopback port; the 1500 ms timeout is how long discover waits before
		// returning null.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(1500);
		try {
			// Any case, and "*" for anyone; the old alias is no longer answered
			assertTrue(discover(socket, "ALLY").startsWith("DISCOVER_RESPONSE:"));
			assertEquals(null, discover(socket, "Alice Test"));
			// The whole alias: one that only ends with it is someone else
			assertEquals(null, discover(socket, "Sally"));
			assertTrue(discover(socket, "*").startsWith("DISCOVER_RESPONSE:"));
		} finally {
			socket.close();
		}
	}

	@Test
	public void test3StoppedDiscoveryStartsAgain() throws Exception {
		// Reflection reaches the main window's private discovery service so the test can stop and
		// start it directly.
		Field field = MainInterface.class.getDeclaredField("discoveryService");
		field.setAccessible(true);
		DiscoveryService discovery = (DiscoveryService) field.get(Gui.mainWindow());
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(1500);
		try {
			discovery.stopDiscovery();
			// A request wakes the service from its receive, so that it sees the stop
			discover(socket, "*");
			discovery.startDiscovery();
			// Asked again until the new thread has bound the port
			String answer = null;
			// At most four requests, each waiting up to 1.5 s for an answer and then 0.6 s more.
			for (int i = 0; i < 4 && answer == null; i++) {
				answer = discover(socket, "Ally");
			}
			assertTrue(answer.startsWith("DISCOVER_RESPONSE:"));
			// A failed restart would show a window with this text, so none must be showing.
			assertNull(Gui.showing("Failed to start discovery service"));
		} finally {
			socket.close();
		}
	}
}
