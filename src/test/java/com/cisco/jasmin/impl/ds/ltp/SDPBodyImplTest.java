/*
 * Writes SDP with SDPBodyImpl, parses the text back with the SDP parser, and checks the address,
 * port, payload formats and direction attributes. The last test appends crypto lines and checks
 * how CryptoUtils collects and picks SRTP suites.
 */
package com.cisco.jasmin.impl.ds.ltp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.cisco.jasmin.security.CryptoUtils;
import com.cisco.jasmin.security.SipCrypto;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpAttributeField;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMediaDescription;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsg;

/**
 * SDP offers and answers the project writes, read back through the SDP parser; crypto line choice.
 */
public class SDPBodyImplTest {

	static DsSdpMsg sdp(boolean onHold, int holdType, int messageType, String key) throws Exception {
		return new DsSdpMsg(new SDPBodyImpl("127.0.0.1", 4000, new int[] { 0, 18 }, 101, onHold, holdType,
				messageType, key, 1).toString());
	}

	/**
	 * Only attribute names are collected, so a line such as a=fmtp:101 0-15 counts as fmtp.
	 */
	static List<String> attributes(DsSdpMediaDescription m) throws Exception {
		List<String> names = new ArrayList<String>();
		for (DsSdpAttributeField a : m.getAttributeFields()) {
			names.add(a.getAttribute());
		}
		return names;
	}

	@Test
	public void activeOfferCarriesCodecsAndTelephoneEvent() throws Exception {
		DsSdpMsg msg = sdp(false, 0, SDPBodyImpl.MessageType.REQUEST, null);
		assertEquals("127.0.0.1", msg.getConnectionField().getAddr());
		DsSdpMediaDescription m = msg.getMediaDescriptionList()[0];
		assertEquals(4000, m.getPort());
		assertEquals("RTP/AVP", m.getTransport());
		// The telephone-event type comes after the codec types, in the order given.
		assertArrayEquals(new String[] { "0", "18", "101" }, m.getMediaFormats());
		assertTrue(attributes(m).contains("fmtp"));
		assertFalse(attributes(m).contains("sendonly"));
	}

	@Test
	public void holdTypeZeroZeroesTheAddressAndTypeOneSetsDirection() throws Exception {
		assertEquals("0.0.0.0", sdp(true, 0, SDPBodyImpl.MessageType.REQUEST, null).getConnectionField().getAddr());
		DsSdpMsg offer = sdp(true, 1, SDPBodyImpl.MessageType.REQUEST, null);
		assertEquals("127.0.0.1", offer.getConnectionField().getAddr());
		assertTrue(attributes(offer.getMediaDescriptionList()[0]).contains("sendonly"));
		assertTrue(attributes(sdp(true, 1, SDPBodyImpl.MessageType.RESPONSE, null).getMediaDescriptionList()[0])
				.contains("recvonly"));
	}

	@Test
	public void srtpOfferIsReadBackAndTheSuiteWithoutSessionParamsIsChosen() throws Exception {
		String key = "WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz";
		String text = new SDPBodyImpl("127.0.0.1", 4000, new int[] { 0 }, -1, false, 0, 0, key, 1).toString()
				+ "a=crypto:2 AES_CM_128_HMAC_SHA1_32 inline:" + key + "|2^31|1:1 KDR=1\r\n"
				+ "a=crypto:3 AES_CM_128_HMAC_SHA1_80 inline:" + key + "\r\n";
		DsSdpMediaDescription m = new DsSdpMsg(text).getMediaDescriptionList()[0];
		assertTrue(CryptoUtils.isSecureMediaTransport(m.getTransport()));
		List<SipCrypto> suites = new ArrayList<SipCrypto>();
		for (DsSdpAttributeField a : m.getAttributeFields()) {
			CryptoUtils.addCryptoSuites(a, suites);
		}
		// Only two suites come back. The MKI check shows the second is the tag 2 line, whose 1:1
		// yields MKI 1, the value before the colon.
		assertEquals(2, suites.size());
		// Tag 1, which carries the given key, is chosen over tag 2 with its KDR=1 parameter.
		SipCrypto chosen = CryptoUtils.getSupportedSipCrypto(suites);
		assertEquals(1, chosen.getCryptoTag());
		assertEquals(key, chosen.getKey());
		assertEquals("1", suites.get(1).getMki());
		// A line ending in an extra RTCP token gives no suite.
		assertNull(CryptoUtils.getSipCrypto("4 AES_CM_128_HMAC_SHA1_32 inline:" + key + " RTCP"));
	}
}
