/*
 * Tests CertificateWebService in certificate mode, first through the updater and then by calling
 * process directly. The first test starts the updater with the trust options from Certificates and
 * fills the Server Connection dialog. It then checks three things: that allow-cert.p12 was saved,
 * that a.txt came over HTTPS, and the server address handed to the launcher. The second test shows
 * that a wrong password and a target folder that does not exist both throw and leave no
 * certificate behind.
 */
package dms.utility.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;
import dms.StandIns.Certificates;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateWebServiceTest {

	@TempDir
	File dir;

	@Test
	void theCertificateModeSavesTheDealersCertificateAndUpdatesFromItsServer() throws Exception {
		File install = new File(dir, "install");
		StandIns.copyStub("tools/Elevate.exe", install);
		StandIns.write(new File(dir, "server/a.txt"), "over HTTPS");
		try (Certificates certificates = new Certificates(dir, new File(dir, "server"))) {
			List<String> options = new ArrayList<>(certificates.trust());
			Process updater = StandIns.updater(install, new File(dir, "home"), certificates.server.records, options);
			// These are fixed screen positions inside the Server Connection dialog, so moving its
			// fields or button breaks this test.
			StandIns.type("Server Connection", 315, 165, "INT5");
			StandIns.type("Server Connection", 315, 189, Certificates.PASSWORD);
			StandIns.click("Server Connection", 278, 263);
			assertEquals(0, StandIns.waitFor(updater));
			assertTrue(new File(install, "allow-cert.p12").exists());
			assertEquals("over HTTPS", StandIns.read(new File(install, "a.txt")));
			String url = "https://localhost:" + certificates.server.port;
			assertTrue(StandIns.read(new File(certificates.server.records, "launcher.txt")).contains("serveraddress " + url));
		}
	}

	@Test
	void aPasswordThatDiffersFromTheServicesOrACertificateThatCannotBeMovedIntoPlaceFailsAndNothingIsSaved() throws Exception {
		// Here the server folder is the temporary folder itself.
		try (Certificates certificates = new Certificates(dir, dir)) {
			CertificateWebService service = new CertificateWebService("INT5", "yesterday's password", dir.getPath());
			Exception refused = assertThrows(Exception.class, service::process);
			// The exact message text is asserted, so rewording it in CertificateWebService breaks
			// this case.
			assertEquals("Server password retrieved does not match specified password.", refused.getMessage());
			assertFalse(new File(dir, "allow-cert.p12").exists());

			// Elevate.exe is placed under the working folder before the case whose target folder
			// does not exist, which must end in an IOException.
			StandIns.copyStub("tools/Elevate.exe", new File("."));
			File missing = new File(dir, "missing");
			assertThrows(IOException.class, new CertificateWebService("INT5", Certificates.PASSWORD, missing.getPath())::process);
			assertFalse(new File(missing, "allow-cert.p12").exists());
		}
	}
}
