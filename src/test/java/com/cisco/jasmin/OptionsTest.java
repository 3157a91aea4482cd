/*
 * Runs the provider in mode 1 with a SipPeer as its proxy and checks three SIP paths. An inbound
 * MESSAGE is answered 405 with a Reason header. The SipPingHandler singleton sends OPTIONS to a
 * host and port and reports each outcome to a callback; results are cached per "host:port" key.
 * SipRaiMessageHandler sends its own OPTIONS to a given server.
 */
package com.cisco.jasmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.cisco.jasmin.impl.ds.SipRaiMessageHandler;
import com.cisco.jasmin.mrcp.ping.SipPingHandler;

/**
 * J13: OPTIONS and MESSAGE in; OPTIONS ping and RAI out.
 */
public class OptionsTest extends ProviderFixture {

	@Test
	public void messageIsRefusedWith405() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			peer.send(peer.request("MESSAGE", "1000", "msg1@peer", "", "text/plain", "hi"));
			String refused = peer.expect("405", 5000);
			// The 405 must carry a Reason header holding cause=97.
			assertTrue(SipPeer.header(refused, "Reason").contains("cause=97"));
		}
	}

	@Test
	public void pingIsTrueForALivePeerAndFalseForAClosedPort() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			// Each ping callback drops its boolean here, so the test can wait for each outcome in
			// turn.
			BlockingQueue<Boolean> results = new ArrayBlockingQueue<Boolean>(2);
			SipPingHandler.getInstance().sendOptions("127.0.0.1", peer.port(), (ok, reason) -> results.add(ok));
			String options = peer.expect("OPTIONS", 5000);
			assertNotNull(options);
			peer.send(peer.response(options, 200, "OK", "", null, null));
			assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));

			// an expired result whose resend could not be built is pinged again, not served from the cache
			SipPingHandler.getInstance().getEntry("127.0.0.1:" + peer.port()).setTimeStamp(0);
			SipPingHandler.getInstance().setLocalHost("");
			SipPingHandler.getInstance().sendOptions("127.0.0.1", peer.port(), (ok, reason) -> results.add(ok));
			SipPingHandler.getInstance().setLocalHost("127.0.0.1");
			// The callback on this call does nothing, so the TRUE polled below can only come from
			// the callback registered while the local host was blank.
			assertTrue(SipPingHandler.getInstance().sendOptions("127.0.0.1", peer.port(), (ok, reason) -> {}));
			peer.send(peer.response(peer.expect("OPTIONS", 5000), 200, "OK", "", null, null));
			assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));

			// Binding an ephemeral socket and closing it yields a port that nothing is bound to
			// once the try block ends.
			int closed;
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				closed = s.getLocalPort();
			}
			SipPingHandler.getInstance().sendOptions("127.0.0.1", closed, (ok, reason) -> results.add(ok));
			// The longer wait gives the ping time to run out and report FALSE.
			assertEquals(Boolean.FALSE, results.poll(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void raiOptionsReachesTheServer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			assertTrue(SipRaiMessageHandler.getInstance().sendOptions("127.0.0.1", peer.port()));
			String options = peer.expect("OPTIONS", 5000);
			// The Request-URI must name the peer's own address and port.
			assertTrue(options.startsWith("OPTIONS sip:127.0.0.1:" + peer.port()));
		}
	}
}
