package dms.client.tools;

/**
 * The kinds of message that the updaters and clients of one network send on the "UpdateGroup"
 * peer channel.
 */
public enum UpdateGroupMessageType {
	GET_UPDATE_PATH,
	POST_UPDATE_PATH,
	FIND_CLIENT_UPDATE,
	CLIENT_UPDATE_AVAILABLE,
	DOWNLOADING
}
