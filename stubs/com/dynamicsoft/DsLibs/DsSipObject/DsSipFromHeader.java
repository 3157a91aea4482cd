// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** The From header; the tag is added by the transaction layer when missing. */
public class DsSipFromHeader extends DsSipToFromHeader {
    public DsSipFromHeader(byte[] value) throws DsSipParserException { super(new DsByteString(value).toString()); }

    public DsSipFromHeader(DsSipNameAddress nameAddress) { super(nameAddress); }

    @Override
    public int getHeaderID() { return Headers.FROM; }
}
