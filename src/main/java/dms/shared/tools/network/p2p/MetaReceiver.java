/*
 * Called on the listener thread for each accepted message of its registered types.
 */
package dms.shared.tools.network.p2p;

public interface MetaReceiver {
    void received(PeerContext peerContext);
}
