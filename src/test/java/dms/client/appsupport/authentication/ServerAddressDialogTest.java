/*
 * Drives the Server Connection dialog from another thread while askForServerUrl blocks the test
 * thread, then checks the parameters it returns.
 */
package dms.client.appsupport.authentication;

import static dms.StandIns.find;
import static dms.StandIns.onEdt;
import static dms.StandIns.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ServerAddressDialogTest {

	@Test
	void theUrlModeRefusesWhatStaysInvalidAndRewritesAHostAndPort() throws Exception {
		// Pressing OK with nothing filled in must show the dealer credentials error. After
		// Certificate is clicked, "not a url!" must give Invalid Address with the dialog still
		// open. Once the field holds localhost:8080, OK is accepted.
		CompletableFuture<Window> user = user("Server Connection", dialog -> {
			onEdt(() -> find(dialog, JButton.class, "OK").doClick());
			assertNotNull(find(dialog, JLabel.class, "Dealer ID and password are required"));
			onEdt(() -> find(dialog, JCheckBox.class, "Certificate").doClick());
			onEdt(() -> find(dialog, JButton.class, "OK").doClick());
			assertNotNull(find(dialog, JLabel.class, "Invalid Address"));
			assertTrue(dialog.isShowing());
			onEdt(() -> find(dialog, JTextField.class, "not a url!").setText("localhost:8080"));
			onEdt(() -> find(dialog, JButton.class, "OK").doClick());
		});
		ServerConnectParameters parameters = ServerAddressDialog.askForServerUrl("not a url!", null);
		// join rethrows any failure in the steps, so a missing component or failed assertion fails
		// the test.
		user.join();
		assertEquals(ServerConnectParameters.Type.URL, parameters.type);
		assertEquals("http://localhost:8080", parameters.url);
	}
}
