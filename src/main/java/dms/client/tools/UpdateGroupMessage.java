package dms.client.tools;

import java.io.Serializable;

/**
 * Payload of the "UpdateGroup" peer channel: a type and its data. It travels in one datagram, so
 * it holds nothing more.
 */
public class UpdateGroupMessage implements Serializable {

	private static final long serialVersionUID = 1;
	private UpdateGroupMessageType type;
	private Object data;

	public UpdateGroupMessage(UpdateGroupMessageType type) {
		this(type, null);
	}

	public UpdateGroupMessage(UpdateGroupMessageType type, Object data) {
		this.type = type;
		this.data = data;
	}

	public UpdateGroupMessageType getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
