/*
 * Checks that a PeerChannel named "test" drops packets it cannot use. It must still deliver the
 * next valid UpdateGroupMessage to its receivers.
 */
package dms.shared.tools.network.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dms.client.tools.UpdateGroupMessage;
import dms.client.tools.UpdateGroupMessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** In the test's private network namespace. */
class PeerChannelTest {

	@Test
	void aPacketThatIsNoMessageOrCarriesAClassOutsideTheProgramIsDroppedAndTheChannelGoesOnReceiving() throws Exception {
		PeerChannel listener = new PeerChannel("test");
		PeerChannel sender = new PeerChannel("test");
		BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		listener.addReceiver((Receiver<Object>) (payload, meta) -> received.add(payload));
		try {
			PeerSocket socket = new PeerSocketProvider().createSocket();
			// A raw socket from PeerSocketProvider sends bytes that are not a serialized message.
			socket.sendData("no message".getBytes());
			socket.close();
			// ArrayList is serializable, but its class is outside the program, so this payload
			// must be dropped as well.
			sender.sendMessage(null, new ArrayList<>(List.of("a list")));
			sender.sendMessage(null, new UpdateGroupMessage(UpdateGroupMessageType.POST_UPDATE_PATH, "path"));

			// The first payload received must be the third one sent. The 10-second bound turns a
			// missing delivery into null, which fails the next assertion.
			Object first = received.poll(10, TimeUnit.SECONDS);
			assertEquals(UpdateGroupMessage.class, first == null ? null : first.getClass());
			assertEquals("path", ((UpdateGroupMessage) first).getData());
		} finally {
			listener.close();
			sender.close();
		}
	}
}
