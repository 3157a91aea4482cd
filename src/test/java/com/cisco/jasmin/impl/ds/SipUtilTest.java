/*
 * Parses INVITEs from wire text, runs the SipUtil helpers on them, and checks the headers in the
 * text they serialize to. answer also re-parses its own output and requires identical text, so
 * every added header must survive the parser.
 */
package com.cisco.jasmin.impl.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipTransportType;

/**
 * Headers SipUtil adds to requests and responses, read back from their wire text.
 */
public class SipUtilTest {

	/**
	 * extra is inserted as raw header lines before Content-Length, so it must end in CRLF. An
	 * empty string gives an INVITE with only Via, From, To, Call-ID and CSeq.
	 */
	static DsSipRequest request(String extra) throws Exception {
		String text = "INVITE sip:1000@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK1\r\n"
				+ "From: <sip:2000@127.0.0.1>;tag=a\r\nTo: <sip:1000@127.0.0.1>\r\nCall-ID: c1@h\r\nCSeq: 1 INVITE\r\n"
				+ extra + "Content-Length: 0\r\n\r\n";
		return (DsSipRequest) DsSipMessage.createMessage(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String answer(DsSipRequest request) throws Exception {
		DsSipResponse response = new DsSipResponse(200, request, null, null);
		SipUtil.addSessionExpiresHeader(request, response);
		String text = response.toString();
		assertEquals(text, DsSipMessage.createMessage(text.getBytes(StandardCharsets.ISO_8859_1)).toString());
		return text;
	}

	/**
	 * With Supported: timer and no refresher, the answer is expected to name uac as the refresher
	 * and to add Require: timer.
	 */
	@Test
	public void sessionTimerAnswerTakesRefresherUacWhenCallerLeftItOpen() throws Exception {
		String text = answer(request("Supported: timer, replaces\r\nSession-Expires: 1800\r\n"));
		assertTrue(text.contains("Session-Expires: 1800;refresher=uac"));
		assertTrue(text.contains("Require: timer"));
		assertTrue(text.contains("Supported: timer"));
	}

	/**
	 * A refresher the caller chose is kept and no Require is added. Without Supported: timer, the
	 * answer carries no Session-Expires at all.
	 */
	@Test
	public void sessionTimerAnswerKeepsCallersRefresher() throws Exception {
		String text = answer(request("Supported: timer\r\nSession-Expires: 1800;refresher=uas\r\n"));
		assertTrue(text.contains("Session-Expires: 1800;refresher=uas"));
		assertFalse(text.contains("Require"));
		assertFalse(answer(request("Session-Expires: 1800\r\n")).contains("Session-Expires"));
	}

	@Test
	public void commonHeadersAndViaForARequest() throws Exception {
		DsSipRequest req = request("");
		req.removeHeaders(0);
		// The check below expects a TCP Via on port 5060, not the UDP Via on 5070 that request
		// writes.
		SipUtil.testViaHeader(req, "127.0.0.1", 5060, DsSipTransportType.T_TCP);
		SipUtil.addCommonHeaders(req, "gc1", "UA/1");
		SipUtil.addAdditionalHeaders(req, "abc");
		req.addHeader(SipUtil.createContactHeader("sip:1000@127.0.0.1:5060", DsSipTransportType.T_TCP));
		DsSipRequest back = (DsSipRequest) DsSipMessage.createMessage(req.toString().getBytes(StandardCharsets.ISO_8859_1));
		String text = back.toString();
		assertTrue(text.contains("Via: SIP/2.0/TCP 127.0.0.1:5060"));
		assertTrue(text.contains("Cisco-Gcid: gc1"));
		assertTrue(text.contains("User-Agent: UA/1"));
		assertTrue(text.contains("Session-ID: abc"));
		assertTrue(text.contains("<sip:1000@127.0.0.1:5060;transport=tcp>"));
		assertEquals("127.0.0.1", SipUtil.getRemoteAddress(back));
	}

	@Test
	public void remoteAddressOfAContactWithoutPort() throws Exception {
		assertEquals("127.0.0.2", SipUtil.getRemoteAddress(request("Contact: <sip:2000@127.0.0.2>\r\n")));
		assertEquals("127.0.0.2", SipUtil.getRemoteAddress(request("Contact: <sip:2000@127.0.0.2;transport=udp>\r\n")));
	}
}
