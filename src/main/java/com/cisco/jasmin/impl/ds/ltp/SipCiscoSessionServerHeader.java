/*
 * Defines a string-valued SIP extension header type over DsSipStringHeader, where all four
 * constructors delegate value handling to the superclass. The getters return constant shared
 * tokens, namely the full header name, the same text as the compact name, and the name with colon
 * and space appended for output; getHeaderID reports 102.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipStringHeader;

/**
 * Cisco session server SIP extension header.
 */
public final class SipCiscoSessionServerHeader extends DsSipStringHeader {
  static final long serialVersionUID = -7929646106681930904L;

  public static final DsByteString sToken = new DsByteString("X-cisco-session-server");
  /**
   * Ids 100, 101, 103 and 105 belong to the other extension header classes beside this one.
   */
  public static final byte sID = 102;
  public static final DsByteString sCompactToken = new DsByteString("X-cisco-session-server");
  /**
   * Returned by getTokenC as the prefix written before the header value.
   */
  public static final DsByteString BS_CISCO_SESSION_SERVER_TOKEN = new DsByteString("X-cisco-session-server" + ": ");

  public SipCiscoSessionServerHeader() {
  }

  public SipCiscoSessionServerHeader(byte[] value) {
    super(value);
  }

  public SipCiscoSessionServerHeader(byte[] value, int offset, int count) {
    super(value, offset, count);
  }

  public SipCiscoSessionServerHeader(DsByteString value) {
    super(value);
  }

  public DsByteString getToken() {
    return sToken;
  }

  public DsByteString getCompactToken() {
    return sCompactToken;
  }

  public final DsByteString getTokenC() {
    return BS_CISCO_SESSION_SERVER_TOKEN;
  }

  @Override
  public final int getHeaderID() {
    return sID;
  }
}
