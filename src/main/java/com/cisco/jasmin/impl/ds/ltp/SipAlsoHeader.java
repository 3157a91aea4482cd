/*
 * Defines a string-valued SIP header type on the library's DsSipStringHeader, and every
 * constructor hands its value straight to the superclass. The getters return fixed shared tokens:
 * the header name, the same name again as the compact form, and the name followed by a colon and a
 * space for writing the header; getHeaderID returns 100.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipStringHeader;

/**
 * Also SIP extension header.
 */
public final class SipAlsoHeader extends DsSipStringHeader {
  static final long serialVersionUID = -8817983851510247443L;

  public static final DsByteString sToken = new DsByteString("Also");
  /**
   * The other extension header classes next to this one use 101, 102, 103 and 105.
   */
  public static final byte sID = 100;
  public static final DsByteString sCompactToken = new DsByteString("Also");
  public static final DsByteString BS_ALSO_TOKEN = new DsByteString("Also" + ": ");

  public SipAlsoHeader() {
  }

  public SipAlsoHeader(byte[] value) {
    super(value);
  }

  public SipAlsoHeader(byte[] value, int offset, int count) {
    super(value, offset, count);
  }

  public SipAlsoHeader(DsByteString value) {
    super(value);
  }

  public DsByteString getToken() {
    return sToken;
  }

  public DsByteString getCompactToken() {
    return sCompactToken;
  }

  public final DsByteString getTokenC() {
    return BS_ALSO_TOKEN;
  }

  @Override
  public final int getHeaderID() {
    return sID;
  }
}
