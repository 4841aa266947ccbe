/*
 * Checks outgoing transports against Peer, a small TCP host on a loopback port that reads one
 * message per connection and answers a fixed reply. submit wraps a transport in an
 * XML-transforming transport and sends a map with a host transaction code and an amount.
 * Transports come from the configuration by bean name or are built by hand. The transaction code
 * picks the port and timeout, and a timeout shorter than the peer's delay, or a port with no
 * listener, ends in the cannot-reach-host key. The rule-based transports read the bank from the
 * request context set on CoreControllerImpl, which stopPeer clears after each test along with the
 * peer.
 */
package com.melvitix.uibs;

import static com.melvitix.uibs.TestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.CoreControllerImpl;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.transport.TransformTransport;
import com.melvitix.pe.service.event.support.EventImpl;
import com.melvitix.pe.transform.XmlTransformer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Events, transports by transaction and transports by the bank's rules; peers on localhost. */
public class TransportTest {
	/**
	 * The _RejCode element is what the tests read back from the parsed reply map.
	 */
	private static final String REPLY = "<Message><_RejCode>000000</_RejCode></Message>";

	/** A host on a localhost port: reads a message (framed with an 8-byte head whose length starts at byte 2, or up to the
	 * half-close), waits delay ms, replies REPLY in the same framing and, if close is set, closes. */
	static class Peer extends Thread {
		final ServerSocket server;
		final boolean framed;
		final long delay;
		final boolean close;
		/**
		 * Written by the peer thread and read by the test thread, hence volatile. Holds the last
		 * whole message, framing head included.
		 */
		volatile String received;

