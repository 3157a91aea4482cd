package com.cisco.jasmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.impl.ds.ApplicationInfo;
import com.cisco.jasmin.impl.ds.CallImpl;

/**
 * J6 incoming calls (answer, reject, redirect, the caller's CANCEL) and J15 the data an incoming INVITE brings.
 */
public class IncomingCallTest extends ProviderFixture {

	@Test
	public void incomingCallIsAcceptedAndAnswered() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			// With ringing enabled, accept must put a 180 on the wire.
			provider.setRingingEnabled(true);
			Connection con = offer(peer, "in1@peer", "", "application/sdp", CallTest.SDP);
			// The port set here, 20000, must appear in the SDP of the 200.
			media(con.getMediaTerminal(), 20000, listener);
			con.accept();
			assertNotNull(peer.expect("180", 5000));
			assertNotNull(await(CallConnectionRingingEvent.class, 5000));
			con.answer();
			String ok = peer.expect("200", 5000);
			assertEquals("application/sdp", SipPeer.header(ok, "Content-Type"));
			assertTrue(SipPeer.body(ok).contains("m=audio 20000 RTP/AVP 0"));
			// The ACK is made from a request template: To is replaced by the 200's To, which
			// carries the provider's tag, and CSeq is set to 1, so the ACK falls into the dialog
			// the 200 created.
			peer.send(peer.request("ACK", "1000", "in1@peer", "", null, null).replaceFirst("To: [^\r]*",
					"To: " + SipPeer.header(ok, "To")).replaceFirst("CSeq: \\d+", "CSeq: 1"));
			assertNotNull(await(CallConnectionActiveEvent.class, 5000));
			assertNotNull(await(CallAnsweredEvent.class, 5000));
			assertNotNull(await(MediaStartedEvent.class, 5000));
		}
	}

	@Test
	public void incomingCallsAreRejectedOrRedirected() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			// Rejecting as BUSY with cause 17 gives a 486 with Reason "Q.850;cause=17" and a
			// disconnected event whose cause is BUSY.
			offer(peer, "in2@peer", "", "application/sdp", CallTest.SDP).reject(Connection.RejectReasonCode.BUSY, 17);
			assertEquals("Q.850;cause=17", SipPeer.header(peer.expect("486", 5000), "Reason"));
			assertEquals(Connection.RejectReasonCode.BUSY, await(CallConnectionDisconnectedEvent.class, 5000).getCause());

			// Redirecting to 4000 gives a 302 that carries a Contact header.
			offer(peer, "in3@peer", "", "application/sdp", CallTest.SDP).redirect("4000");
			assertNotNull(SipPeer.header(peer.expect("302", 5000), "Contact"));
			assertNotNull(await(CallConnectionDisconnectedEvent.class, 5000));
		}
	}

	@Test
	public void callerCancelsARingingCall() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			String invite = peer.request("INVITE", "1000", "in4@peer", "", "application/sdp", CallTest.SDP);
			offer(peer, invite).accept();
			assertNotNull(await(CallConnectionRingingEvent.class, 5000));
			// The CANCEL is built from the INVITE text: the method and the CSeq method are
			// replaced, Content-Type is dropped and the body is cut to Content-Length 0, while
			// Call-ID and Via stay the same, so it matches the pending INVITE, which the provider
			// ends with 487.
			peer.send(invite.replaceFirst("^INVITE", "CANCEL").replaceFirst("CSeq: (\\d+) INVITE", "CSeq: $1 CANCEL")
					.replaceFirst("Content-Type[^\r]*\r\n", "").replaceFirst("Content-Length: \\d+\r\n\r\n[\\s\\S]*", "Content-Length: 0\r\n\r\n"));
			assertNotNull(peer.expect("487", 5000));
			CallConnectionDisconnectedEvent disconnected = await(CallConnectionDisconnectedEvent.class, 5000);
			assertEquals(CallConnectionDisconnectedEvent.DisconnectType.REMOTE_DISCONNECT, disconnected.getDisconnectType());
		}
	}

	@Test
	public void inviteHeadersAndBodiesReachTheCall() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			// Two parts under boundary b1: the SDP and an application/x-app part holding "hello".
			String multipart = "--b1\r\nContent-Type: application/sdp\r\n\r\n" + CallTest.SDP
					+ "\r\n--b1\r\nContent-Type: application/x-app\r\n\r\nhello\r\n--b1--\r\n";
			// Diversion sets the last redirected DN to 3000, Session-ID lands in the headers map
			// next to CALL_DNIS 1000, and App-Info is parsed into the primary host and the URL.
			CallImpl call = (CallImpl) offer(peer, "in5@peer", "Diversion: <sip:3000@127.0.0.1>;reason=no-answer\r\n"
					+ "App-Info: <vxml1:8000:8443:host1>;App=http://vxml1/app.vxml?a=1\r\nSession-ID: abc123\r\n",
					"multipart/mixed;boundary=b1", multipart).getCall();
			assertEquals("3000", call.getLastRedirectedDN());
			assertEquals("abc123", call.getHeaders().get("Session-ID"));
			assertEquals("1000", call.getHeaders().get("CALL_DNIS"));
			ApplicationInfo app = call.getAppicationInfo();
			assertEquals("vxml1", app.getVxmlPrimaryHost());
			assertEquals("http://vxml1/app.vxml?a=1", app.getUrl());
			assertTrue(call.getSipheaderList().toString().contains("Diversion: <sip:3000@127.0.0.1>"));
			assertTrue(call.getSipMimebody().toString().contains("hello"));
		}
	}

	private Connection offer(SipPeer peer, String callId, String extra, String contentType, String body) throws Exception {
		return offer(peer, peer.request("INVITE", "1000", callId, extra, contentType, body));
	}

	/** Sends the INVITE to line 1000 and returns the offered connection, after the 100. */
	private Connection offer(SipPeer peer, String invite) throws Exception {
		// Runs on every offer, including repeated offers within one test.
		provider.register("1000");
		provider.getLine("1000").addCallListener((CallListener) listener);
		peer.send(invite);
		assertNotNull(peer.expect("100", 5000));
		return await(CallConnectionOfferedEvent.class, 5000).getConnection();
	}
}
