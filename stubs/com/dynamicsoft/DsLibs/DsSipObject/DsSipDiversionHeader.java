// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** The Diversion header (RFC 5806); one redirecting party per header. */
public class DsSipDiversionHeader extends AddressHeader {
    DsSipDiversionHeader(String value) throws DsSipParserException { super(value); }

    public DsURI getURI() { return nameAddress.getURI(); }

    @Override
    public int getHeaderID() { return Headers.DIVERSION; }
}
