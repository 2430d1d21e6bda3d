/*
 * Serializable envelope for one peer message, holding its type, group, sender member name,
 * optional recipient and payload. PeerChannel builds it, sends it serialized, and reads the same
 * fields back to decide delivery.
 */
package dms.shared.tools.network.p2p;

import java.io.Serializable;

public class PeerContext implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized messages readable across builds of this class that
     * keep the same fields.
     */
    private static final long serialVersionUID = 1;
    private PeerMessageType messageType;
    private String group;
    private String sender;
    private String recipient; // acts as a filter
    private Object payload;

    /**
     * Package-private, so only code in this package creates messages.
     */
    PeerContext(PeerMessageType messageType, String group, String sender, String recipient, Object payload) {
        this.messageType = messageType;
        this.group = group;
        this.sender = sender;
        this.recipient = recipient;
        this.payload = payload;
    }

    public PeerMessageType getPeerMessageType() {
        return messageType;
    }

    public String getGroup() {
        return group;
    }

    public String getSender() {
        return sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Message{" + "messageType=" + messageType + ", group=" + group + ", sender=" + sender + ", recipient=" + recipient + ", payload=" + payload + '}';
    }
}
