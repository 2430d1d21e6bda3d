package dms.utility.installer;

import static dms.StandIns.await;
import static dms.StandIns.find;
import static dms.StandIns.onEdt;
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

	private CompletableFuture<Void> press(String title, String button) {
		return CompletableFuture.runAsync(() -> {
			try {
				Window dialog = await(title);
				onEdt(() -> find(dialog, JButton.class, button).doClick());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void eachDialogsMainShowsItAndReturnsWhenItIsClosed() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CompletableFuture<Void> user = press("ASP Certificate Installer", "OK");
			CertificateDialog.main(new String[0]);
			user.join();
			user = press("Error!", "OK");
			ErrorDialog.main(new String[0]);
			user.join();
			user = press("Server Connection", "Cancel");
			ServerAddressDialog.main(new String[0]);
			user.join();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("result = true"));
		assertTrue(printed.toString().contains("dialog.getCMFNumber() = "));
	}
}
