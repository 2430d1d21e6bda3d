/*
 * Supplies PeerSockets for a multicast group and port, using the built-in defaults below unless
 * the public constructor gives others.
 */
package dms.shared.tools.network.p2p;

import java.io.IOException;

class PeerSocketProvider {

    /**
     * Default group address and port for the no-argument constructor; PeerChannel's
     * single-argument constructor relies on them through its shared default provider.
     */
    private static final String MULTICAST_ADDRESS = "229.1.2.3";
    private static final int MULTICAST_PORT = 64123;

    private String multicastAddress;
    private int multicastPort;

    PeerSocketProvider() {
        multicastAddress = MULTICAST_ADDRESS;
        multicastPort = MULTICAST_PORT;
    }

    public PeerSocketProvider(String multicastAddress, int multicastPort) {
        this.multicastAddress = multicastAddress;
        this.multicastPort = multicastPort;
    }

    PeerSocket createSocket() throws IOException {
        return new PeerSocketImpl(multicastAddress, multicastPort);
    }

    /**
     * Uses the given address and port instead of the provider's fields.
     */
    PeerSocket createSocket(String multicast_address, int multicast_port) throws IOException {
        return new PeerSocketImpl(multicast_address, multicast_port);
    }
}
