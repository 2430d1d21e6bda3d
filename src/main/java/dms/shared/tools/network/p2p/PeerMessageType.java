/*
 * Message kinds; only USER carries application payloads to plain Receivers.
 */
package dms.shared.tools.network.p2p;

public enum PeerMessageType {

    JOIN, LEAVE, PING, PING_RESPONSE, USER;
}
