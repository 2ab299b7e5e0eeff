/*
 * Starts the program with a scale of 1.5 and checks that the window sizes, a button font and an
 * empty-border inset all grow by that factor.
 */
package com.telvelor.hyperconference;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

import org.junit.Test;

public class ScaleTest {

	@Test
	public void scaleOptionGrowsFontsWindowsAndInsets() throws Exception {
		final MainInterface main = Gui.start("Alice", "--Scale=1.5");
		// Unscaled, the main window is 279 by 370; times 1.5 that is 418.5, rounded to 419, and
		// 555.
		assertEquals(new Dimension(419, 555), main.getSize());
		assertEquals(new Dimension(675, 450), Gui.window("Chat Box").getSize());
		Gui.onEdt(new Callable<Void>() {
			public Void call() {
				float unscaled = UIManager.getLookAndFeel().getDefaults().getFont("Button.font").getSize2D();
				assertEquals(unscaled * 1.5f, Gui.find(main, JButton.class, "CALL").getFont().getSize2D(), 0.01f);
				// The content pane's empty border of 5 is scaled with the window
				Insets insets = ((JComponent) main.getContentPane()).getBorder().getBorderInsets(main.getContentPane());
				// Math.round(5 * 1.5) is Math.round(7.5), which is 8.
				assertEquals(8, insets.left);
				return null;
			}
		});
	}
}
