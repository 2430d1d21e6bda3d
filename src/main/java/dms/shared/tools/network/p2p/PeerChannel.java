/*
 * Lets processes exchange serialized messages within a named group over multicast sockets from a
 * PeerSocketProvider. Construction registers a ping responder and starts a daemon listener thread,
 * then announces the member with JOIN. The listener reads datagrams, deserializes them into
 * PeerContext objects and hands those addressed to this member to receivers. Each send builds a
 * PeerContext, serializes it and pushes it through a fresh socket. MetaReceivers are keyed by
 * message type, while plain Receivers get only USER payloads. Close stops the listener and
 * announces LEAVE.
 */
package dms.shared.tools.network.p2p;

import dms.shared.framework.log.LogAdapter;
import dms.shared.tools.thread.DaemonThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PeerChannel {

    private static PeerSocketProvider defaultProvider = new PeerSocketProvider();
    private static Random random = new Random();
    // only the program's own messages and the java.lang values they carry are read from the network
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter("dms.**;java.lang.*;!*");
    private String groupName;
    private String memberName;
    private PeerSocketProvider provider;
    /**
     * There is one list per PeerMessageType, filled in the constructor, so lookups in
     * processMessage and addReceiver never return null. Copy-on-write lists let receivers be added
     * or removed while the listener thread iterates.
     */
    private Map<PeerMessageType, List<MetaReceiver>> receiverMap;
    private List<Receiver> userReceivers;
    private Future listenerFuture;
    private PeerSocket listenerSocket;
    private ExecutorService executor;

    public PeerChannel(String groupName) throws IOException {
        this(groupName, defaultProvider);
    }

    public PeerChannel(String groupName, PeerSocketProvider provider) throws IOException {
        this.groupName = groupName;
        this.provider = provider;
        receiverMap = new HashMap<PeerMessageType, List<MetaReceiver>>();
        // Must run before setupListenerThread, which registers the ping handler into this map and
        // starts delivering messages.
        for (PeerMessageType messageType : PeerMessageType.values()) {
            receiverMap.put(messageType, new CopyOnWriteArrayList<MetaReceiver>());
        }
        userReceivers = new CopyOnWriteArrayList<Receiver>();
        createMemberName();
        setupListenerThread();
        // JOIN is sent only after the listener socket has joined the group and the listener is
        // running.
        sendMessage(PeerMessageType.JOIN, null, null);
    }

    private void createMemberName() throws UnknownHostException {
        int randomValue = Math.abs(random.nextInt());

        // The name is the host name plus eight hex digits; for example, a random value of 255 on
        // host "alpha" gives "alpha-000000ff". processMessage uses this name to drop the member's
        // own messages and to match recipients.
        memberName = InetAddress.getLocalHost().getHostName() + "-" + String.format("%08x", randomValue);
    }

    private void setupListenerThread() throws IOException {
        // register ping handler
        addReceiver(PeerMessageType.PING, new InternalReceiver());
        listenerSocket = provider.createSocket();
        listenerSocket.joinGroup();

        Callable callable = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                listenForMessages();
                return null;
            }
        };
        executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        listenerFuture = executor.submit(callable);
    }

    /**
     * A read failure, such as the socket being closed by close, escapes the loop and ends the
     * thread. The finally closes the listener socket on every exit path.
     */
    private void listenForMessages() throws IOException, ClassNotFoundException {
        try {
            while (!Thread.interrupted()) {
                byte[] data = listenerSocket.readData();

                try {
                    InputStream is = new ByteArrayInputStream(data);
                    ObjectInputStream os = new ObjectInputStream(is);
                    // The filter is set before readObject, so classes outside the pattern are
                    // rejected during decoding, and the catch below drops the packet.
                    os.setObjectInputFilter(MESSAGE_FILTER);
                    PeerContext context = (PeerContext) os.readObject();
                    os.close();
                    is.close();

                    // Receivers run synchronously on this single listener thread, so a slow
                    // receiver delays every later message.
                    processMessage(context);
                } catch (Exception e) {
                    // a packet that is no message, or a failing receiver, must not end the listener
                    LogAdapter.getAdapter(PeerChannel.class).error("Dropped a message on the peer channel", e);
                }
            }
        } finally {
            listenerSocket.close();
        }
    }

    private void processMessage(PeerContext context) {
        // A message is accepted only when the group matches, the sender is not this member (its
        // own multicasts can reach its listener), and the recipient is either null for a broadcast
        // or equal to this member's name.
        if (context.getGroup().equals(groupName)
                && !context.getSender().equals(memberName)
                && ((context.getRecipient() == null) || (context.getRecipient().equals(memberName)))) {
            List<MetaReceiver> receiverList = receiverMap.get(context.getPeerMessageType());
            for (MetaReceiver receiver : receiverList) {
                receiver.received(context);
            }
            // Type-specific MetaReceivers run first; USER messages then also reach every plain
            // Receiver with the payload unwrapped.
            if (context.getPeerMessageType().equals(PeerMessageType.USER)) {
                for (Receiver receiver : userReceivers) {
                    receiver.received(context.getPayload(), context);
                }
            }
        }
    }

    /**
     * This is a broadcast; each member's InternalReceiver answers with a PING_RESPONSE addressed
     * to this member, which MetaReceivers registered for that type will see.
     */
    public void pingMembers() throws IOException {
        sendMessage(PeerMessageType.PING, null, null);
    }

    public void sendMessage(String recipient, Object payload) throws IOException {
        sendMessage(PeerMessageType.USER, recipient, payload);
    }

    /**
     * The serialized message must fit in 1024 bytes, or PeerSocketImpl rejects it with an
     * IOException. A payload that is not Serializable fails in writeObject before any socket is
     * opened.
     */
    private void sendMessage(PeerMessageType messageType, String recipient, Object payload) throws IOException {
        PeerContext context = new PeerContext(messageType, groupName, memberName, recipient, payload);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oo = new ObjectOutputStream(os);
        oo.writeObject(context);
        // Each send opens and closes its own socket, so sending never uses the listener socket.
        PeerSocket ps = null;
        try {
            ps = provider.createSocket();
            ps.sendData(os.toByteArray());
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    public void close() throws IOException {
        // Cancelling with interruption stops the loop at its next interrupted check.
        listenerFuture.cancel(true);
        while (!listenerFuture.isDone()) {
            Thread.yield();
        }
        executor.shutdown();
        // the listener thread is blocked in its read until the socket closes
        listenerSocket.close();
        // LEAVE goes through a fresh socket from the provider, so it can still be sent after the
        // listener socket is closed.
        sendMessage(PeerMessageType.LEAVE, null, null);
    }

    public String getMemberName() {
        return memberName;
    }

    public void addReceiver(Receiver receiver) {
        userReceivers.add(receiver);
    }

    public void addReceiver(PeerMessageType type, MetaReceiver receiver) {
        addReceiver(new PeerMessageType[]{type}, receiver);
    }

    /**
     * A null or empty type array registers the receiver for USER messages only. A receiver listed
     * under several types is called for messages of each of those types.
     */
    public void addReceiver(PeerMessageType[] type, MetaReceiver receiver) {
        if ((type == null) || (type.length == 0)) {
            receiverMap.get(PeerMessageType.USER).add(receiver);
        } else {
            for (PeerMessageType messageType : type) {
                receiverMap.get(messageType).add(receiver);
            }
        }
    }

    public void removeReceiver(Receiver receiver) {
        userReceivers.remove(receiver);
    }

    /**
     * Removes the receiver from every type list it was registered under.
     */
    public void removeReceiver(MetaReceiver receiver) {
        for (List<MetaReceiver> receivers : receiverMap.values()) {
            receivers.remove(receiver);
        }
    }

    /**
     * Registered for PING in setupListenerThread; it replies only to the pinging member by naming
     * it as the recipient.
     */
    private class InternalReceiver implements MetaReceiver {

        @Override
        public void received(PeerContext peerContext) {
            switch (peerContext.getPeerMessageType()) {
                case PING:
                    try {
                        sendMessage(PeerMessageType.PING_RESPONSE, peerContext.getSender(), null);
                    } catch (IOException ioe) {
                        // failure to respond to ping is ignored
                    }
                    break;
            }
        }
    }
}
