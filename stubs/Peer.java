// Stand-in for the running application on another client of the network (outside this project):
// the part that shares its update. It serves FOLDER with the project's URLFileServer and, on the
// project's PeerChannel, answers FIND_CLIENT_UPDATE for SERVERID with CLIENT_UPDATE_AVAILABLE and
// its URLs, "ipv4=URL;ipv6=URL;name=URL".
// Run (in stubs/netns): java -cp target/classes stubs/Peer.java FOLDER SERVERID
import dms.client.tools.UpdateGroupMessage;
import dms.client.tools.UpdateGroupMessageType;
import dms.shared.tools.file.URLFileServer;
import dms.shared.tools.network.p2p.PeerChannel;
import dms.shared.tools.network.p2p.PeerContext;
import dms.shared.tools.network.p2p.Receiver;

import java.io.IOException;

public class Peer {

    public static void main(String[] args) throws Exception {
        URLFileServer fileServer = new URLFileServer(args[0]);
        fileServer.start();
        Long serverID = Long.valueOf(args[1]);
        String urls = "ipv4=" + fileServer.getIpv4URL() + ";ipv6=" + fileServer.getIpv6URL() + ";name=" + fileServer.getNameURL();
        PeerChannel channel = new PeerChannel("UpdateGroup");
        channel.addReceiver(new Receiver<UpdateGroupMessage>() {
            @Override
            public void received(UpdateGroupMessage message, PeerContext meta) {
                if (message.getType() == UpdateGroupMessageType.FIND_CLIENT_UPDATE && serverID.equals(message.getData())) {
                    try {
                        channel.sendMessage(meta.getSender(), new UpdateGroupMessage(UpdateGroupMessageType.CLIENT_UPDATE_AVAILABLE, urls));
                        System.out.println("Answered " + meta.getSender() + " with " + urls);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        System.out.println("Sharing " + args[0] + " for server " + serverID + " at " + urls);
        Thread.currentThread().join();
    }
}
