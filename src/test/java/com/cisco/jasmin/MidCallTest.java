package com.cisco.jasmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallFacilityEvent;
import com.cisco.jasmin.events.DTMFReceivedEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;
import com.cisco.jasmin.impl.ds.ProviderImpl;

/**
 * J8, J9, J10 and J14 in mode 1: hold and unhold, DTMF, INFO and SRTP on an established call.
 */
public class MidCallTest extends ProviderFixture {
	private static final String SDP = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 5000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";

	private String invite;
	private int cseq = 1;
	private int rtpPort = 4000;

	@Test
	public void providerHoldsAndUnholds() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Properties props = mode1(peer.port());
			props.setProperty(KEY + "holdType", "1");
			Connection local = outgoingCall(peer, props, "");
			local.hold();
			String hold = peer.expect("INVITE", 5000);
			assertTrue(SipPeer.body(hold).contains("a=sendonly"));
			peer.send(peer.response(hold, 200, "OK", "", "application/sdp", SDP.replace("127.0.0.1", "0.0.0.0")));
			assertNotNull(peer.expect("ACK", 5000));
			assertNotNull(await(CallConnectionHoldEvent.class, 5000));
			assertNotNull(await(MediaStoppedEvent.class, 5000));

			local.unhold();
			String resume = peer.expect("INVITE", 5000);
			assertFalse(SipPeer.body(resume).contains("a=sendonly"));
			peer.send(peer.response(resume, 200, "OK", "", "application/sdp", SDP));
			assertNotNull(peer.expect("ACK", 5000));
			assertEquals(CallConnectionActiveEvent.Cause.UNHOLD, await(CallConnectionActiveEvent.class, 5000).getCause());
			assertNotNull(await(MediaStartedEvent.class, 5000));
		}
	}

	@Test
	public void farEndHoldsAndResumes() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			outgoingCall(peer, mode1(peer.port()), "");
			peer.send(inDialog(peer, "INVITE", "", "application/sdp", SDP.replace("c=IN IP4 127.0.0.1", "c=IN IP4 0.0.0.0")));
			String ok = peer.expect("200", 5000);
			assertTrue(SipPeer.body(ok).contains("c=IN IP4 0.0.0.0"));
			peer.send(ack(peer));
			assertNotNull(await(CallConnectionHoldEvent.class, 5000));
			assertNotNull(await(MediaStoppedEvent.class, 5000));

			peer.send(inDialog(peer, "INVITE", "", "application/sdp", SDP));
			ok = peer.expect("200", 5000);
			assertTrue(SipPeer.body(ok).contains("c=IN IP4 127.0.0.1"));
			peer.send(ack(peer));
			assertEquals(CallConnectionActiveEvent.Cause.UNHOLD, await(CallConnectionActiveEvent.class, 5000).getCause());
			assertNotNull(await(MediaStartedEvent.class, 5000));
		}
	}

	@Test
	public void dtmfNotifiesBothWays() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection local = outgoingCall(peer, mode1(peer.port()),
					"Call-Info: <sip:127.0.0.1:" + peer.port() + ">;method=\"NOTIFY;Event=telephone-event;Duration=500\"\r\n");
			Thread sender = new Thread(() -> local.getMediaTerminal().sendDTMF("12#"));
			sender.start();
			Map<String, Integer> digits = new TreeMap<String, Integer>();
			while (digits.size() < 6) {
				String notify = peer.expect("NOTIFY", 5000);
				assertEquals("telephone-event", SipPeer.header(notify, "Event"));
				assertEquals("audio/telephone-event", SipPeer.header(notify, "Content-Type"));
				assertEquals(4, SipPeer.body(notify).length());
				digits.put(SipPeer.header(notify, "CSeq"), (int) SipPeer.body(notify).charAt(0));
				peer.send(peer.response(notify, 200, "OK", "", null, null));
			}
			sender.join();
			assertEquals("[1, 1, 2, 2, 11, 11]", digits.values().toString());

			peer.send(inDialog(peer, "NOTIFY", "Event: telephone-event\r\nSubscription-State: active\r\n",
					"audio/telephone-event", "\u0005\u0080\u0000\u0064"));
			assertNotNull(peer.expect("200", 5000));
			assertEquals("5", await(DTMFReceivedEvent.class, 5000).getDTMF());
		}
	}

	@Test
	public void dtmfRtpEventsThroughTheMediaFilter() throws Exception {
		try (SipPeer peer = new SipPeer(PORT); DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Properties props = mode1(peer.port());
			props.setProperty(KEY + "mediaFilter", "true");
			props.setProperty(KEY + "dtmfAvtPayloadType", "101");
			rtpPort = rtp.getLocalPort();
			outgoingCall(peer, props, "");
			Matcher m = Pattern.compile("m=audio (\\d+) RTP/AVP 0 101").matcher(SipPeer.body(invite));
			assertTrue(m.find());
			InetSocketAddress filter = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(m.group(1)));

			byte[] audio = { (byte) 0x80, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 42, 42 };
			rtp.send(new DatagramPacket(audio, audio.length, filter));
			DatagramPacket forwarded = new DatagramPacket(new byte[64], 64);
			rtp.setSoTimeout(5000);
			rtp.receive(forwarded);
			assertEquals(audio.length, forwarded.getLength());

			byte[] event = { (byte) 0x80, 101, 0, 10, 0, 0, 0, 0, 0, 0, 0, 1, 5, (byte) 0x80, 0, (byte) 0xa0 };
			rtp.send(new DatagramPacket(event, event.length, filter));
			assertEquals("5", await(DTMFReceivedEvent.class, 5000).getDTMF());

			// the sequence number wraps past 65535 between two digits
			for (byte[] seq : new byte[][] { { (byte) 0xff, (byte) 0xfe, 6 }, { 0, 16, 7 } }) {
				event[2] = seq[0];
				event[3] = seq[1];
				event[12] = seq[2];
				rtp.send(new DatagramPacket(event, event.length, filter));
				assertEquals(Integer.toString(seq[2]), await(DTMFReceivedEvent.class, 5000).getDTMF());
			}
		}
	}

	@Test
	public void infoBothWays() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			outgoingCall(peer, mode1(peer.port()), "").sndInfo("GTD-out");
			String info = peer.expect("INFO", 5000);
			assertEquals("application/gtd", SipPeer.header(info, "Content-Type"));
			assertEquals("GTD-out", SipPeer.body(info));
			peer.send(peer.response(info, 200, "OK", "", null, null));

			peer.send(inDialog(peer, "INFO", "", "application/gtd", "GTD-in"));
			assertNotNull(peer.expect("200", 5000));
			assertEquals("GTD-in", await(CallFacilityEvent.class, 5000).getPayload());
		}
	}

	@Test
	public void srtpIncomingCallIsAnsweredWithOwnKey() throws Exception {
		String key = Base64.getEncoder().encodeToString("0123456789abcdefSALTSALTSALTSA".getBytes("US-ASCII"));
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			((ProviderImpl) provider).setSRTP(true);
			Connection local = incomingCall(peer, SDP.replace("RTP/AVP", "RTP/SAVP")
					+ "a=crypto:1 AES_CM_128_HMAC_SHA1_32 inline:" + key + "\r\n");
			String ok = peer.expect("200", 5000);
			Matcher m = Pattern.compile("m=audio \\d+ RTP/SAVP 0\r\na=crypto:1 AES_CM_128_HMAC_SHA1_32 inline:(\\S+)").matcher(SipPeer.body(ok));
			assertTrue(m.find());
			peer.send(peer.request("ACK", "1000", "in@peer", "", null, null).replaceFirst("CSeq: \\d+", "CSeq: 1")
					.replaceFirst("To: [^\r]*", "To: " + SipPeer.header(ok, "To")));
			assertNotNull(await(MediaStartedEvent.class, 5000));
			MediaTerminal mt = local.getMediaTerminal();
			assertEquals(key, mt.getRxHashKey());
			assertEquals("0123456789abcdef", new String(mt.getRxMasterKey(), "US-ASCII"));
			assertEquals(m.group(1), mt.getTxHashKey());
			assertEquals(16, mt.getTxMasterKey().length);
			assertFalse(key.equals(mt.getTxHashKey()));
		}
	}

	@Test
	public void refusedHoldReinviteEndsTheCall() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			outgoingCall(peer, mode1(peer.port()), "").hold();
			String hold = peer.expect("INVITE", 5000);
			assertTrue(SipPeer.body(hold).contains("c=IN IP4 0.0.0.0"));
			peer.send(peer.response(hold, 488, "Not Acceptable Here", "", null, null));
			assertNotNull(peer.expect("ACK", 5000));
			String bye = peer.expect("BYE", 5000);
			assertNotNull(bye);
			peer.send(peer.response(bye, 200, "OK", "", null, null));
			assertEquals(CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, await(CallConnectionDisconnectedEvent.class, 5000).getCause());
		}
	}

	/** An outgoing call from line 1000 answered by the peer with 200 (extra headers added to it); returns the local connection. */
	private Connection outgoingCall(SipPeer peer, Properties props, String extra) throws Exception {
		start(props);
		Connection local = place("2000", rtpPort);
		local.getCall().addMediaTerminalListener((MediaTerminalListener) listener);
		invite = peer.expect("INVITE", 5000);
		peer.send(peer.response(invite, 200, "OK", extra, "application/sdp", SDP));
		assertNotNull(peer.expect("ACK", 5000));
		assertNotNull(await(MediaStartedEvent.class, 5000));
		return local;
	}

	/** An incoming call to line 1000 from the peer with the SDP offer, accepted and answered; returns the local connection. */
	private Connection incomingCall(SipPeer peer, String sdp) throws Exception {
		provider.register("1000");
		provider.getLine("1000").addCallListener((CallListener) listener);
		peer.send(peer.request("INVITE", "1000", "in@peer", "", "application/sdp", sdp));
		Connection local = await(CallConnectionOfferedEvent.class, 5000).getConnection();
		media(local.getMediaTerminal(), rtpPort, listener);
		local.accept();
		local.answer();
		return local;
	}

	/** A request from the peer in the dialog of the outgoing call (the peer answered it with To tag t + its port). */
	private String inDialog(SipPeer peer, String method, String extra, String contentType, String body) {
		return peer.inDialog(method, SipPeer.contact(invite), SipPeer.header(invite, "To") + ";tag=t" + peer.port(),
				SipPeer.header(invite, "From"), SipPeer.header(invite, "Call-ID"), ++cseq, extra, contentType, body);
	}

	/** The ACK for the provider's 200 to the peer's latest re-INVITE. */
	private String ack(SipPeer peer) {
		String ack = inDialog(peer, "ACK", "", null, null);
		cseq--;
		return ack.replaceFirst("CSeq: \\d+", "CSeq: " + cseq);
	}
}
