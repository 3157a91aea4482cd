/*
 * Builds an OPTIONS message holding a session-server header, then calls updateHeader with a
 * feature-server header. The session-server value must still read session, so updateHeader has to
 * treat the two header types as different headers.
 */
package com.cisco.jasmin.impl.ds.ltp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipOptionsMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;

/**
 * The project's own SIP headers in a message.
 */
public class SipHeadersTest {

	@Test
	public void featureServerHeaderLeavesTheSessionServerHeader() throws Exception {
		DsSipOptionsMessage msg = new DsSipOptionsMessage(new DsSipFromHeader("<sip:a@127.0.0.1>".getBytes()),
				new DsSipToHeader("<sip:b@127.0.0.1>".getBytes()), null, new DsByteString("id"), 1L, null, null);
		msg.addHeader(new SipCiscoSessionServerHeader("session".getBytes()));
		msg.updateHeader(new SipCiscoFeatureServerHeader("feature".getBytes()));
		assertEquals("session", msg.getHeader(SipCiscoSessionServerHeader.sToken).getValue().toString());
	}
}
