/*
 * Calls the main method of three dialogs in turn and checks that each dialog is disposed once a
 * button on it is clicked. Before each main call, press sets up a future that finds the titled
 * window and clicks the named button on the event dispatch thread. System.out is swapped for a
 * buffer so that what the mains print can be checked afterwards, and it is restored in finally.
 */
package dms.utility.installer;

import static dms.StandIns.find;
import static dms.StandIns.onEdt;
import static dms.StandIns.user;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.client.appsupport.authentication.ServerAddressDialog;
import dms.utility.certificate.CertificateDialog;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class DialogMainsTest {

	private CompletableFuture<Window> press(String title, String button) {
		// The future yields the matched window, so the caller can check after join that it is no
		// longer displayable.
		return user(title, dialog -> onEdt(() -> find(dialog, JButton.class, button).doClick()));
	}

	@Test
	void eachDialogsMainShowsItAndDisposesItWhenItIsClosed() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CompletableFuture<Window> user = press("ASP Certificate Installer", "OK");
			CertificateDialog.main(new String[0]);
			assertFalse(user.join().isDisplayable());
			user = press("Error!", "OK");
			ErrorDialog.main(new String[0]);
			assertFalse(user.join().isDisplayable());
			user = press("Server Connection", "Cancel");
			ServerAddressDialog.main(new String[0]);
			assertFalse(user.join().isDisplayable());
		} finally {
			// Restoring System.out before the assertions lets a failure report reach the real
			// console.
			System.setOut(out);
		}
		// Both strings must appear somewhere in everything the three mains printed.
		assertTrue(printed.toString().contains("result = true"));
		assertTrue(printed.toString().contains("dialog.getCMFNumber() = "));
	}
}
