// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** The Refer-To header. */
public class DsSipReferToHeader extends AddressHeader {
    public DsSipReferToHeader(DsByteString address) throws DsSipParserException { super(address.toString()); }

    /** The URI, live. */
    public DsURI getURI() { return nameAddress.getURI(); }

    @Override
    public int getHeaderID() { return Headers.REFER_TO; }
}
