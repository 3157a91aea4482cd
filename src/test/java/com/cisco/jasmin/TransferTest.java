/*
 * Each test starts the provider through the fixture and plays the far end of a call by hand with a
 * SipPeer on PORT, sending responses and in-dialog requests and awaiting provider events with
 * timeouts. In the outgoing-call tests connectOutgoing runs first and keeps the provider's INVITE
 * in invite. notifySipfrag and the closing BYE take the Call-ID, tags and Contact from that
 * INVITE, and peerCSeq numbers the peer's own requests in that dialog. An await that sees no event
 * within its timeout gives null, which the assertNull checks rely on.
 */
package com.cisco.jasmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallTransferCompleteEvent;
import com.cisco.jasmin.events.MediaStartedEvent;

/**
 * J11: transfer of a connected call by REFER, by DTMF INFO and by BYE/Also; cancelTransfer; INVITE with Replaces.
 */
public class TransferTest extends ProviderFixture {
	/**
	 * The peer answers the provider's INVITE and re-INVITE with this body and offers it in its own
	 * INVITEs: one PCMU audio stream on port 40000 at 127.0.0.1.
	 */
	private static final String SDP = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";

	/** The provider's INVITE to the peer, answered with 200 and the provider's ACK seen. */
	private String invite;
	/**
	 * CSeq of the requests the peer sends inside the provider's dialog. It is pre-incremented, so
	 * the first NOTIFY carries 101, and JUnit builds a fresh instance for each test, so every test
	 * starts again from 100.
	 */
	private int peerCSeq = 100;

	/**
	 * A 100 Trying NOTIFY only gets a 200 and leaves the transfer open, while the terminating 200
	 * OK fragment completes it with status true. The closing BYE checks that hanging up afterwards
	 * raises no second completion event within 2 s.
	 */
	@Test
	public void referWithSipfrag200CompletesTheTransfer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection con = connectOutgoing(peer, mode1(peer.port()));
			con.transfer("3000@127.0.0.1", Connection.TransferType.BLIND, false, null);
			String refer = peer.expect("REFER", 5000);
			assertNotNull(refer);
			assertTrue(SipPeer.header(refer, "Refer-To").contains("<sip:3000@127.0.0.1>"));
			assertTrue(SipPeer.header(refer, "Referred-By").contains("sip:1000@"));
			peer.send(peer.response(refer, 202, "Accepted", "", null, null));
			notifySipfrag(peer, "SIP/2.0 100 Trying", "active;expires=60");
			assertNotNull(peer.expect("200", 5000));
			notifySipfrag(peer, "SIP/2.0 200 OK", "terminated;reason=noresource");
			assertNotNull(peer.expect("200", 5000));
			CallTransferCompleteEvent done = await(CallTransferCompleteEvent.class, 5000);
			assertNotNull(done);
			assertTrue(done.getStatus());

