/*
 * Wraps a MulticastSocket bound to the configured port, joining and sending to one group address
 * with whole datagrams of at most 1024 bytes.
 */
package dms.shared.tools.network.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class PeerSocketImpl implements PeerSocket {

    /**
     * Limit in both directions: sendData rejects larger arrays, and a longer incoming datagram is
     * truncated to this size by DatagramPacket.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * A time-to-live of 1 keeps sent datagrams from being forwarded past the first router, which
     * confines the group to the local subnet.
     */
    private static final int MULTICAST_TTL = 1;
    
    private MulticastSocket multicastSocket;
    private String multicast_address;
    private int multicast_port;

    PeerSocketImpl(String multicast_address, int multicast_port) throws IOException {
        this.multicast_address = multicast_address;
        this.multicast_port = multicast_port;
        multicastSocket = new MulticastSocket(multicast_port);
        multicastSocket.setReuseAddress(true);
    }

    @Override
    public void joinGroup() throws IOException {
        multicastSocket.joinGroup(InetAddress.getByName(multicast_address));
    }

    @Override
    public byte[] readData() throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
        multicastSocket.receive(datagramPacket);
        // Copies only the bytes received, so the returned array's length matches the datagram's
        // length rather than the buffer's.
        byte[] data = new byte[datagramPacket.getLength()];
        System.arraycopy(datagramPacket.getData(), 0, data, 0, data.length);
        return data;
    }

    @Override
    public void sendData(byte[] buf) throws IOException {
        if (buf.length > BUFFER_SIZE) {
            throw new IOException("Payload is to large");
        }
        DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(multicast_address), multicast_port);
        multicastSocket.setTimeToLive(MULTICAST_TTL);
        multicastSocket.send(packet);
    }

    @Override
    public void close() {
        multicastSocket.close();
    }
    
}
