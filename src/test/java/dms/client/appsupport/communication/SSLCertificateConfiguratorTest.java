/*
 * Checks that configureCertificateManagement presents the file named ASP_CERT_NAME in the working
 * folder as the client key. The key goes to an HTTPS server started by Certificates, which demands
 * one.
 */
package dms.client.appsupport.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dms.StandIns;
import dms.StandIns.Certificates;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLCertificateConfiguratorTest {

	@TempDir
	File dir;

	@Test
	void allowCertIsPresentedAsTheClientKeyToAServerThatAsksForOne() throws Exception {
		File cwd = StandIns.cleanWorkingFolder();
		try (Certificates certificates = new Certificates(dir, dir)) {
			URL url = new URL("https://localhost:" + certificates.server.port + "/ServerInfoServlet");
			SSLCertificateConfigurator.configureCertificateManagement();
			// The working folder was just emptied, so there is no key to present; the handshake
			// fails and getResponseCode throws.
			assertThrows(IOException.class, () -> ((HttpURLConnection) url.openConnection()).getResponseCode());

			// INT5.p12 comes from the keys folder of Certificates. Copying it in and configuring
			// again lets the same URL answer 200.
			Files.copy(new File(certificates.keys, "INT5.p12").toPath(), new File(cwd, SSLCertificateConfigurator.ASP_CERT_NAME).toPath());
			SSLCertificateConfigurator.configureCertificateManagement();
			assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
		}
	}
}
