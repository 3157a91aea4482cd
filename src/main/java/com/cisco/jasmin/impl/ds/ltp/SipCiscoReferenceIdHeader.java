/*
 * Supplies a string-valued SIP extension header type on DsSipStringHeader; each constructor
 * forwards the raw bytes, a byte range or a DsByteString to the superclass. Fixed shared tokens
 * come back from the getters: the header name, that same name as the compact form, and the name
 * with a trailing colon and space for writing; the header id is 103.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipStringHeader;

/**
 * X-cisco-referenceID SIP extension header carrying a reference id string.
 */
public final class SipCiscoReferenceIdHeader extends DsSipStringHeader {
  static final long serialVersionUID = 4371690165770330270L;

  public static final DsByteString sToken = new DsByteString("X-cisco-referenceID");
  /**
   * The sibling extension header classes use 100, 101, 102 and 105 for their ids.
   */
  public static final byte sID = 103;
  public static final DsByteString sCompactToken = new DsByteString("X-cisco-referenceID");
  /**
   * The written prefix, the name followed by a colon and a space, returned by getTokenC.
   */
  public static final DsByteString BS_CISCO_REFERENCE_ID_TOKEN = new DsByteString("X-cisco-referenceID" + ": ");

  public SipCiscoReferenceIdHeader() {
  }

  public SipCiscoReferenceIdHeader(byte[] value) {
    super(value);
  }

  public SipCiscoReferenceIdHeader(byte[] value, int offset, int count) {
    super(value, offset, count);
  }

  public SipCiscoReferenceIdHeader(DsByteString value) {
    super(value);
  }

  public DsByteString getToken() {
    return sToken;
  }

  public DsByteString getCompactToken() {
    return sCompactToken;
  }

  public final DsByteString getTokenC() {
    return BS_CISCO_REFERENCE_ID_TOKEN;
  }

  @Override
  public final int getHeaderID() {
    return sID;
  }
}
