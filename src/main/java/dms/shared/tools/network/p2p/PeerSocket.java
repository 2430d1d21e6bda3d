/*
 * Datagram socket operations PeerChannel needs: join a group, read, send and close.
 */
package dms.shared.tools.network.p2p;

import java.io.IOException;

interface PeerSocket {
    
    void joinGroup() throws IOException;
    
    byte[] readData() throws IOException;
    
    void sendData(byte[] data) throws IOException;
    
    void close();
    
}
