/*
 * Typed callback for USER payloads, with the full message context alongside.
 */
package dms.shared.tools.network.p2p;

public interface Receiver<T> {
    void received(T payload, PeerContext peerContext);
}
