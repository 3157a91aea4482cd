/*
 * Parses a full inbound INVITE from text, builds a bare outbound INVITE, and checks how
 * HeaderUtils carries headers, an aai value and a replacement SDP over to it. It also checks how
 * HeaderUtils fixes a multipart Content-Type without a boundary. Assertions read the serialized
 * text, and the header copy is also re-parsed to require identical text.
 */
package com.cisco.jasmin.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsg;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeMultipartMixed;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNameAddress;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;

/**
 * Outbound INVITEs built from an inbound one: header copying, aai, SDP replacement, Content-Type.
 */
public class HeaderUtilsTest {

	static final String SDP = "v=0\r\no=- 1 1 IN IP4 10.0.0.1\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
	/**
	 * NEW_SDP differs only in the media port: 4000 occurs once and becomes 5000, so the m= line
	 * alone shows which SDP a body holds.
	 */
	static final String NEW_SDP = SDP.replace("4000", "5000");

	static DsSipMessage parse(String text) throws Exception {
		return DsSipMessage.createMessage(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Content-Length is body.length(), which equals the byte count only because the text is
	 * encoded as ISO-8859-1, one byte per character.
	 */
	static String invite(String contentType, String body) {
		return "INVITE sip:1000@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK1\r\n"
				+ "Max-Forwards: 70\r\nFrom: <sip:2000@127.0.0.1>;tag=a\r\nTo: <sip:1000@127.0.0.1>\r\n"
				+ "Call-ID: c1@127.0.0.1\r\nCSeq: 1 INVITE\r\nContact: <sip:2000@127.0.0.1:5070>\r\n"
				+ "Allow: INVITE, BYE\r\nDiversion: <sip:3000@127.0.0.1>;reason=no-answer\r\n"
				+ "Session-Expires: 1800\r\nX-Custom: kept\r\nContent-Type: " + contentType + "\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	static DsSipInviteMessage newInvite() throws Exception {
		DsSipNameAddress from = new DsSipNameAddress(new DsByteString("<sip:1000@127.0.0.1>"));
		return new DsSipInviteMessage(new DsSipFromHeader(from), new DsSipToHeader(new DsByteString("<sip:4000@127.0.0.1:5080>")),
				null, new DsByteString("out1@127.0.0.1"), 100L, null, null);
	}

	/**
	 * Registers the SDP and multipart/mixed body types with the parser before any test parses a
	 * message. The casts to DsMimeMultipartMixed below expect such typed bodies.
	 */
	@BeforeClass
	public static void registerTypes() {
		DsSdpMsg.registerType();
		DsMimeMultipartMixed.registerType();
	}

	@Test
	public void addOtherHeadersCopiesOnlyHeadersOutsideTheSkipSet() throws Exception {
		DsSipInviteMessage out = newInvite();
		HeaderUtils.addOtherHeaders(out, parse(invite("application/sdp", SDP)).getHeaders());
		String text = out.toString();
		assertTrue(text.contains("Diversion: <sip:3000@127.0.0.1>;reason=no-answer"));
		assertTrue(text.contains("Session-Expires: 1800"));
		assertTrue(text.contains("X-Custom: kept"));
		assertFalse(text.contains("c1@127.0.0.1"));
		assertFalse(text.contains("2000@"));
		assertFalse(text.contains("Allow"));
		assertEquals(text, parse(text).toString());
	}

	@Test
	public void aaiParameterLandsOnRequestUri() throws Exception {
		DsSipInviteMessage out = HeaderUtils.addAaiParameter(newInvite(), "x=1");
		// The value is appended as ;aai= without escaping, and a blank value leaves the URI
		// unchanged.
		assertTrue(out.toString().startsWith("INVITE sip:4000@127.0.0.1:5080;aai=x=1 SIP/2.0"));
		assertEquals("sip:4000@127.0.0.1:5080", HeaderUtils.addAaiParameter(newInvite(), " ").getURI().toString());
	}

	@Test
	public void changeSdpReplacesSdpInEveryBodyShape() throws Exception {
		DsSdpMsg newSdp = new DsSdpMsg(NEW_SDP);
		DsMimeBody sdpOnly = HeaderUtils.changeSDP(parse(invite("application/sdp", SDP)).getMimeBody(), newSdp);
		assertTrue(sdpOnly.toString().contains("m=audio 5000 RTP/AVP 0"));

		String multi = "--b1\r\nContent-Type: application/sdp\r\n\r\n" + SDP + "\r\n--b1\r\nContent-Type: application/gtd\r\n\r\n"
				+ "IAM,\r\nPRN,isdn*,,,\r\n\r\n--b1--\r\n";
		DsMimeBody mixed = HeaderUtils.changeSDP(parse(invite("multipart/mixed;boundary=b1", multi)).getMimeBody(), newSdp);
		DsMimeMultipartMixed parts = (DsMimeMultipartMixed) mixed;
		assertEquals(2, parts.getPartCount());
		assertTrue(parts.getPart(0).getMimeBody().toString().contains("m=audio 5000"));
		assertEquals("application/gtd", parts.getPart(1).getContentType().toString());
		assertTrue(mixed.toString().contains("PRN,isdn*"));

		DsMimeBody wrapped = HeaderUtils.changeSDP(parse(invite("application/gtd", "IAM,\r\n")).getMimeBody(), newSdp);
		assertEquals(HeaderUtils.UNIQUE_BOUNDARY, ((DsMimeMultipartMixed) wrapped).getBoundary());
		assertTrue(wrapped.toString().indexOf("m=audio 5000") < wrapped.toString().indexOf("IAM,"));
	}

	/**
	 * A multipart/mixed type with no boundary gets boundary=uniqueBoundary, while an existing
	 * boundary is left as it was.
	 */
	@Test
	public void bareMultipartContentTypeGetsTheUniqueBoundary() throws Exception {
		DsSipInviteMessage inv = (DsSipInviteMessage) parse(invite("multipart/mixed", ""));
		HeaderUtils.modifyContentType(inv);
		assertTrue(inv.toString().contains("multipart/mixed;boundary=uniqueBoundary"));
		DsSipInviteMessage kept = (DsSipInviteMessage) parse(invite("multipart/mixed;boundary=b1", ""));
		HeaderUtils.modifyContentType(kept);
		assertTrue(kept.toString().contains("boundary=b1"));
	}
}