		Peer(int port, boolean framed, long delay, boolean close) throws Exception {
			// Backlog 5, bound to the loopback address only. Binding throws if the port is still
			// taken, for example by a peer not yet shut down.
			server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
			this.framed = framed;
			this.delay = delay;
			this.close = close;
			// Daemon, so a peer left blocked in accept does not keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream message = new ByteArrayOutputStream();
					if (framed) {
						byte[] head = new byte[8];
						// readFully blocks until all 8 bytes arrive or throws at end of stream.
						// Bytes 2 to 7 hold the body length as six ASCII digits.
						new DataInputStream(in).readFully(head);
						// For example, a head whose last six bytes read 000046 gives a 46-byte
						// body.
						byte[] body = new byte[Integer.parseInt(new String(head, 2, 6, "US-ASCII"))];
						new DataInputStream(in).readFully(body);
						message.write(head);
						message.write(body);
					} else {
						// An unframed message ends only when the client closes or half-closes its
						// output, so a client that waits for the reply first gets none.
						for (int b; (b = in.read()) >= 0;) {
							message.write(b);
						}
					}
					received = message.toString("UTF-8");
					// The delay lets a transaction timeout shorter than it expire before the
					// reply.
					Thread.sleep(delay);
					OutputStream out = socket.getOutputStream();
					byte[] reply = REPLY.getBytes("UTF-8");
					if (framed) {
						// Mirrors the incoming head: two zero bytes, then REPLY's length as six
						// digits, 000046 for its 46 bytes.
						out.write(new byte[2]);
						out.write(String.format("%06d", reply.length).getBytes("US-ASCII"));
					}
					out.write(reply);
					out.flush();
					// Without close, the connection stays open after the reply and the loop goes
					// back to accept.
					if (close) {
						socket.close();
					}
				}
			} catch (Exception e) {
				// closed
			}
		}

		void shutdown() throws Exception {
			// Closing the server socket makes the blocked accept throw, which ends the thread
			// through the catch.
			server.close();
		}
	}

	private Peer peer;

	@After
	public void stopPeer() throws Exception {
		// Clears the request context set by the rule-based test so later tests do not pick up its
		// bank.
		CoreControllerImpl.setContext(null);
		if (peer != null) {
			peer.shutdown();
		}
	}

	/** Sends data with the transaction code through the named transport, as the platform does. */
	private Object submit(Object transport, String hostTrsCode) throws Exception {
		// The transform turns the map into XML for the inner transport and parses the reply back
		// into a map, from which the tests read _RejCode.
		TransformTransport transform = new TransformTransport();
		transform.setTransformer(new XmlTransformer());
		transform.setTransport((Transport) transport);
		Map data = new HashMap();
		data.put("_HostTransactionCode", hostTrsCode);
		data.put("Amount", "100");
		return transform.submit(data);
	}

	private void assertUnreachable(Object transport, String hostTrsCode) throws Exception {
		assertFails("peservice.can_not_reach_host", () -> submit(transport, hostTrsCode));
	}

	@Test
	public void eventsGoOutFormattedAndOnlyANullReplyIsSuccess() throws Exception {
		EventTransport events = (EventTransport) TestSupport.bean("eventTransport");
		// The configured transport replies null, which submit treats as success.
		EventImpl event = new EventImpl("source", "monitor", 3, Collections.singletonMap("AccessState", "0"));
		assertNull(events.submit(event));
		final Object[] sent = new Object[1];
		// A stub that records what it is given and replies busy. The non-null reply must make
		// submit throw, with the reply as the first argument.
		events.setTransport(new Transport() {
			public Object submit(Object data) {
				sent[0] = data;
				return "busy";
			}
		});
		try {
			events.submit(event);
			fail();
		} catch (PeRuntimeException e) {
			assertEquals("peservice.can_not_reach_host", e.getMessageKey());
			assertEquals("busy", e.getArgs()[0]);
		} finally {
			// Restores the configured transport, since the bean is shared through the single
			// context.
			events.setTransport((Transport) TestSupport.bean("dummyTransport"));
		}
		// The formatted event is expected to list its fields in element order, with the data map
		// in Map.toString form.
		assertTrue(sent[0].toString().indexOf("<EventData>{AccessState=0}</EventData><EventSource>source</EventSource>"
				+ "<EventTarget>3</EventTarget><EventType>monitor</EventType>") > 0);
	}

	@Test
	public void transportsTakeTheHostOfTheTransaction() throws Exception {
		// Unframed peer that replies after 500 ms and then closes.
		peer = new Peer(18610, false, 500, true);
		Object multiTimeout = TestSupport.bean("multiTimeoutTcpTransport");
		assertEquals("000000", ((Map) submit(multiTimeout, "query")).get("_RejCode"));
		assertTrue(peer.received.indexOf("<Amount>100</Amount>") > 0);
		// slowTrs has a timeout of 200 ms
		assertUnreachable(multiTimeout, "slowTrs");
		// Built without the configuration; the mapping sends transaction other to port 18612,
		// where nothing listens.
		MultiTimeoutTcpTransport refused = new MultiTimeoutTcpTransport();
		refused.setHost("localhost");
		refused.setPort(18610);
		refused.setPortMapping(Collections.singletonMap("other", "18612"));
		assertUnreachable(refused, "other");
		// Frees port 18610 before the framed peer binds it.
		peer.shutdown();

		peer = new Peer(18610, true, 0, true);
		assertEquals("000000", ((Map) submit(TestSupport.bean("multiParamsTcpTransport"), "query")).get("_RejCode"));
		// The framed transport's head is two zero bytes and the body length in six digits. So the
		// received length minus 8 must equal the stated number, and the XML follows at once.
		assertTrue(peer.received, peer.received.startsWith("\0\0" + String.format("%06d", peer.received.length() - 8) + "<?xml"));
	}

	@Test
	public void ruleBasedTransportsTakeTheBanksHost() throws Exception {
		ContextImpl request = TestSupport.request("acQuery", TestSupport.login("01000", "alice", "pass1"));
		// The rule-based transports take the bank from this context's user.
		CoreControllerImpl.setContext(request);
		// bank 01000: port 18611, and 200 ms for slowTrs
		peer = new Peer(18611, false, 500, false);
		assertEquals("000000", ((Map) submit(TestSupport.bean("ruleBasedXMLTcpTransport"), "query")).get("_RejCode"));
		assertUnreachable(TestSupport.bean("ruleBasedXMLTcpTransport"), "slowTrs");
		// the simple transport waits for the close, which this peer never sends
		assertUnreachable(TestSupport.bean("ruleBasedTcpTransport"), "query");
		peer.shutdown();

		peer = new Peer(18610, false, 0, true);
		// Bank 02000 without a user; its transport is expected at port 18610, where this closing
		// peer listens.
		CoreControllerImpl.setContext(TestSupport.request("acQuery", null, "BankId", "02000"));
		assertEquals("000000", ((Map) submit(TestSupport.bean("ruleBasedTcpTransport"), "query")).get("_RejCode"));
		// Neither user nor BankId, so no bank can be chosen and the call below fails with its key.
		CoreControllerImpl.setContext(TestSupport.request("acQuery", null));
		assertFails("uibs.both_user_and_bankid_is_null", () -> submit(TestSupport.bean("ruleBasedTcpTransport"), "query"));
	}
}
