// Stand-in for the application's server and for the file host that AmazonFileDownloader reads
// (both are outside this project). It serves FOLDER's update files under /software/update/ on
// PORT, and the same folder at / on FILEHOSTPORT (0: no file host). The manifest is FOLDER's
// manifest.txt when there is one, else made anew on each request with the project's Manifest.
// A file whose "md5" request header doesn't match answers 404. GET /ServerInfoServlet answers
// serverID and updateFromJBoss from the settings -DserverID (0) and -DupdateFromJBoss (false).
// A POST to /UpdateLogServlet/addLogEntry is appended to RECORDS/updatelog.txt, and every request
// to RECORDS/requests.txt as "server|filehost METHOD PATH STATUS". With -Dhttps=KEYSTORE.p12
// (password -Dhttps.password) the server speaks HTTPS and, with -Dhttps.clientAuth=true, asks
// for a client key that the trust store (javax.net.ssl.trustStore) accepts.
// Run: java -cp target/classes stubs/UpdateServer.java FOLDER PORT FILEHOSTPORT RECORDS
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import dms.shared.tools.file.Md5Sum;
import dms.utility.updater.Manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class UpdateServer {

    static File folder;
    static File records;

    public static void main(String[] args) throws Exception {
        folder = new File(args[0]).getCanonicalFile();
        records = new File(args[3]);
        records.mkdirs();
        HttpServer server = createServer(Integer.parseInt(args[1]));
        server.createContext("/software/update/", exchange -> serveFile(exchange, "server", exchange.getRequestURI().getPath().substring("/software/update".length())));
        server.createContext("/ServerInfoServlet", exchange -> answer(exchange, "server", 200,
                "serverID=" + System.getProperty("serverID", "0") + "\nupdateFromJBoss=" + System.getProperty("updateFromJBoss", "false") + "\n"));
        server.createContext("/UpdateLogServlet/addLogEntry", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            append("updatelog.txt", URLDecoder.decode(body, StandardCharsets.UTF_8) + "\n");
            answer(exchange, "server", 200, "OK");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int fileHostPort = Integer.parseInt(args[2]);
        if (fileHostPort != 0) {
            HttpServer fileHost = HttpServer.create(new InetSocketAddress("127.0.0.1", fileHostPort), 0);
            fileHost.createContext("/", exchange -> serveFile(exchange, "filehost", exchange.getRequestURI().getPath()));
            fileHost.setExecutor(Executors.newCachedThreadPool());
            fileHost.start();
        }
        System.out.println("Serving " + folder + " on port " + args[1] + ", file host on port " + args[2]);
    }

    static HttpServer createServer(int port) throws Exception {
        String keyStoreFile = System.getProperty("https");
        if (keyStoreFile == null) {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        char[] password = System.getProperty("https.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(Boolean.getBoolean("https.clientAuth"));
                params.setSSLParameters(parameters);
            }
        });
        return server;
    }

    static void serveFile(HttpExchange exchange, String who, String path) throws IOException {
        File file = new File(folder, path).getCanonicalFile();
        byte[] bytes = null;
        if (file.toPath().startsWith(folder.toPath()) && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        } else if (path.equals("/manifest.txt")) {
            File made = File.createTempFile("manifest", ".txt");
            new Manifest(made, folder).saveManifest(made);
            bytes = Files.readAllBytes(made.toPath());
            made.delete();
        }
        String md5 = exchange.getRequestHeaders().getFirst("md5");
        try {
            if (bytes != null && md5 != null && !md5.equalsIgnoreCase(new Md5Sum().getSum(file.getPath()))) {
                bytes = null;
            }
        } catch (Exception e) {
            bytes = null;
        }
        if (bytes == null) {
            answer(exchange, who, 404, null);
            return;
        }
        record(who + " " + exchange.getRequestMethod() + " " + path + " 200");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void answer(HttpExchange exchange, String who, int status, String body) throws IOException {
        record(who + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static synchronized void record(String line) throws IOException {
        append("requests.txt", line + "\n");
    }

    static synchronized void append(String name, String text) throws IOException {
        Files.writeString(new File(records, name).toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
