/*
 * Declares a string-valued SIP extension header type built on DsSipStringHeader, with all value
 * parsing and storage left to the superclass constructors. Its getters return shared constant
 * tokens: the header name, an identical compact form since no shorter name exists, and the name
 * plus colon and space used when the header is written; its id is 105.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipStringHeader;

/**
 * Cisco feature server SIP extension header.
 */
public final class SipCiscoFeatureServerHeader extends DsSipStringHeader {
	/**
	 * Pinned so serialized instances keep the same version id after compatible edits to the class.
	 */
	static final long serialVersionUID = -9142487609058825081L;

	public static final DsByteString sToken = new DsByteString(
			"X-cisco-feature-server");
	/**
	 * The neighbouring extension header classes hold ids 100 to 103, leaving 104 unused among
	 * them.
	 */
	public static final byte sID = 105;
	public static final DsByteString sCompactToken = new DsByteString(
			"X-cisco-feature-server");
	public static final DsByteString BS_CISCO_FEATURE_SERVER_TOKEN = new DsByteString(
			"X-cisco-feature-server" + ": ");

	public SipCiscoFeatureServerHeader() {
	}

	public SipCiscoFeatureServerHeader(byte[] value) {
		super(value);
	}

	public SipCiscoFeatureServerHeader(byte[] value, int offset, int count) {
		super(value, offset, count);
	}

	public SipCiscoFeatureServerHeader(DsByteString value) {
		super(value);
	}

	public DsByteString getToken() {
		return sToken;
	}

	public DsByteString getCompactToken() {
		return sCompactToken;
	}

	public final DsByteString getTokenC() {
		return BS_CISCO_FEATURE_SERVER_TOKEN;
	}

	@Override
	public final int getHeaderID() {
		return sID;
	}
}
