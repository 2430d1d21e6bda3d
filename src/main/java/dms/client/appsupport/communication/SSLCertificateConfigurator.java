/*
 * Installs process-wide defaults for HttpsURLConnection: an SSL socket factory and a hostname
 * verifier. configureCertificateManagement gets the factory from getSSLSocketFactory. That method
 * uses a PKCS12 client certificate from the working directory when one exists, and otherwise a
 * context with no key managers. Both paths check servers against the platform default trust
 * managers from getDefaultTrustManagers. Because these are static defaults, they apply to
 * HttpsURLConnection instances created after the call, so it must run before connections are
 * opened.
 */
package dms.client.appsupport.communication;

import dms.utility.certificate.CertificateFile;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLCertificateConfigurator {

    public static final String ASP_CERT_NAME = "allow-cert.p12";
    public static final String SERVICE_CONNECT_CERT_NAME = "EVO_Service_Connect_Client.p12";
    public static final char[] CERTIFICATE_PASSWORD = "<certificate-password>".toCharArray();

    public static void configureCertificateManagement() throws Exception {

        try {
            SSLSocketFactory factory = getSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);

            // Captured before the replacement is installed, so the wrapper delegates to the
            // previous default rather than to itself.
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HostnameVerifier hv = new HostnameVerifier() {
                public boolean verify(String urlHostName, SSLSession session) {
                    // A mismatch between the requested host and the session's peer host only
                    // prints a console warning; the accept or reject decision stays with the
                    // delegated verifier.
                    if (!urlHostName.equalsIgnoreCase(session.getPeerHost())) {
                        System.out.println("Warning: URL host '" + urlHostName + "' is different to SSLSession host '" + session.getPeerHost() + "'.");
                    }
                    return defaultVerifier.verify(urlHostName, session);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

        }
        catch (Exception e) {
            // Any failure, such as an unreadable certificate file or a wrong password, is rethrown
            // with the original as cause; a factory already installed before the failure stays in
            // place.
            throw new Exception("Unable to configure SSL certificates.", e);
        }

    }

    @SuppressWarnings("ConstantConditions")
    private static SSLSocketFactory getSSLSocketFactory() throws Exception {

        SSLSocketFactory socketFactory;
        // The file is looked up relative to ".", the process working directory.
        CertificateFile certificateFile = new CertificateFile(".", ASP_CERT_NAME);
        if (certificateFile.exists()) {
            socketFactory = buildPKCS12SocketFactory(certificateFile.getFullPathName());
        }
        else {

            // Without a client certificate, the context is initialised with null key managers, so
            // no client certificate is offered to the server.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, getDefaultTrustManagers(), new SecureRandom());
            socketFactory = sc.getSocketFactory();
        }

        return socketFactory;
    }

    private static SSLSocketFactory buildPKCS12SocketFactory(String certificatePath) throws Exception {

        // initialize key manager factory with the certificate
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream keyInput = new FileInputStream(certificatePath);
        // The same CERTIFICATE_PASSWORD unlocks both the keystore file and, passed again to the
        // key manager factory below, the private keys inside it.
        keyStore.load(keyInput, CERTIFICATE_PASSWORD);

        keyInput.close();
        keyManagerFactory.init(keyStore, CERTIFICATE_PASSWORD);

        // initialize SSL context
        SSLContext context = SSLContext.getInstance("TLS");
        // Client keys come from the PKCS12 file, while server certificates are still checked
        // against the default trust store.
        context.init(keyManagerFactory.getKeyManagers(), getDefaultTrustManagers(), new SecureRandom());

        return context.getSocketFactory();
    }

    private static void dumpKeyStore(KeyStore keyStore) throws Exception {

        ArrayList<String> aliasList = new ArrayList<String>();
        Enumeration<String> aliasEnum = keyStore.aliases();
        while (aliasEnum.hasMoreElements()) { aliasList.add(aliasEnum.nextElement()); }
        for (String alias : aliasList) {

            System.out.println("alias = " + alias);

            // get the certificate for this alias and print it
            Certificate cert = keyStore.getCertificate(alias);
            System.out.println("cert = " + cert.getType());
            System.out.println(cert);

        }
    }

    public static TrustManager[] getDefaultTrustManagers() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        }
        catch (GeneralSecurityException e) {
            // Checked security exceptions become an unchecked IllegalStateException, so callers
            // need no throws clause.
            throw new IllegalStateException("Unable to initialize trust managers.", e);
        }
    }
}
