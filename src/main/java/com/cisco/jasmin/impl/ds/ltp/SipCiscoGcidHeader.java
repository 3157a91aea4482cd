/*
 * Provides a string-valued SIP extension header type on DsSipStringHeader, whose constructors pass
 * bytes or a DsByteString value unchanged to the superclass. The token getters return shared
 * constants, namely the header name, the same name as compact form, and the name followed by colon
 * and space for output, while getHeaderID answers 101.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipStringHeader;

/**
 * Cisco-Gcid SIP extension header, e.g. Cisco-Gcid: 987654321
 */
public final class SipCiscoGcidHeader extends DsSipStringHeader {
  static final long serialVersionUID = 5660938658210161896L;

  public static final DsByteString sToken = new DsByteString("Cisco-Gcid");
  /**
   * Sits between the ids 100 and 102 used by the other extension header classes beside it.
   */
  public static final byte sID = 101;
  /**
   * Same as sToken, since this header has no shorter compact name.
   */
  public static final DsByteString sCompactToken = new DsByteString("Cisco-Gcid");
  public static final DsByteString BS_CISCO_GCID_TOKEN = new DsByteString("Cisco-Gcid" + ": ");

  public SipCiscoGcidHeader() {
  }

  public SipCiscoGcidHeader(byte[] value) {
    super(value);
  }

  public SipCiscoGcidHeader(byte[] value, int offset, int count) {
    super(value, offset, count);
  }

  public SipCiscoGcidHeader(DsByteString value) {
    super(value);
  }

  public DsByteString getToken() {
    return sToken;
  }

  public DsByteString getCompactToken() {
    return sCompactToken;
  }

  public final DsByteString getTokenC() {
    return BS_CISCO_GCID_TOKEN;
  }

  @Override
  public final int getHeaderID() {
    return sID;
  }
}
