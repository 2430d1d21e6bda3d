// Stand-in for the certificate service that CertificateWebService asks (outside this project):
// HTTPS on PORT, GET /api/cert/CMF with basic auth answers
// <DealerCert><Url/><Password/><Cert/></DealerCert> from the table of dealers in DEALERS, one a
// line as CMF|the day's password|the server's URL. When it starts it makes, with keytool, in KEYS:
// server.p12 (its own key, for localhost and cert-service.example, which the server stand-in uses
// for HTTPS too), each dealer's certificate CMF.p12 (the client key, under the password of
// SSLCertificateConfigurator.CERTIFICATE_PASSWORD) and trust.p12, which trusts them all
// (javax.net.ssl.trustStore for the updater and the server stand-in; password "changeit").
// Run: java -cp target/classes stubs/CertService.java DEALERS KEYS PORT
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import dms.client.appsupport.communication.SSLCertificateConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CertService {

    static final String STORE_PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        File keys = new File(args[1]);
        keys.mkdirs();
        new File(keys, "trust.p12").delete();
        String dealerPassword = new String(SSLCertificateConfigurator.CERTIFICATE_PASSWORD);
        makeKey(new File(keys, "server.p12"), "server", "CN=localhost", STORE_PASSWORD,
                "-ext", "SAN=dns:localhost,dns:cert-service.example,ip:127.0.0.1");
        Map<String, String[]> dealers = new HashMap<>();
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            String[] dealer = line.split("\\|");
            if (dealer.length == 3) {
                dealers.put(dealer[0], dealer);
                makeKey(new File(keys, dealer[0] + ".p12"), "dealer", "CN=" + dealer[0], dealerPassword);
            }
        }

        char[] password = STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(keys, "server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/cert/", exchange -> {
            String[] dealer = dealers.get(exchange.getRequestURI().getPath().substring("/api/cert/".length()));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int status = auth == null || !auth.startsWith("Basic ") ? 401 : dealer == null ? 404 : 200;
            byte[] body = new byte[0];
            if (status == 200) {
                String cert = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(keys, dealer[0] + ".p12").toPath()));
                body = ("<DealerCert><Url>" + xml(dealer[2]) + "</Url><Password>" + xml(dealer[1]) + "</Password><Cert>" + cert
                        + "</Cert></DealerCert>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
            }
            System.out.println("GET " + exchange.getRequestURI() + " " + status);
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving certificates on port " + args[2]);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Makes a key pair in a PKCS12 file and trusts its certificate in trust.p12. */
    static void makeKey(File file, String alias, String name, String password, String... options) throws Exception {
        file.delete();
        keytool(List.of("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", name, "-validity", "30",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", password, "-keypass", password), options);
        File cert = new File(file.getPath() + ".cer");
        keytool(List.of("-exportcert", "-alias", alias, "-keystore", file.getPath(), "-storepass", password, "-file", cert.getPath()));
        keytool(List.of("-importcert", "-noprompt", "-alias", file.getName(), "-file", cert.getPath(),
                "-keystore", new File(file.getParentFile(), "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        cert.delete();
    }

    static void keytool(List<String> args, String... options) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("keytool"));
        command.addAll(args);
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + ": " + output);
        }
    }
}
