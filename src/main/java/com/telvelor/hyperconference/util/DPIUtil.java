package com.telvelor.hyperconference.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

/**
 * One scale factor for the whole program, 1 until set. At scale 1 nothing changes.
 */
public class DPIUtil {
	private static float scale = 1;

	public static void setNewScale(float newScale) {
		scale = newScale;
	}

	private static int s(int value) {
		return Math.round(value * scale);
	}

	public static Rectangle sRect(int x, int y, int width, int height) {
		return new Rectangle(s(x), s(y), s(width), s(height));
	}

	public static Dimension getScaledDimension(int width, int height) {
		return new Dimension(s(width), s(height));
	}

	/**
	 * Resizes every font in the UIManager defaults, so windows built afterwards pick them up.
	 */
	public static void setDefaultUIFontsToScale() {
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof Font) {
				Font font = (Font) value;
				UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * scale)));
			}
		}
	}

	/**
	 * Scales what the defaults did not reach in the component and its children: fonts set by code
	 * and empty-border insets. Lays the tree out again afterwards.
	 */
	public static void scaleComponentTree(Component component) {
		if (scale == 1) {
			return;
		}
		scaleComponent(component);
		component.validate();
	}

	private static void scaleComponent(Component component) {
		// Only a font set on this component: an inherited one is scaled where it is set.
		Font font = component.getFont();
		if (component.isFontSet() && font != null && !(font instanceof UIResource)) {
			component.setFont(font.deriveFont(font.getSize2D() * scale));
		}
		if (component instanceof JComponent) {
			Border border = ((JComponent) component).getBorder();
			if (border instanceof EmptyBorder && !(border instanceof UIResource)) {
				Insets insets = ((EmptyBorder) border).getBorderInsets();
				((JComponent) component).setBorder(new EmptyBorder(s(insets.top), s(insets.left), s(insets.bottom),
						s(insets.right)));
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				scaleComponent(child);
			}
		}
	}
}
