package dms.shared.tools.file;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dms.shared.framework.log.LogAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

/**
 * A simple HTTP file server that sits on top of the Java HttpServer class and
 * serves the files found below a root path.
 */
public class URLFileServer {
    private static final int BUFFER_SIZE = 2048;
    private HttpServer server;
    private String rootPath;
    private int port;
    private String nameURL;
    private String ipv4URL;
    private String ipv6URL;

    /**
     * Creates an HTTP server that automatically assigns a random ephemeral port
     * number and looks to the given path for all URL requests.
     *
     * @param rootPath the path to handle URL requests relative to, cannot be <code>null</code>
     * @throws IOException if a socket could not be created
     */
    public URLFileServer(String rootPath) throws IOException {
        this.rootPath = rootPath;
        // Port 0 lets the system pick a free ephemeral port, and a backlog of 0 uses the system
        // default. The chosen port is only known once the socket is bound.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", new SimpleHttpHandler());
        // Read the port back from the bound socket, since 0 was requested and the URLs need the
        // real number.
        port = server.getAddress().getPort();
        calculateURLs();
    }

    /**
     * Creates an HTTP server that listens to the given port and looks to the given
     * path for all URL requests.
     *
     * @param rootPath the path to handle URL requests relative to, cannot be <code>null</code>
     * @param port     the port number to listen to or '0' to assign the random
     *                 ephemeral port number.
     * @throws IOException if a socket could not be created due to an invalid
     *                     port number
     */
    public URLFileServer(String rootPath, int port) throws IOException {
        this.rootPath = rootPath;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new SimpleHttpHandler());
        // read back, as port 0 picks a free one
        this.port = server.getAddress().getPort();
        calculateURLs();
    }

    /**
     * Starts listening to all inbound HTTP requests on the given port and
     * responding appropriately to file URLS.
     */
    public void start() {
        server.start();
    }

    /**
     * Stops listening to any further HTTP requests for files without waiting
     * for active requests.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Looks up the host name and IP addresses and sets up the available URLs
     * for this file server.
     *
     * @throws UnknownHostException if resolution for the host name of the machine
     *                              this server is running on cannot be resolved.
     */
    private void calculateURLs() throws UnknownHostException, SocketException {
        String hostName = InetAddress.getLocalHost().getHostName();
        String ipv4 = null;
        String ipv6 = null;
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        // The scan stops as soon as either address family is found. Only the first qualifying
        // interface that has any address is used, so the other family can stay null.
        while (e.hasMoreElements() && ipv4 == null && ipv6 == null) {
            NetworkInterface ni = e.nextElement();
            // Only interfaces whose names start with these prefixes are considered. Loopback and
            // any other interfaces are skipped.
            if (ni.getName().startsWith("eth") || ni.getName().startsWith("ens") || ni.getName().startsWith("enp")
                    || ni.getName().startsWith("wl")) {
                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress ip = inetAddresses.nextElement();
                    // The first address of each family on the interface wins, and later ones are
                    // ignored.
                    if (ip instanceof Inet4Address && ipv4 == null) {
                        ipv4 = ip.getHostAddress();
                    } else if (ip instanceof Inet6Address && ipv6 == null) {
                        ipv6 = ip.getHostAddress();
                    }
                }
            }
        }

        // A URL is built only for values that were found. The matching getter returns null
        // otherwise.
        if (hostName != null) {
            nameURL = String.format("http://%s:%d", hostName, port);
        }
        if (ipv4 != null) {
            ipv4URL = String.format("http://%s:%d", ipv4, port);
        }
        if (ipv6 != null) {
            ipv6URL = String.format("http://[%s]:%d", ipv6, port);
        }
    }

    /**
     * Gets the URL using the host name for retrieving files.
     */
    public String getNameURL() {
        return nameURL;
    }

    /**
     * Gets the URL using the IPv4 address for retrieving files.
     */
    public String getIpv4URL() {
        return ipv4URL;
    }

    /**
     * Gets the URL using the IPv6 address for retrieving files.
     */
    public String getIpv6URL() {
        return ipv6URL;
    }

    private class SimpleHttpHandler implements HttpHandler {
        /**
         * Validates the inbound HTTP request and sends back the the requested file
         * if that file is found to exist.
         *
         * @param httpExchange provides access to the context of the request and
         *                     response
         * @throws IOException should not occur, but if the file cannot be retrieved
         *                     in either an input stream or output stream then this
         *                     exception will be thrown
         */
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            try {
                // The request path already starts with "/", so root "/srv/files" and "/a/b.txt"
                // give "/srv/files/a/b.txt". It is decoded, so "/c%20d.txt" names "c d.txt".
                String filePath = rootPath + httpExchange.getRequestURI().getPath();
                // normalize() folds ".." segments before the prefix test, so "/srv/files/../x"
                // resolves to "/srv/x" and is rejected.
                File file = new File(filePath);

                // Only files below the root path may be served
                boolean insideRoot = file.toPath().toAbsolutePath().normalize()
                        .startsWith(new File(rootPath).toPath().toAbsolutePath().normalize());

                // Check the MD5 sum
                String requestedMd5 = null;
                // Only the first "md5" header value is compared.
                List<String> md5List = httpExchange.getRequestHeaders().get("md5");
                if(md5List != null && !md5List.isEmpty()) {
                    requestedMd5 = md5List.get(0);
                }
                String foundMd5 = null;
                // The checksum is computed only when the client asked for one and the path lies
                // under the root.
                if(insideRoot && requestedMd5 != null) {
                    Md5Sum sum = new Md5Sum();
                    foundMd5 = sum.getSum(file.getAbsolutePath());
                }

                // A checksum mismatch answers 404, the same as a missing or out-of-root file.
                if (insideRoot && file.exists() && (requestedMd5 == null || requestedMd5.equals(foundMd5))) {
                    try (InputStream is = new FileInputStream(file)) {
                        // The declared length is the file size, so exactly that many bytes must
                        // follow.
                        httpExchange.sendResponseHeaders(200, file.length());
                        byte[] bytes = new byte[BUFFER_SIZE];
                        int count;
                        while ((count = is.read(bytes)) >= 0) {
                            httpExchange.getResponseBody().write(bytes, 0, count);
                        }
                    }
                } else {
                    // A length of -1 sends the status with no response body.
                    httpExchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                // Any failure while serving is logged and answered with 500, which fails in turn
                // once a 200 has been sent.
                LogAdapter.getAdapter(URLFileServer.class).error("An error occurred in the HTTP Handler on the client", e);
                httpExchange.sendResponseHeaders(500, -1);
            } finally {
                // Always close the exchange so the connection and its streams are released on
                // every path.
                httpExchange.close();
            }
        }
    }
}
