/*
 * Checks outgoing, media-server and looked-up calls against a SipPeer that reads and writes raw
 * SIP text on the test side. Each test opens the peer, starts the provider with mode1 properties
 * aimed at the peer's port, and then alternates two checks: peer.expect for what the provider puts
 * on the wire, and await for the events the fixture's listener hears. The order matters, because a
 * response can only be built from the request text that expect returned, and each await follows
 * the message that should cause its event.
 */
package com.cisco.jasmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallConnectionOriginatedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.CallInactiveEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;
import com.cisco.jasmin.events.ProviderShutdownEvent;
import com.cisco.jasmin.impl.ds.CallImpl;
import com.cisco.jasmin.impl.ds.ProviderImpl;

/**
 * J4 outgoing calls, J5 media-server calls, J7 hanging up, J17 call lookup, and a call to a restarted provider (J1).
 */
public class CallTest extends ProviderFixture {
	/**
	 * The peer's audio description, PCMU on port 30000, used as an answer here and as an offer in
	 * IncomingCallTest.
	 */
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 30000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";

	@Test
	public void outgoingCallIsAnsweredAndAcknowledged() throws Exception {
		// try-with-resources closes the peer after each test, even when an assertion fails.
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			// The 20000 passed as the local RTP port must come back in the INVITE's m=audio line.
			place("2000", 20000);
			String invite = peer.expect("INVITE", 5000);
			// The Request-URI is the dialled number at the peer's host and port, which shows the
			// provider routes to the address given by mode1.
			assertTrue(invite.startsWith("INVITE sip:2000@127.0.0.1:" + peer.port()));
			assertTrue(SipPeer.body(invite).contains("m=audio 20000 RTP/AVP 0"));
			assertNotNull(await(CallConnectionOriginatedEvent.class, 5000));
			peer.send(peer.response(invite, 180, "Ringing", "", null, null));
			assertNotNull(await(CallConnectionRingingEvent.class, 5000));
			// A 200 with SDP must lead to an ACK first, then the active, answered and
			// media-started events, awaited in that order.
			peer.send(peer.response(invite, 200, "OK", "", "application/sdp", SDP));
			assertNotNull(peer.expect("ACK", 5000));
			assertNotNull(await(CallConnectionActiveEvent.class, 5000));
			assertNotNull(await(CallAnsweredEvent.class, 5000));
			assertNotNull(await(MediaStartedEvent.class, 5000));
		}
	}

	@Test
	public void busyOutgoingCallFails() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			place("2000", 20000);
			String invite = peer.expect("INVITE", 5000);
			// For a non-2xx final answer to an INVITE the provider sends the ACK itself, then
			// reports cause BUSY and a dropped call.
			peer.send(peer.response(invite, 486, "Busy Here", "", null, null));
			assertNotNull(peer.expect("ACK", 5000));
			assertEquals(CallConnectionFailedEvent.Cause.BUSY, await(CallConnectionFailedEvent.class, 5000).getCause());
			assertNotNull(await(CallDroppedEvent.class, 5000));
		}
	}

	@Test
	public void ringingOutgoingCallIsCancelled() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			Connection local = place("2000", 20000);
			String invite = peer.expect("INVITE", 5000);
			peer.send(peer.response(invite, 180, "Ringing", "", null, null));
			assertNotNull(await(CallConnectionRingingEvent.class, 5000));
			// Hanging up before any final response gives a CANCEL with the INVITE's Call-ID
			// instead of a BYE.
			local.disconnect(16, null);
			String cancel = peer.expect("CANCEL", 5000);
			assertEquals(SipPeer.header(invite, "Call-ID"), SipPeer.header(cancel, "Call-ID"));
			peer.send(peer.response(cancel, 200, "OK", "", null, null));
			// The peer confirms the CANCEL with 200, ends the INVITE with 487, and the provider
			// ACKs that 487.
			peer.send(peer.response(invite, 487, "Request Terminated", "", null, null));
			assertNotNull(peer.expect("ACK", 5000));
			assertNotNull(await(CallConnectionDisconnectedEvent.class, 5000));
			assertNotNull(await(CallDroppedEvent.class, 5000));
		}
	}

	@Test
	public void callsAreHungUpFromEitherSide() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			Connection local = place("2000", 20000);
			answer(peer);
			// Cause 16 appears as Reason "Q.850;cause=16", and the value of the single map entry
			// becomes the start of the BYE body.
			local.disconnect(16, Collections.singletonMap("cisco-gtd", "PRN,isdn*,,,"));
			String bye = peer.expect("BYE", 5000);
			assertEquals("Q.850;cause=16", SipPeer.header(bye, "Reason"));
			assertTrue(SipPeer.body(bye).startsWith("PRN,isdn*"));
			peer.send(peer.response(bye, 200, "OK", "", null, null));
			assertNotNull(await(CallDroppedEvent.class, 5000));

			// Second call, hung up by the peer: the BYE reuses the 200's headers with To and From
			// swapped, since the peer is now the requester, and is sent to the provider's own
			// PORT.
			place("2001", 20000);
			String ok = answer(peer);
			peer.send(peer.inDialog("BYE", "sip:1000@127.0.0.1:" + PORT, SipPeer.header(ok, "To"), SipPeer.header(ok, "From"),
					SipPeer.header(ok, "Call-ID"), 1, "", null, null));
			assertNotNull(peer.expect("200", 5000));
			assertNotNull(await(MediaStoppedEvent.class, 5000));
			CallConnectionDisconnectedEvent disconnected = await(CallConnectionDisconnectedEvent.class, 5000);
			// A remote hangup yields media stopped, disconnected with REMOTE_DISCONNECT, inactive
			// and dropped, in that order.
			assertEquals(CallConnectionDisconnectedEvent.DisconnectType.REMOTE_DISCONNECT, disconnected.getDisconnectType());
			assertNotNull(await(CallInactiveEvent.class, 5000));
			assertNotNull(await(CallDroppedEvent.class, 5000));
		}
	}

	@Test
	public void mediaServerCallsCarryTheSessionAndReadTheAnswer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			provider.register("1000");
			Line line = provider.getLine("1000");
			String offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
					+ "m=application 9 TCP/MRCPv2 1\r\na=resource:speechrecog\r\nm=audio 20000 RTP/AVP 0\r\n";
			// The nine-argument place with the peer port and "<session/>" sends a multipart/mixed
			// body carrying both the SDP offer and that session text.
			CallImpl asr = new CallImpl((ProviderImpl) provider, Call.Type.MRCP, (CallListener) listener);
			asr.place(line, "asr", "127.0.0.1", 20000, 0, offer, "u1", peer.port(), "<session/>");
			String invite = peer.expect("INVITE", 5000);
			assertTrue(SipPeer.header(invite, "Content-Type").startsWith("multipart/mixed"));
			assertTrue(SipPeer.body(invite).contains("m=application 9 TCP/MRCPv2 1"));
			assertTrue(SipPeer.body(invite).contains("<session/>"));
			String answer = "v=0\r\no=- 1 1 IN IP4 127.0.0.2\r\ns=-\r\nc=IN IP4 127.0.0.2\r\nt=0 0\r\n"
					+ "m=application 1544 TCP/MRCPv2 1\r\na=channel:32AECB23@speechrecog\r\nm=audio 40000 RTP/AVP 0\r\n";
			peer.send(peer.response(invite, 200, "OK", "", "application/sdp", answer));
			assertNotNull(peer.expect("ACK", 5000));
			assertTrue(asr.getMrcpMline().startsWith("m=application 1544 TCP/MRCPv2 1"));
			assertEquals(40000, asr.getRtpPort());
			assertEquals("127.0.0.2", asr.getMediaHost());

			CallImpl tts = new CallImpl((ProviderImpl) provider, Call.Type.MRCP, (CallListener) listener);
			// The seven-argument place sends the offer unchanged as a plain application/sdp body
			// to "tts" at the peer's port.
			assertNotNull(tts.place(line, "tts", "127.0.0.1", 20002, 0, offer, "u2"));
			invite = peer.expect("INVITE", 5000);
			assertTrue(invite.startsWith("INVITE sip:tts@127.0.0.1:" + peer.port()));
			assertEquals("application/sdp", SipPeer.header(invite, "Content-Type"));
			assertEquals(offer, SipPeer.body(invite));
		}
	}

	@Test
	public void liveCallsAreFoundByIdAndNumber() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			Connection local = place("2000", 20000);
			answer(peer);
			Call call = local.getCall();
			// The same Call object is found by its CallId, by its global id and by its local
			// sequential number.
			assertSame(call, provider.getCall(call.getCallId()));
			assertSame(call, provider.getCall(call.getCallId().getGlobalCallId()));
			assertSame(call, provider.getCall(call.getCallId().getLocalSequentialNumber()));
			assertArrayEquals(new Call[] { call }, provider.getActiveCalls());
			local.disconnect(16, null);
			assertNotNull(await(CallDroppedEvent.class, 5000));
			// Once the drop event has arrived, lookup by id returns null and no active call is
			// left.
			assertNull(provider.getCall(call.getCallId()));
			assertEquals(0, provider.getActiveCalls().length);
		}
	}

	@Test
	public void restartedProviderIsOfferedACall() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			// The shutdown event is awaited, with a limit of 10000, before a new provider starts
			// with the same properties.
			provider.shutdown();
			assertNotNull(await(ProviderShutdownEvent.class, 10000));
			start(mode1(peer.port()));
			provider.register("1000");
			provider.getLine("1000").addCallListener((CallListener) listener);
			// An INVITE to 1000 must get 100 and an offered event whose call belongs to the new
			// provider.
			peer.send(peer.request("INVITE", "1000", "restart1@peer", "", "application/sdp", SDP));
			assertNotNull(peer.expect("100", 5000));
			assertSame(provider, await(CallConnectionOfferedEvent.class, 5000).getCall().getProvider());
		}
	}

	/** Answers the next INVITE with 200 and SDP and waits for the ACK; returns the 200. */
	private String answer(SipPeer peer) throws Exception {
		// The 200 is built from the INVITE text and returned, so a caller can take To, From and
		// Call-ID from it for in-dialog requests.
		String ok = peer.response(peer.expect("INVITE", 5000), 200, "OK", "", "application/sdp", SDP);
		peer.send(ok);
		assertNotNull(peer.expect("ACK", 5000));
		assertNotNull(await(CallAnsweredEvent.class, 5000));
		return ok;
	}
}
