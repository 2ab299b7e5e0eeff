package com.telvelor.hyperconference;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Finds and works the program's windows the way a person would, from the test thread.
 */
public class Gui {

	@SuppressWarnings("unchecked")
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final Object[] result = new Object[2];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		return (T) result[0];
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * A showing window whose title or one of whose labels holds the text, or null. On the event
	 * thread.
	 */
	public static Window findWindow(String text) {
		for (Window window : Window.getWindows()) {
			String title = window instanceof Frame ? ((Frame) window).getTitle()
					: window instanceof Dialog ? ((Dialog) window).getTitle() : null;
			if (window.isShowing()
					&& ((title != null && title.contains(text)) || find(window, JLabel.class, text) != null)) {
				return window;
			}
		}
		return null;
	}

	public static Window showing(final String text) throws Exception {
		return onEdt(new Callable<Window>() {
			public Window call() {
				return findWindow(text);
			}
		});
	}

	public static Window window(final String text) throws Exception {
		waitFor("a window with \"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return findWindow(text) != null;
			}
		});
		return showing(text);
	}

	/**
	 * The first component of the type below the container, and with the text where one is given.
	 */
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (text == null
					|| (child instanceof JLabel && String.valueOf(((JLabel) child).getText()).contains(text))
					|| (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks later on the event thread, as a click may open a modal window.
	 */
	public static void click(final Container container, final String button) throws Exception {
		final AbstractButton target = onEdt(new Callable<AbstractButton>() {
			public AbstractButton call() {
				return find(container, AbstractButton.class, button);
			}
		});
		if (target == null) {
			fail("No button " + button);
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				target.doClick();
			}
		});
	}

	/**
	 * Starts the program as its start command does, in the test's working folder, and returns its
	 * main window.
	 */
	public static MainInterface start(String firstName, String... args) throws Exception {
		File settings = new File("hypercon.prp");
		settings.delete();
		if (firstName != null) {
			PropertyManager properties = new PropertyManager(settings);
			properties.setProperty("username", firstName);
			properties.setProperty("usersurname", "Test");
			properties.store();
		}
		StartupClass.main(args);
		return mainWindow();
	}

	public static MainInterface mainWindow() throws Exception {
		final Callable<MainInterface> main = new Callable<MainInterface>() {
			public MainInterface call() {
				for (Window window : Window.getWindows()) {
					if (window instanceof MainInterface && window.isShowing()) {
						return (MainInterface) window;
					}
				}
				return null;
			}
		};
		waitFor("the main window", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return main.call() != null;
			}
		});
		return onEdt(main);
	}
}
