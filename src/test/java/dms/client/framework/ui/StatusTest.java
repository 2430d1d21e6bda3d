/*
 * Two checks of status display. The first covers the label and progress bar of
 * InstallStatusWindow. The second covers SplashScreenDecorator on a real splash screen in a child
 * JVM started with -splash, whose main prints one pixel colour before and after the bar is shown.
 */
package dms.client.framework.ui;

import static dms.StandIns.find;
import static dms.StandIns.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dms.StandIns;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SplashScreen;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

/** The status on screen: the updater's window, and the JVM's splash screen. */
class StatusTest {

	@Test
	void theWindowShowsTheMessageAndTheProgressAddedUp() throws Exception {
		InstallStatusWindow window = new InstallStatusWindow();
		window.setVisible(true);
		window.setMessage("Updating files...");
		window.setProgressRange(200);
		window.incrementProgressValue(50);
		window.incrementProgressValue(100);
		// Waiting for an empty task on the event thread lets anything posted there earlier be
		// handled before the components are read.
		onEdt(() -> { });
		assertNotNull(find(window, JLabel.class, "Updating files..."));
		// The increments add up: 50 + 100 gives 150 of the range of 200.
		assertEquals(150, find(window, JProgressBar.class, null).getValue());
		window.dispose();
	}

	@Test
	void theDecoratorPaintsItsBarOnTheSplashScreenAndNothingWithoutOne() throws Exception {
		// This JVM has no splash screen, so the call must not throw.
		new SplashScreenDecorator().setMessage("no splash screen here");
		ProcessBuilder builder = new ProcessBuilder("java", "-splash:" + StandIns.PROJECT + "/src/main/resources/splashimage_dialog.jpg",
				"-cp", StandIns.PROJECT + "/target/classes:" + StandIns.PROJECT + "/target/test-classes", StatusTest.class.getName());
		Process process = builder.redirectErrorStream(true).start();
		List<String> colors = new String(process.getInputStream().readAllBytes()).lines().toList();
		assertEquals(0, process.waitFor());
		// Exactly two lines shows the child printed both colours and nothing else, such as a stack
		// trace.
		assertEquals(2, colors.size(), colors.toString());
		// A changed pixel shows that the bar was painted.
		assertNotEquals(colors.get(0), colors.get(1));
	}

	/** Prints a pixel of the splash screen's bar before and after the bar is shown half full. */
	public static void main(String[] args) throws Exception {
		Rectangle bounds = SplashScreen.getSplashScreen().getBounds();
		Robot robot = new Robot();
		SplashScreenDecorator decorator = new SplashScreenDecorator();
		decorator.setMessage("Updating...");
		decorator.setProgressRange(100);
		// The pixel sampled is 110 from the left edge and 62 above the bottom; the same point is
		// read again after the bar is shown.
		Color before = robot.getPixelColor(bounds.x + 110, bounds.y + bounds.height - 62);
		decorator.setProgressVisible(true);
		decorator.setProgressValue(50);
		// Gives the splash screen time to repaint before the second sample.
		Thread.sleep(500);
		System.out.println(before);
		System.out.println(robot.getPixelColor(bounds.x + 110, bounds.y + bounds.height - 62));
	}
}
