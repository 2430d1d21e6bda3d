/*
 * Checks CertificateDialog.showDialog, which blocks until a button closes the dialog. OK must
 * return true and keep the typed CMF number, and Cancel must return false.
 */
package dms.utility.certificate;

import static dms.StandIns.find;
import static dms.StandIns.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class CertificateDialogTest {

	/**
	 * On another thread, waits for the dialog, puts INT5 into the first empty text field, then
	 * clicks the named button.
	 */
	private CompletableFuture<Window> user(String button) {
		return StandIns.user("ASP Certificate Installer", dialog -> {
			onEdt(() -> find(dialog, JTextField.class, "").setText("INT5"));
			onEdt(() -> find(dialog, JButton.class, button).doClick());
		});
	}

	@Test
	void okGivesTrueWithTheFieldsAndCancelGivesFalse() throws Exception {
		CertificateDialog dialog = new CertificateDialog(null);
		CompletableFuture<Window> user = user("OK");
		// The steps are started first because showDialog holds the test thread until a button is
		// clicked.
		assertTrue(dialog.showDialog());
		user.join();
		assertEquals("INT5", dialog.getCMFNumber());

		user = user("Cancel");
		assertFalse(new CertificateDialog(null).showDialog());
		user.join();
	}
}
