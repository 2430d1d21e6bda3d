/*
 * Fetches a certificate for a CMF id from an HTTPS XML service that uses basic authentication, and
 * saves it under installPath with a fixed file name. process() is the entry point: it fetches the
 * base64 certificate text, decodes it, and hands the bytes to CertificateFile.save. While parsing
 * the reply, the password returned by the service is compared with the one supplied, and the
 * service's Url element is stored in serverURL. getServerURL therefore returns null until a fetch
 * has parsed a Url.
 */
package dms.utility.certificate;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CertificateWebService {
    /**
     * The %s is replaced by the CMF id in both process and main.
     */
    private static final String WEB_SERVICE_URL = "https://cert-service.example/api/cert/%s";
    private static final String ASP_CERT_NAME = "allow-cert.p12";

    private String installPath;
    private String serverURL;
    private String cmf;
    private String password;

    public CertificateWebService(String cmf, String password, String installPath) {
        this.installPath = installPath;
        this.cmf = cmf;
        this.password = password;
    }

    public void process() throws Exception {
        System.out.println("Getting the ASP certificate");
        String certString = getASPCertificateString(String.format(WEB_SERVICE_URL, cmf), password);
        CertificateFile certFile = new CertificateFile(installPath, ASP_CERT_NAME);
        certFile.save(DatatypeConverter.parseBase64Binary(certString));
        System.out.println("Saved the ASP certificate");
    }

    public String getServerURL() { return serverURL; }

    private String getASPCertificateString(String webServiceURL, String password) throws Exception {
        System.out.println ("Retrieving cert from: " + webServiceURL);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so external entities cannot be resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            URL url = new URL (webServiceURL);
            InputStream inputStream = null;
            try {
                // Passing null to init makes the context use the default installed key managers,
                // trust managers and random source, while the protocol is fixed to TLSv1.2.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                // The cast holds because WEB_SERVICE_URL is an https URL.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                String userPass = "<username>:<password>";
                // The Basic header value is the base64 of "user:password", using the platform
                // default charset for the bytes.
                String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userPass.getBytes());
                conn.setRequestProperty ("Authorization", basicAuth);
                conn.setRequestProperty("Accept", "text/xml");
                inputStream = conn.getInputStream();
                Document doc = db.parse(inputStream);
                String serverCert = null;
                String serverPassword = null;
                // These are the document's top-level nodes, so DealerCert must be the root
                // element, and only its direct children are examined. The expected shape is
                // <DealerCert><Url>..</Url><Password>..</Password><Cert>..</Cert></DealerCert>.
                NodeList nl = doc.getChildNodes();
                for (int i=0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    if (node.getNodeName().equals("DealerCert")) {
                        NodeList childNodes = node.getChildNodes();
                        for (int j=0; j < childNodes.getLength(); j++) {
                            Node childNode = childNodes.item(j);
                            if (childNode.getNodeName().equals ("Url")) {
                                serverURL = childNode.getFirstChild().getNodeValue();
                                if (serverURL == null) {
                                    serverURL = "";
                                }
                                if (! serverURL.toLowerCase().startsWith("https://")) {
                                    serverURL = "https://" + serverURL;
                                }
                            }
                            // If an element appears more than once, the last occurrence wins for
                            // Url, Password and Cert alike.
                            if (childNode.getNodeName().equals ("Password")) {
                                serverPassword = childNode.getFirstChild().getNodeValue();
                            }
                            if( childNode.getNodeName().equals("Cert")) {
                                serverCert = childNode.getFirstChild().getNodeValue();
                            }
                        }
                    }
                }

                // The password is compared only when the reply contains a Password element.
                // Without one, any supplied password is accepted.
                if (serverPassword != null) {
                    if (! serverPassword.equals(password) ) {
                        throw new Exception("Server password retrieved does not match specified password.");
                    }
                }

                // A Url element is required; the Cert value is returned without a null check here.
                if (serverURL == null) {
                    throw new Exception("Could not get the serverURL from the web service " + webServiceURL);
                }
                return serverCert;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown, so the caller still gets the
            // failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A manual test that runs only the fetch and parse, with an empty install path.
     */
    public static void main(String[] args) {
        CertificateWebService cws = new CertificateWebService("INT5", "<password>","");

        try {
            cws.getASPCertificateString(String.format(WEB_SERVICE_URL, cws.cmf), cws.password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
