/*
 * Opens the about box and the splash screen on the event thread against the Application that
 * Test_application sets up, and reads back the text of their labels. The about box is found by a
 * timer that runs while it shows, records its labels and disposes it. The splash screen gets a
 * blank temporary PNG, shows it, changes its text and is disposed.
 */
package fad.app.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The about box and the splash screen (needs a display: run under Xvfb with HEADLESS=false).
 */
public class About_and_splash_test {

	@BeforeClass
	public static void start() throws Exception {
		Test_application.start();
	}

	/**
	 * Walks the component tree depth first and joins the text of every label that has some, so
	 * nested panels count too.
	 */
	private static String label_text(Container root) {
		StringBuilder text = new StringBuilder();
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel label && label.getText() != null)
				text.append(label.getText());
			if (c instanceof Container child)
				text.append(label_text(child));
		}
		return text.toString();
	}

	@Test
	public void about_box_shows_name_and_version() throws Exception {
		StringBuilder shown = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			// Fires on the event thread every 50 ms; on the first showing dialog it stops itself,
			// records the labels and disposes the dialog, so the asserts after invokeAndWait find
			// the text already in shown.
			Timer timer = new Timer(50, null);
			timer.addActionListener(event -> {
				for (Window window : Window.getWindows())
					if (window instanceof Dialog dialog && dialog.isShowing()) {
						timer.stop();
						shown.append(label_text(dialog));
						dialog.dispose();
					}
			});
			timer.start();
			Application.app_advisor().about(null);
		});
		assertTrue(shown.toString(), shown.toString().contains(Test_application.NAME));
		// Test_application sets the version parts 5, 2, 1 and 7.
		assertTrue(shown.toString(), shown.toString().contains("Version 5.2.1.7"));
	}

	@Test
	public void splash_screen_shows_the_image_and_text_while_starting() throws Exception {
		File image = File.createTempFile("splash", ".png");
		image.deleteOnExit();
		// A blank 320 by 200 image is enough, since only the splash's visibility and text are
		// checked; the file is removed when the JVM exits.
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", image);
		SplashScreen splash = new SplashScreen(image.getPath());
		SwingUtilities.invokeAndWait(() -> {
			splash.splash();
			assertTrue(splash.isVisible());
			assertTrue(splash.getFrame().isShowing());
			splash.setText("Anwendung wird gestartet");
			assertTrue(label_text(splash.getComponent()).contains("Anwendung wird gestartet"));
			// After dispose the splash is hidden and its frame no longer displayable.
			splash.dispose();
			assertFalse(splash.isVisible());
			assertFalse(splash.getFrame().isDisplayable());
		});
	}
}