			// The BYE reuses the INVITE's headers with From and To swapped and the same peer tag
			// as notifySipfrag, so it falls in the same dialog.
			peer.send(peer.inDialog("BYE", SipPeer.contact(invite), SipPeer.header(invite, "To") + ";tag=t" + peer.port(),
					SipPeer.header(invite, "From"), SipPeer.header(invite, "Call-ID"), ++peerCSeq, "", null, null));
			assertNotNull(peer.expect("200", 5000));
			assertNull(await(CallTransferCompleteEvent.class, 2000));
		}
	}

	/**
	 * A single terminating NOTIFY with a 486 fragment fails the transfer, with no 100 Trying
	 * before it.
	 */
	@Test
	public void sipfragFailureFailsTheTransfer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection con = connectOutgoing(peer, mode1(peer.port()));
			con.transfer("3000@127.0.0.1", Connection.TransferType.BLIND, false, null);
			peer.send(peer.response(peer.expect("REFER", 5000), 202, "Accepted", "", null, null));
			notifySipfrag(peer, "SIP/2.0 486 Busy Here", "terminated;reason=noresource");
			CallTransferCompleteEvent done = await(CallTransferCompleteEvent.class, 5000);
			assertNotNull(done);
			assertFalse(done.getStatus());
		}
	}

	/**
	 * A final error to the REFER itself fails the transfer without any NOTIFY.
	 */
	@Test
	public void rejectedReferFailsTheTransfer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection con = connectOutgoing(peer, mode1(peer.port()));
			con.transfer("3000@127.0.0.1", Connection.TransferType.BLIND, false, null);
			peer.send(peer.response(peer.expect("REFER", 5000), 403, "Forbidden", "", null, null));
			CallTransferCompleteEvent done = await(CallTransferCompleteEvent.class, 5000);
			assertNotNull(done);
			assertFalse(done.getStatus());
		}
	}

	/**
	 * A target of DTMF followed by digits is expected to produce one INFO per digit instead of a
	 * REFER.
	 */
	@Test
	public void dtmfTransferSendsOneInfoPerDigit() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection con = connectOutgoing(peer, mode1(peer.port()));
			con.transfer("DTMF12345", Connection.TransferType.BLIND, false, null);
			String digits = "";
			String lastCSeq = null;
			while (digits.length() < 5) {
				String info = peer.expect("INFO", 5000);
				assertNotNull(info);
				assertEquals("application/dtmf-relay", SipPeer.header(info, "Content-Type"));
				// A retransmission is recognised by an unchanged CSeq, not by its digit, so two
				// INFOs with the same digit but different CSeqs both count.
				if (!SipPeer.header(info, "CSeq").equals(lastCSeq)) { // not a retransmission
					lastCSeq = SipPeer.header(info, "CSeq");
					// (?s) lets .* cross line ends, so the whole body collapses to the first
					// character after a leading Signal=. A body of Signal=3 followed by more lines
					// gives 3.
					digits += SipPeer.body(info).replaceAll("(?s)^Signal=(.).*", "$1");
				}
				peer.send(peer.response(info, 200, "OK", "", null, null));
			}
			assertEquals("12345", digits);
			CallTransferCompleteEvent done = await(CallTransferCompleteEvent.class, 5000);
			assertNotNull(done);
			assertTrue(done.getStatus());
		}
	}

	/**
	 * Only the first INFO is read, and it is never answered. The failure is awaited for 15 s
	 * rather than 5 because it can only come once that INFO gives up.
	 */
	@Test
	public void unansweredDtmfInfoFailsTheTransfer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			connectOutgoing(peer, mode1(peer.port())).transfer("DTMF12345", Connection.TransferType.BLIND, false, null);
			assertNotNull(peer.expect("INFO", 5000));
			CallTransferCompleteEvent done = await(CallTransferCompleteEvent.class, 15000);
			assertNotNull(done);
			assertFalse(done.getStatus());
		}
	}

	@Test
	public void withoutReferTheCallEndsWithByeAlso() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Properties props = mode1(peer.port());
			// KEY prefixes the provider's property names. With REFER turned off, the test expects
			// a BYE that names the target in Also.
			props.setProperty(KEY + "transferWithRefer", "false");
			Connection con = connectOutgoing(peer, props);
			con.transfer("3000@127.0.0.1", Connection.TransferType.BLIND, false, null);
			String bye = peer.expect("BYE", 5000);
			assertNotNull(bye);
			assertTrue(SipPeer.header(bye, "Also").contains("<sip:3000@127.0.0.1>"));
			peer.send(peer.response(bye, 200, "OK", "", null, null));
			assertNotNull(await(CallConnectionDisconnectedEvent.class, 5000));
		}
	}

	/**
	 * Cancelling after the REFER is accepted and a 100 Trying has come should yield a re-INVITE.
	 * Once that is answered and media starts again, a second transfer must send a fresh REFER,
	 * which the target 3001 tells apart from the first.
	 */
	@Test
	public void cancelTransferTakesTheCallOffHoldAndAllowsANewTransfer() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection con = connectOutgoing(peer, mode1(peer.port()));
			con.transfer("3000@127.0.0.1", Connection.TransferType.BLIND, false, null);
			peer.send(peer.response(peer.expect("REFER", 5000), 202, "Accepted", "", null, null));
			notifySipfrag(peer, "SIP/2.0 100 Trying", "active;expires=60");
			assertNotNull(peer.expect("200", 5000));
			con.cancelTransfer();
			String reinvite = peer.expect("INVITE", 5000);
			assertNotNull(reinvite);
			peer.send(peer.response(reinvite, 200, "OK", "", "application/sdp", SDP));
			assertNotNull(peer.expect("ACK", 5000));
			assertNotNull(await(MediaStartedEvent.class, 5000));
			con.transfer("3001@127.0.0.1", Connection.TransferType.BLIND, false, null);
			assertTrue(SipPeer.header(peer.expect("REFER", 5000), "Refer-To").contains("sip:3001@"));
		}
	}

	@Test
	public void inviteWithReplacesDisconnectsTheReplacedLeg() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			provider.register("1000");
			provider.getLine("1000").addCallListener((CallListener) listener);
			peer.send(peer.request("INVITE", "1000", "first@peer", "", "application/sdp", SDP));
			Connection con = await(CallConnectionOfferedEvent.class, 5000).getConnection();
			media(con.getMediaTerminal(), 30000, listener);
			con.accept();
			con.answer();
			String ok = peer.expect("200", 5000);
			peer.send(ack(peer, ok));
			// the first call is connected (its ACK taken) before the replacing INVITE comes
			assertNotNull(await(MediaStartedEvent.class, 5000));
			String localTag = SipPeer.header(ok, "To").replaceAll(".*;tag=", "");
			String remoteTag = SipPeer.header(ok, "From").replaceAll(".*;tag=", "");

			// Replaces names the first call by Call-ID, with the provider's tag as to-tag and the
			// peer's tag as from-tag. The test then expects a 200 for second@peer, a BYE on
			// first@peer, and a disconnect event for the first connection.
			peer.send(peer.request("INVITE", "1000", "second@peer",
					"Replaces: first@peer;to-tag=" + localTag + ";from-tag=" + remoteTag + "\r\n", "application/sdp", SDP));
			String newOk = peer.expect("200", 5000);
			assertNotNull(newOk);
			assertEquals("second@peer", SipPeer.header(newOk, "Call-ID"));
			String bye = peer.expect("BYE", 5000);
			assertNotNull(bye);
			assertEquals("first@peer", SipPeer.header(bye, "Call-ID"));
			assertEquals(con, await(CallConnectionDisconnectedEvent.class, 5000).getConnection());
		}
	}

	/** An outgoing call from line 1000 to 2000, answered by the peer; returns the local connection. */
	private Connection connectOutgoing(SipPeer peer, Properties props) throws Exception {
		start(props);
		Connection con = place("2000", 30000);
		// The later NOTIFYs and the BYE are built from this stored INVITE, so calling them before
		// this line would leave invite null.
		invite = peer.expect("INVITE", 5000);
		assertNotNull(invite);
		peer.send(peer.response(invite, 200, "OK", "", "application/sdp", SDP));
		assertNotNull(peer.expect("ACK", 5000));
		assertNotNull(await(MediaStartedEvent.class, 5000));
		return con;
	}

	/** The ACK for a 200 to one of the peer's INVITEs. */
	private static String ack(SipPeer peer, String ok) {
		// From and To are copied from the 200 unchanged because the peer sent the INVITE. The ACK
		// goes to the 200's Contact, and its CSeq number is the part before the space, for example
		// 1 from "1 INVITE", since an ACK to a 2xx reuses the INVITE's number.
		return peer.inDialog("ACK", SipPeer.contact(ok), SipPeer.header(ok, "From"), SipPeer.header(ok, "To"),
				SipPeer.header(ok, "Call-ID"), Integer.parseInt(SipPeer.header(ok, "CSeq").split(" ")[0]), "", null, null);
	}

	/** A NOTIFY of the REFER's implicit subscription from the peer, inside the dialog of the provider's INVITE. */
	private void notifySipfrag(SipPeer peer, String frag, String state) throws Exception {
		// The peer is the answering side of this dialog, so its From is the INVITE's To plus its
		// tag, and its To is the INVITE's From. state fills Subscription-State, and the fragment
		// plus CRLF forms the body.
		peer.send(peer.inDialog("NOTIFY", SipPeer.contact(invite), SipPeer.header(invite, "To") + ";tag=t" + peer.port(),
				SipPeer.header(invite, "From"), SipPeer.header(invite, "Call-ID"), ++peerCSeq,
				"Event: refer\r\nSubscription-State: " + state + "\r\n", "message/sipfrag", frag + "\r\n"));
	}
}
